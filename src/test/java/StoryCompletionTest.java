import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.AssetBank;

/** Job 9: after level 15 the closing pages, the end message and the main menu; the run is recorded. */
public class StoryCompletionTest
{
    @Test
    public void finishingLevelFifteenShowsTheClosingPagesAndSeedsTheRankings()
    {
        Phone.start();
        // Level 15 clears every cell: all but column 3's bottom three are cleared.
        String[] cleared = { "11111111", "11111111", "11111111", "11111111", "11111111", "11101111", "11101111",
            "11101111" };
        Phone.saveGame( Phone.fullSave( 2, 15, 0, 61, -1, Phone.CASCADE, cleared ) );
        Phone.menu( true );
        Phone.continueGame();
        Phone.swap( 5, 3, Phone.RIGHT );
        Phone.awaitScreen( 91 );
        assertArrayEquals( AssetBank.getInstance().getStrings( 16 ), ( String[] ) Phone.get( "pageTexts" ) );
        assertEquals( 5, Phone.number( "currentTrack" ) );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 120 );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 4 );
        assertArrayEquals( new byte[4], Phone.record( 1 ) );
        assertEquals( 0, Phone.record( 2 ).length + Phone.record( 3 ).length );
        byte[] seeded = Phone.ranks( Phone.SEEDED_RANKS );
        assertArrayEquals( seeded, Phone.record( 4 ) );
        assertArrayEquals( seeded, Phone.record( 5 ) );
        int[][] items = ( int[][] ) Phone.get( "menuItems" );
        assertEquals( 4, items[items.length - 1][0] );
    }
}
