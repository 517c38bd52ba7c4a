import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Sprite;

/** Job 5: tiles fall in, the rules page, cursor wrap, swaps, clearing and refilling, the idle hint. */
public class BoardTest
{
    @Test
    public void swapsClearOrAreUndoneAndAnIdleBoardPlaysAHint()
    {
        Phone.start();
        Phone.menu( false );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 14 );
        Phone.press( Phone.SOFT2 );
        // The level is built with every tile above the screen, falling in.
        assertEquals( 16, Phone.game.screen );
        assertTrue( Phone.board()[7][0].startY < 0 );
        Phone.awaitScreen( 15 );
        Phone.toBoard();

        Phone.moveCursor( 4, 0 );
        Phone.press( Phone.LEFT );
        assertEquals( 7, Phone.number( "cursorCol" ) );
        Phone.press( Phone.RIGHT );
        assertEquals( 0, Phone.number( "cursorCol" ) );

        // A swap that makes no line is played back.
        String[] before = Phone.kinds();
        int[] swap = Phone.findSwap( false );
        Phone.swap( swap[0], swap[1], swap[2] );
        Phone.awaitScreen( 20 );
        assertArrayEquals( before, Phone.kinds() );
        assertEquals( 0, Phone.number( "scoreValue" ) );

        swap = Phone.findSwap( true );
        Phone.swap( swap[0], swap[1], swap[2] );
        Phone.awaitScreen( 20 );
        assertTrue( Phone.number( "scoreValue" ) >= 3 );
        // Cleared cells are refilled with the level's kinds, or a bonus kind after a chain.
        Sprite[][] board = Phone.board();
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                assertNotNull( board[row][col] );
                assertTrue( board[row][col].active && ( board[row][col].spriteId < 4 || board[row][col].spriteId >= 6 ) );
            }
        }

        // After 10 idle seconds a possible swap is played and played back.
        before = Phone.kinds();
        long end = System.currentTimeMillis() + 15000;
        while( Phone.game.screen != 21 )
        {
            Phone.sleepUntil( end, "the hint" );
        }
        Phone.awaitScreen( 20 );
        assertArrayEquals( before, Phone.kinds() );
    }
}
