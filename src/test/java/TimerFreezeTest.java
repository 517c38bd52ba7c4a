/*
 * Continues a timed level and waits for its clock to pass one second. It then opens the in-game
 * menu and checks that elapsedSeconds stays unchanged for 2.5 seconds, and that it grows by at
 * most two in the second after play resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A timed level's clock stands still while the in-game menu is open. */
public class TimerFreezeTest
{
    @Test
    public void clockStopsWhileTheInGameMenuIsOpen() throws InterruptedException
    {
        Phone.start();
        // Time challenge, level 2.
        Phone.saveRecord( 2, new byte[] { 1, 2, 0, 0, 0, 0 } );
        Phone.menu( false );
        Phone.continueGame();
        long end = System.currentTimeMillis() + 5000;
        while( Phone.number( "elapsedSeconds" ) < 1 )
        {
            Phone.sleepUntil( end, "a second of play" );
        }
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 80 );
        int elapsed = Phone.number( "elapsedSeconds" );
        Thread.sleep( 2500 );
        assertEquals( elapsed, Phone.number( "elapsedSeconds" ) );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 20 );
        Thread.sleep( 1000 );
        int after = Phone.number( "elapsedSeconds" );
        // The slack covers the second slept plus a tick that may already be under way.
        assertTrue( "elapsed " + elapsed + " then " + after, after <= elapsed + 2 );
    }
}
