import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 2: music on, then the title slides in and the menu items appear one by one. */
public class MusicPromptTest
{
    @Test
    public void leftSoftKeyTurnsMusicOnThenTitleAndItemsAppear()
    {
        Phone.start();
        Phone.press( Phone.SOFT1 );
        assertTrue( Phone.game.soundOn );
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        Vector revealed = new Vector();
        String[] flags = { "menuHasTwo", "menuHasThree", "menuHasFour" };
        long end = System.currentTimeMillis() + 20000;
        while( Phone.game.screen != 4 )
        {
            int offset = Phone.number( "slideOffsetY" );
            lowest = Math.min( lowest, offset );
            highest = Math.max( highest, offset );
            for( int i = 0; i < flags.length; ++i )
            {
                if( ( ( Boolean ) Phone.get( flags[i] ) ).booleanValue() && !revealed.contains( flags[i] ) )
                {
                    revealed.addElement( flags[i] );
                }
            }
            Phone.sleepUntil( end, "the main menu" );
        }
        // The title starts its own height above the screen and bounces in.
        assertTrue( lowest <= -35 );
        assertTrue( highest > 0 );
        // With no save and no rankings: new game, sound, help, revealed in that order.
        assertArrayEquals( flags, revealed.toArray() );
        int[][] items = ( int[][] ) Phone.get( "menuItems" );
        assertEquals( 3, items.length );
        assertArrayEquals( new int[] { 1, 2, 3 }, new int[] { items[0][0], items[1][0], items[2][0] } );
    }
}
