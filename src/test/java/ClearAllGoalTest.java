import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A clear-all level (mode 3) counts each cell once, however often it is cleared. */
public class ClearAllGoalTest
{
    @Test
    public void eachCellCountsOnce()
    {
        Phone.start();
        String[] none = { "00000000", "00000000", "00000000", "00000000", "00000000", "00000000", "00000000",
            "00000000" };
        // Story level 3; the swap clears column 3's bottom three, then the chain row 7's columns 1-3.
        Phone.saveGame( Phone.fullSave( 2, 3, 0, 0, -1, Phone.CASCADE, none ) );
        Phone.menu( false );
        Phone.continueGame();
        Phone.swap( 5, 3, Phone.RIGHT );
        Phone.awaitScreen( 20 );
        int cleared = 0;
        boolean[][] filled = ( boolean[][] ) Phone.get( "tileFilled" );
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                cleared += filled[row][col] ? 1 : 0;
            }
        }
        assertTrue( filled[7][1] && filled[7][3] && filled[5][3] );
        assertTrue( cleared >= 5 );
        assertEquals( cleared, Phone.number( "scoreValue" ) );
    }
}
