/*
 * Seeds a run id and two five-entry ranking tables in records 4 and 5, then opens the rankings
 * from the main menu. It checks that right switches between the tables and wraps back to the
 * first. It also checks that the right soft key returns to the menu with the rankings row still
 * selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the rankings show the top five of each table; left and right switch tables. */
public class RankingsTest
{
    @Test
    public void rankingsListBothTables()
    {
        Phone.start();
        Phone.saveRecord( 1, new byte[] { 0, 0, 0, 7 } );
        Phone.saveRecord( 4, Phone.ranks( new int[] { 11, 500, 12, 400, 13, 300, 14, 200, 15, 100 } ) );
        Phone.saveRecord( 5, Phone.ranks( new int[] { 21, 90, 22, 80, 23, 70, 24, 60, 25, 50 } ) );
        Phone.menu( false );
        // Rankings is the last item.
        Phone.press( Phone.UP );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 10 );
        assertArrayEquals( new int[] { 500, 400, 300, 200, 100 }, ( int[] ) Phone.get( "rankList" ) );
        // With two tables, a second right press comes back to the first.
        Phone.press( Phone.RIGHT );
        assertArrayEquals( new int[] { 90, 80, 70, 60, 50 }, ( int[] ) Phone.get( "rankList" ) );
        Phone.press( Phone.RIGHT );
        assertArrayEquals( new int[] { 500, 400, 300, 200, 100 }, ( int[] ) Phone.get( "rankList" ) );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 4 );
        // Row 3 is the fourth item, reached from the first row because UP wraps.
        assertEquals( 3, Phone.number( "selectedRow" ) );
    }
}
