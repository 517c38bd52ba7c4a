import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import game.GameScreen;
import game.GameScreen2;
import game.Sprite;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet X in MicroEmulator without a window, as HOST.md describes, and plays it
 * through the canvas's own key events. State that no public member shows is read by reflection.
 */
final class Phone
{
    // Key codes of the emulator's phone with the soft keys of stubs/.
    static final int SOFT1 = -21, SOFT2 = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // Rows of tile kinds with no line and no move: (row + 2 × column) % 4.
    static final String[] NO_MOVE = { "02020202", "13131313", "20202020", "31313131", "02020202", "13131313",
        "20202020", "31313131" };

    // NO_MOVE with one swap, (5, 3) and its right neighbour, that makes a line of 0 in column 3;
    // the 1 above it then falls into a line of 1 in row 7.
    static final String[] CASCADE = { "02020202", "13131313", "20202020", "31313131", "02010202", "13130313",
        "20202020", "31103131" };

    // Both ranking tables as finishing the story seeds them: ids -1 to -5, no score.
    static final int[] SEEDED_RANKS = { -1, 0, -2, 0, -3, 0, -4, 0, -5, 0 };

    static GameScreen game;

    private Phone()
    {
    }

    /** Starts the emulator, which starts the MIDlet, and waits for the game's canvas. */
    static GameScreen boot()
    {
        org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
            System.getProperty( "emulator.device" ), "X" } );
        long end = System.currentTimeMillis() + 20000;
        while( ( game = ( GameScreen ) read( GameScreen2.class, null, "instance" ) ) == null )
        {
            sleepUntil( end, "the MIDlet to start" );
        }
        return game;
    }

    /** Boots, skips the logos once the asset bank is read and waits for the music prompt. */
    static GameScreen start()
    {
        boot();
        long end = System.currentTimeMillis() + 20000;
        while( game.screen != 1 || get( "sprites" ) == null )
        {
            sleepUntil( end, "the asset bank to load" );
        }
        press( FIRE );
        awaitScreen( 2 );
        return game;
    }

    /** The game loop has ended and the emulator has taken the MIDlet off the screen. */
    static void awaitEnded()
    {
        long end = System.currentTimeMillis() + 10000;
        while( org.microemu.MIDletBridge.getCurrentMIDlet() == game.midlet
            || ( ( Boolean ) get( "running" ) ).booleanValue() )
        {
            sleepUntil( end, "the MIDlet to end" );
        }
    }

    /** Records 2 and 3: no short save, and the given full save. */
    static void saveGame( byte[] full )
    {
        game.saveRecords( new byte[][] { new byte[0], full }, 1 );
    }

    /** From the music prompt to the main menu, music on or off. */
    static void menu( boolean music )
    {
        press( music ? FIRE : SOFT2 );
        awaitScreen( 4 );
    }

    /** From a level's start (screen 16) to the board taking input, past the rules page. */
    static void toBoard()
    {
        long end = System.currentTimeMillis() + 20000;
        while( game.screen != 20 )
        {
            if( game.screen == 15 && game.renderedScreen == 15 )
            {
                press( SOFT2 );
            }
            sleepUntil( end, "the board, still on " + game.screen );
        }
    }

    /** The first item of the main menu is "continue" when a save exists. */
    static void continueGame()
    {
        awaitScreen( 4 );
        press( FIRE );
        toBoard();
    }

    /** From the board: the in-game menu's second row saves the board and returns to the main menu. */
    static void saveAndReturn()
    {
        press( SOFT2 );
        press( DOWN );
        press( FIRE );
        awaitScreen( 4 );
    }

    /** A key pressed and released between two frames; returns once the game has handled it. */
    static void press( int code )
    {
        game.keyPressed( code );
        game.keyReleased( code );
        long end = System.currentTimeMillis() + 5000;
        while( game.pendingKey != -1 || game.pendingReleaseKey != -1 )
        {
            sleepUntil( end, "key " + code + " to be handled" );
        }
    }

    static void awaitScreen( int screen )
    {
        long end = System.currentTimeMillis() + 30000;
        while( game.screen != screen || game.renderedScreen != screen || ( ( Boolean ) get( "inTransition" ) ).booleanValue() )
        {
            sleepUntil( end, "screen " + screen + ", still on " + game.screen );
        }
    }

    static void sleepUntil( long end, String what )
    {
        if( System.currentTimeMillis() > end )
        {
            fail( "timed out waiting for " + what );
        }
        try
        {
            Thread.sleep( 2 );
        }
        catch( InterruptedException e )
        {
            throw new RuntimeException( e );
        }
    }

    static Object get( String name )
    {
        return read( GameScreen.class, game, name );
    }

    static int number( String name )
    {
        return ( ( Integer ) get( name ) ).intValue();
    }

    static Object read( Class type, Object owner, String name )
    {
        for( Class c = type; c != null; c = c.getSuperclass() )
        {
            try
            {
                Field field = c.getDeclaredField( name );
                field.setAccessible( true );
                return field.get( owner );
            }
            catch( NoSuchFieldException e )
            {
                // declared further up
            }
            catch( IllegalAccessException e )
            {
                throw new RuntimeException( e );
            }
        }
        throw new IllegalArgumentException( name );
    }

    /** Record id 1-5 of the store "gourd_java", through the game's own reader; empty for no data. */
    static byte[] record( int id )
    {
        byte[][] records = new byte[1][];
        game.loadRecords( records, id - 1 );
        return records[0] == null ? new byte[0] : records[0];
    }

    static void saveRecord( int id, byte[] data )
    {
        game.saveRecords( new byte[][] { data }, id - 1 );
    }

    /** A ranking table: (id, score) pairs, 8 bytes each. */
    static byte[] ranks( int[] idsAndScores )
    {
        byte[] table = new byte[idsAndScores.length * 4];
        for( int i = 0; i < idsAndScores.length; ++i )
        {
            GameScreen2.writeInt( idsAndScores[i], table, i * 4 );
        }
        return table;
    }

    /**
     * A full save in the layout the in-game menu writes: mode, level, total (not in story mode),
     * score, elapsed seconds (timed levels, else pass -1), each cell's kind, and in clear-all
     * levels whether each cell was cleared ('1').
     */
    static byte[] fullSave( int saveMode, int level, int total, int score, int elapsed, String[] kinds, String[] cleared )
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeByte( saveMode );
            out.writeByte( level );
            if( saveMode != 2 )
            {
                out.writeInt( total );
            }
            out.writeShort( score );
            if( elapsed >= 0 )
            {
                out.writeShort( elapsed );
            }
            for( int row = 0; row < 8; ++row )
            {
                for( int col = 0; col < 8; ++col )
                {
                    out.writeByte( kinds[row].charAt( col ) - '0' );
                }
            }
            for( int row = 0; cleared != null && row < 8; ++row )
            {
                for( int col = 0; col < 8; ++col )
                {
                    out.writeBoolean( cleared[row].charAt( col ) == '1' );
                }
            }
            return bytes.toByteArray();
        }
        catch( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    /** The track whose player is started, or -1; at most one player is held. */
    static int playing()
    {
        Object[] players = ( Object[] ) get( "players" );
        int track = -1;
        for( int i = 0; players != null && i < players.length; ++i )
        {
            if( players[i] != null )
            {
                if( track != -1 )
                {
                    fail( "two players held" );
                }
                track = ( ( javax.microedition.media.Player ) players[i] ).getState() == javax.microedition.media.Player.STARTED ? i : -1;
            }
        }
        return track;
    }

    static Sprite[][] board()
    {
        return ( Sprite[][] ) get( "tileGrid" );
    }

    static String[] kinds()
    {
        Sprite[][] board = board();
        String[] rows = new String[board.length];
        for( int row = 0; row < board.length; ++row )
        {
            StringBuffer kinds = new StringBuffer();
            for( int col = 0; col < board[row].length; ++col )
            {
                kinds.append( board[row][col] == null ? '.' : ( char ) ( '0' + board[row][col].spriteId ) );
            }
            rows[row] = kinds.toString();
        }
        return rows;
    }

    /** Moves the board cursor with the arrows, one cell per press. */
    static void moveCursor( int row, int col )
    {
        while( number( "cursorRow" ) != row )
        {
            press( number( "cursorRow" ) < row ? DOWN : UP );
        }
        while( number( "cursorCol" ) != col )
        {
            press( number( "cursorCol" ) < col ? RIGHT : LEFT );
        }
    }

    /** Selects the tile at (row, col) and swaps it with the neighbour the arrow points to. */
    static void swap( int row, int col, int arrow )
    {
        moveCursor( row, col );
        press( FIRE );
        awaitScreen( 19 );
        press( arrow );
    }

    /** A swap with the right or lower neighbour, {row, col, arrow}, that makes a line, or else one that does not. */
    static int[] findSwap( boolean line )
    {
        String[] kinds = kinds();
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                for( int down = 0; down < 2; ++down )
                {
                    int row2 = row + down;
                    int col2 = col + 1 - down;
                    if( row2 > 7 || col2 > 7 || kinds[row].charAt( col ) >= '6' || kinds[row2].charAt( col2 ) >= '6' )
                    {
                        continue;
                    }
                    char[][] cells = new char[8][];
                    for( int r = 0; r < 8; ++r )
                    {
                        cells[r] = kinds[r].toCharArray();
                    }
                    cells[row][col] = kinds[row2].charAt( col2 );
                    cells[row2][col2] = kinds[row].charAt( col );
                    if( hasLine( cells ) == line )
                    {
                        return new int[] { row, col, down == 1 ? DOWN : RIGHT };
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasLine( char[][] cells )
    {
        for( int a = 0; a < 8; ++a )
        {
            for( int b = 0; b < 6; ++b )
            {
                if( cells[a][b] < '6' && cells[a][b] == cells[a][b + 1] && cells[a][b] == cells[a][b + 2]
                    || cells[b][a] < '6' && cells[b][a] == cells[b + 1][a] && cells[b][a] == cells[b + 2][a] )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
