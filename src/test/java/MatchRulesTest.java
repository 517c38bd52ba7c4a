import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Sprite;

/** The rules the board rests on: bonus tiles fire, lines clear and score before the refill, chains spawn bonus tiles. */
public class MatchRulesTest
{
    private static int[] find( int kind )
    {
        Sprite[][] board = Phone.board();
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                if( board[row][col].spriteId == kind )
                {
                    return new int[] { row, col };
                }
            }
        }
        return null;
    }

    /** Fires the first bonus tile of the kind; returns the score it made before anything refills. */
    private static int fire( int kind, boolean row, boolean column )
    {
        int[] at = find( kind );
        assertNotNull( "a tile of kind " + kind, at );
        Phone.moveCursor( at[0], at[1] );
        int score = Phone.number( "bestScoreValue" );
        Phone.press( Phone.FIRE );
        Sprite[][] board = Phone.board();
        for( int i = 0; i < 8; ++i )
        {
            assertEquals( row || i == at[1], board[at[0]][i].state == 8 );
            assertEquals( column || i == at[0], board[i][at[1]].state == 8 );
        }
        score = Phone.number( "bestScoreValue" ) - score;
        Phone.awaitScreen( 20 );
        return score;
    }

    private static int count( int kind )
    {
        int count = 0;
        Sprite[][] board = Phone.board();
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                count += board[row][col].spriteId == kind ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void bonusTilesFireLinesClearAndRefillChainsSpawnBonusTiles()
    {
        Phone.start();
        String[] kinds = ( String[] ) Phone.CASCADE.clone();
        kinds[0] = "02020206";
        kinds[2] = "20202080";
        // Score challenge, level 1: 120 points to reach.
        Phone.saveGame( Phone.fullSave( 0, 1, 0, 0, -1, kinds, null ) );
        Phone.menu( false );
        Phone.continueGame();
        // Kind 8 clears its row and column, kind 6 its row; neither reaches the rows below 2.
        assertTrue( fire( 8, true, true ) >= 15 );
        assertTrue( fire( 6, true, false ) >= 8 );

        int sevens = count( 7 );
        int score = Phone.number( "bestScoreValue" );
        Phone.swap( 5, 3, Phone.RIGHT );
        Phone.awaitScreen( 22 );
        // The swap's line of three is scored as it clears.
        assertEquals( score + 3, Phone.number( "bestScoreValue" ) );
        Phone.awaitScreen( 20 );
        // The 1s that fell formed a second line: chain step 2 spawns a kind 7 tile.
        assertTrue( Phone.number( "comboLevel" ) >= 2 );
        assertTrue( Phone.number( "scoreValue" ) >= score + 6 );
        assertTrue( count( 7 ) > sevens );
        Sprite[][] board = Phone.board();
        for( int row = 0; row < 8; ++row )
        {
            for( int col = 0; col < 8; ++col )
            {
                assertTrue( board[row][col].active );
            }
        }
        // Kind 7 clears its column.
        assertTrue( fire( 7, false, true ) >= 8 );
    }
}
