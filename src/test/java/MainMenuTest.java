import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the items follow the saved data; up and down wrap; fire opens the item. */
public class MainMenuTest
{
    @Test
    public void continueWithASaveButNoRankingsWithoutARunIdAndTheCursorWraps()
    {
        Phone.start();
        // A short save and a ranking table, but record 1 (the run id) is empty.
        Phone.saveRecord( 2, new byte[] { 0, 3, 0, 0, 0, 0 } );
        Phone.saveRecord( 4, Phone.ranks( new int[] { 1, 100 } ) );
        Phone.menu( false );
        int[][] items = ( int[][] ) Phone.get( "menuItems" );
        assertArrayEquals( new int[] { 0, 1, 2, 3 }, new int[] { items[0][0], items[1][0], items[2][0], items[3][0] } );
        assertEquals( 4, items.length );
        Phone.press( Phone.UP );
        assertEquals( 3, Phone.number( "selectedRow" ) );
        Phone.press( Phone.DOWN );
        assertEquals( 0, Phone.number( "selectedRow" ) );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 7 );
    }
}
