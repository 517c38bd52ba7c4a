import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: with the story finished, new game offers the three modes; a save asks first and is cleared. */
public class ModeChoiceTest
{
    @Test
    public void newGameOffersModesAndConfirmsBeforeClearingTheSave()
    {
        Phone.start();
        Phone.saveRecord( 1, new byte[] { 0, 0, 0, 7 } );
        Phone.saveRecord( 2, new byte[] { 2, 5, 0, 0, 0, 0 } );
        Phone.menu( false );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 6 );
        int[][] items = ( int[][] ) Phone.get( "menuItems" );
        assertEquals( 3, items.length );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 12 );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 6 );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 12 );
        Phone.press( Phone.FIRE );
        // The score challenge starts at level 0 under a new run id.
        Phone.toBoard();
        assertEquals( 0, Phone.number( "saveMode" ) );
        assertEquals( 0, Phone.number( "levelIndex" ) );
        assertArrayEquals( new byte[] { 0, 0, 0, 8 }, Phone.record( 1 ) );
        assertArrayEquals( new byte[] { 0, 0, 0, 0, 0, 0 }, Phone.record( 2 ) );
    }
}
