import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameScreen2;

/** Job 7: the in-game menu resumes, saves and returns to the main menu, or quits after a yes. */
public class InGameMenuTest
{
    @Test
    public void resumeSaveAndReturnThenQuit()
    {
        Phone.start();
        Phone.saveRecord( 1, new byte[] { 0, 0, 0, 7 } );
        Phone.saveRecord( 4, Phone.ranks( new int[] { 1, 900, 2, 800, 3, 700, 4, 600, 5, 500 } ) );
        Phone.saveRecord( 5, Phone.ranks( new int[] { 1, 90 } ) );
        // Score challenge, level 1, 650 points in total so far.
        Phone.saveGame( Phone.fullSave( 0, 1, 650, 5, -1, Phone.NO_MOVE, null ) );
        Phone.menu( false );
        Phone.continueGame();
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 80 );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 20 );

        Phone.saveAndReturn();
        assertArrayEquals( Phone.fullSave( 0, 1, 650, 5, -1, Phone.NO_MOVE, null ), Phone.record( 3 ) );
        // The run (id 7) is filed in the score challenge's table, in 4th place.
        assertArrayEquals( Phone.ranks( new int[] { 1, 900, 2, 800, 3, 700, 7, 650, 4, 600 } ), Phone.record( 4 ) );

        Phone.continueGame();
        Phone.press( Phone.SOFT2 );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 81 );
        // "No" goes back to the in-game menu.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 80 );
        Phone.saveRecord( 3, new byte[0] );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 81 );
        Phone.press( Phone.FIRE );
        Phone.awaitEnded();
        assertEquals( 650, GameScreen2.readInt( Phone.record( 3 ), 2 ) );
        assertTrue( Phone.record( 3 ).length == 2 + 4 + 2 + 64 );
    }
}
