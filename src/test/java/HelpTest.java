/*
 * Drives the help screen by key presses. The main menu's third item opens a four-item list, and
 * its second item opens the tab view. The test then checks that the text scrolls, that switching
 * tabs wraps, and that a switch brings the text back near its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.TextPanel;

/** Job 14: help's four tabs; the text slides upward; left and right switch tabs; back. */
public class HelpTest
{
    @Test
    public void tabsSlideTheirTextAndSwitch()
    {
        Phone.start();
        Phone.menu( false );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 9 );
        assertEquals( 4, ( ( int[][] ) Phone.get( "menuItems" ) ).length );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 13 );
        assertEquals( 1, Phone.number( "lastSelectedItem" ) );
        TextPanel text = ( TextPanel ) Phone.get( "dialogBox" );
        int start = ( ( Integer ) Phone.read( TextPanel.class, text, "scrollY" ) ).intValue();
        long end = System.currentTimeMillis() + 5000;
        // Polls scrollY until the text has moved at least 20 pixels up, giving up after five
        // seconds.
        while( ( ( Integer ) Phone.read( TextPanel.class, text, "scrollY" ) ).intValue() > start - 20 )
        {
            Phone.sleepUntil( end, "the text to slide up" );
        }
        // From tab 1, two lefts wrap past tab 0 to tab 3, and one right wraps back to 0.
        Phone.press( Phone.LEFT );
        Phone.press( Phone.LEFT );
        assertEquals( 3, Phone.number( "lastSelectedItem" ) );
        Phone.press( Phone.RIGHT );
        assertEquals( 0, Phone.number( "lastSelectedItem" ) );
        assertTrue( ( ( Integer ) Phone.read( TextPanel.class, text, "scrollY" ) ).intValue() > start - 20 );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 9 );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 4 );
        // Backing out twice returns to the main menu with the help row still selected.
        assertEquals( 2, Phone.number( "selectedRow" ) );
    }
}
