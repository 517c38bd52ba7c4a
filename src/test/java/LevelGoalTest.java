import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: a story level's goal reached: the board sweep, then the next level's story pages. */
public class LevelGoalTest
{
    @Test
    public void reachingTheScoreSweepsTheBoardAndOpensTheNextLevel()
    {
        Phone.start();
        // Story level 0 (reach 100) saved at 99 points, with one swap that makes a line.
        Phone.saveGame( Phone.fullSave( 2, 0, 0, 99, -1, Phone.CASCADE, null ) );
        Phone.menu( false );
        Phone.continueGame();
        assertEquals( 99, Phone.number( "scoreValue" ) );
        Phone.swap( 5, 3, Phone.RIGHT );
        Phone.awaitScreen( 93 );
        assertEquals( 100, Phone.number( "scoreValue" ) );
        Phone.awaitScreen( 14 );
        assertEquals( 1, Phone.number( "levelIndex" ) );
    }
}
