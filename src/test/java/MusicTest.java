import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 17: off plays nothing; on restarts the current track; track 0 on menus, level % 4 + 1 in levels. */
public class MusicTest
{
    @Test
    public void menuTrackThenLevelTrackOnePlayerAtATime()
    {
        Phone.start();
        Phone.menu( false );
        assertEquals( -1, Phone.playing() );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 7 );
        Phone.press( Phone.FIRE );
        assertEquals( 0, Phone.playing() );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 4 );
        Phone.press( Phone.UP );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 14 );
        assertEquals( 1, Phone.playing() );
    }
}
