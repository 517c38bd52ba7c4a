import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6, failing: out of time, or no move and no bonus tile left; the message, then the main menu. */
public class LevelFailureTest
{
    @Test
    public void runningOutOfTimeOrMovesFails()
    {
        Phone.start();
        // Story level 1: 100 points within 90 seconds, saved after 88.
        Phone.saveGame( Phone.fullSave( 2, 1, 0, 0, 88, Phone.NO_MOVE, null ) );
        Phone.menu( false );
        Phone.continueGame();
        assertEquals( 1, Phone.number( "gameMode" ) );
        assertTrue( Phone.number( "elapsedSeconds" ) >= 88 );
        Phone.awaitScreen( 100 );
        assertEquals( 91, Phone.number( "elapsedSeconds" ) );

        // Level 0 with a board that has no move left.
        Phone.saveGame( Phone.fullSave( 2, 0, 0, 0, -1, Phone.NO_MOVE, null ) );
        Phone.press( Phone.FIRE );
        Phone.continueGame();
        long idle = System.currentTimeMillis();
        Phone.awaitScreen( 100 );
        assertTrue( System.currentTimeMillis() - idle > 10000 );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 4 );
    }
}
