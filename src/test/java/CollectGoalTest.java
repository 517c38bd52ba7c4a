import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.Sprite;

/** A collect level (mode 2) counts only tiles of its kind, which is shown beside the counter. */
public class CollectGoalTest
{
    @Test
    public void onlyTheLevelsKindCounts()
    {
        Phone.start();
        // Story level 2 collects 30 tiles of kind 0; the swap makes a line of 0 and a line of 1.
        String[] kinds = { "02020202", "13131313", "20202020", "31313131", "02010202", "13101313", "20102020",
            "31313131" };
        Phone.saveGame( Phone.fullSave( 2, 2, 0, 20, -1, kinds, null ) );
        Phone.menu( false );
        Phone.continueGame();
        assertEquals( 0, ( ( Sprite ) Phone.get( "previewTile" ) ).spriteId );
        Phone.swap( 4, 2, Phone.RIGHT );
        Phone.awaitScreen( 22 );
        assertEquals( 23, Phone.number( "bestScoreValue" ) );
    }
}
