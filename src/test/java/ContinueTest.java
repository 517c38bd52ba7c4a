/*
 * Checks both ways of continuing a game. A short save in record 2 brings back the mode, level and
 * total, but the level's score starts over. The full save in record 3, written by saving from the
 * game, also brings back the score, elapsed time and every tile kind. A scoring swap played
 * between the two gives the full save state that a restart would lose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 8: continue from the short save (the level restarts) or from the full save (the board as it was). */
public class ContinueTest
{
    @Test
    public void shortSaveRestartsTheLevelAndFullSaveRestoresTheBoard() throws IOException
    {
        Phone.start();
        // Time challenge (mode 1), level 3, 500 points in total.
        Phone.saveRecord( 2, new byte[] { 1, 3, 0, 0, 1, ( byte ) 0xF4 } );
        Phone.menu( false );
        Phone.continueGame();
        assertEquals( 1, Phone.number( "saveMode" ) );
        assertEquals( 3, Phone.number( "levelIndex" ) );
        assertEquals( 500, Phone.number( "totalScore" ) );
        assertEquals( 0, Phone.number( "scoreValue" ) );
        // Entering the level writes the short save again, for the next continue.
        assertArrayEquals( new byte[] { 1, 3, 0, 0, 1, ( byte ) 0xF4 }, Phone.record( 2 ) );

        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the clock to pass two seconds, so the full save's elapsed
        // field is checked against a real value.
        while( Phone.number( "elapsedSeconds" ) < 2 )
        {
            Phone.sleepUntil( end, "two seconds of play" );
        }
        int[] swap = Phone.findSwap( true );
        Phone.swap( swap[0], swap[1], swap[2] );
        Phone.awaitScreen( 20 );
        int score = Phone.number( "scoreValue" );
        int total = Phone.number( "totalScore" );
        String[] board = Phone.kinds();
        Phone.saveAndReturn();
        assertEquals( 0, Phone.record( 2 ).length );
        // The full save is read back in order: mode byte, level byte, total int, score short,
        // elapsed short, then 64 kind bytes row by row, 74 bytes in all.
        DataInputStream save = new DataInputStream( new ByteArrayInputStream( Phone.record( 3 ) ) );
        assertEquals( 1, save.readByte() );
        assertEquals( 3, save.readByte() );
        assertEquals( total, save.readInt() );
        assertEquals( score, save.readShort() );
        int elapsed = save.readShort();
        assertTrue( elapsed >= 2 );
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                assertEquals( board[row].charAt( col ) - '0', save.readByte() );
            }
        }
        assertEquals( 0, save.available() );

        Phone.continueGame();
        assertArrayEquals( board, Phone.kinds() );
        assertEquals( score, Phone.number( "scoreValue" ) );
        assertEquals( total, Phone.number( "totalScore" ) );
        assertTrue( Phone.number( "elapsedSeconds" ) >= elapsed );
    }
}
