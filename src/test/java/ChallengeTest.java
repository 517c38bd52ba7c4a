import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: the chain bonus adds to the total; the last level ends in congratulations and a failed
 * time challenge files its score, each in its own ranking table.
 */
public class ChallengeTest
{
    @Test
    public void totalGrowsWithChainsAndRunsAreRanked()
    {
        Phone.start();
        Phone.saveRecord( 1, new byte[] { 0, 0, 0, 7 } );
        byte[] empty = Phone.ranks( Phone.SEEDED_RANKS );
        Phone.saveRecord( 4, empty );
        Phone.saveRecord( 5, empty );
        // Score challenge, level 15 (400 points), one point short.
        Phone.saveGame( Phone.fullSave( 0, 15, 1000, 399, -1, Phone.CASCADE, null ) );
        Phone.menu( false );
        Phone.continueGame();
        Phone.swap( 5, 3, Phone.RIGHT );
        Phone.awaitScreen( 92 );
        // Three tiles in the first step of the chain give 10, three in its second step 20.
        int total = Phone.number( "totalScore" );
        assertTrue( "total " + total, total >= 1030 );
        assertArrayEquals( Phone.ranks( new int[] { 7, total, -1, 0, -2, 0, -3, 0, -4, 0 } ), Phone.record( 4 ) );
        assertArrayEquals( new byte[] { 0, 0, 0, 8 }, Phone.record( 1 ) );

        // A time challenge run at level 0 with two seconds left.
        Phone.saveGame( Phone.fullSave( 1, 0, 200, 0, 148, Phone.NO_MOVE, null ) );
        Phone.press( Phone.FIRE );
        Phone.continueGame();
        Phone.awaitScreen( 100 );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 4 );
        assertArrayEquals( Phone.ranks( new int[] { 8, 200, -1, 0, -2, 0, -3, 0, -4, 0 } ), Phone.record( 5 ) );
        assertEquals( 0, Phone.record( 2 ).length + Phone.record( 3 ).length );
    }
}
