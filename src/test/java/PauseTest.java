import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: pausing shows the overlay and releases the music; a key resumes it; destroyApp ends the loop. */
public class PauseTest
{
    private static boolean paused()
    {
        return ( ( Boolean ) Phone.get( "paused" ) ).booleanValue();
    }

    @Test
    public void pauseReleasesMusicAndAKeyResumes()
    {
        Phone.start();
        Phone.menu( true );
        X midlet = ( X ) Phone.game.midlet;
        assertEquals( 0, Phone.playing() );
        midlet.pauseApp();
        assertTrue( paused() );
        assertEquals( -1, Phone.playing() );
        int tick = Phone.number( "animTick" );
        long end = System.currentTimeMillis() + 500;
        while( System.currentTimeMillis() < end )
        {
            assertEquals( tick, Phone.number( "animTick" ) );
        }
        Phone.press( Phone.FIRE );
        assertFalse( paused() );
        assertEquals( 0, Phone.playing() );

        // Hidden, then started again: the overlay stays until the left soft key.
        Phone.game.hideNotify();
        assertTrue( paused() );
        midlet.startApp();
        assertTrue( paused() );
        Phone.press( Phone.SOFT1 );
        assertFalse( paused() );
        midlet.destroyApp( true );
        Phone.awaitEnded();
    }
}
