import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the sound screen toggles the music with fire, left or right; the right soft key goes back. */
public class SoundSettingTest
{
    @Test
    public void fireLeftAndRightToggleMusic()
    {
        Phone.start();
        Phone.menu( true );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 7 );
        assertTrue( Phone.game.soundOn );
        Phone.press( Phone.FIRE );
        assertFalse( Phone.game.soundOn );
        Phone.press( Phone.LEFT );
        assertTrue( Phone.game.soundOn );
        Phone.press( Phone.RIGHT );
        assertFalse( Phone.game.soundOn );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 4 );
        assertEquals( 1, Phone.number( "selectedRow" ) );
    }
}
