import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Filing a run (id 7, 300 points) in a ranking table: new entry, moving up, same place, lower score. */
public class UpdateRankTest
{
    private static void saveAndReturn( int[] table, int[] expected )
    {
        Phone.continueGame();
        Phone.saveRecord( 4, Phone.ranks( table ) );
        Phone.saveAndReturn();
        assertArrayEquals( Phone.ranks( expected ), Phone.record( 4 ) );
    }

    @Test
    public void runsAreInsertedMovedUpUpdatedOrKept()
    {
        Phone.start();
        Phone.saveRecord( 1, new byte[] { 0, 0, 0, 7 } );
        Phone.saveRecord( 5, Phone.ranks( new int[] { -1, 0 } ) );
        Phone.saveGame( Phone.fullSave( 0, 1, 300, 0, -1, Phone.CASCADE, null ) );
        Phone.menu( false );
        // A new run pushes the lower entries down and the last one out.
        saveAndReturn( new int[] { 11, 500, 12, 400, 13, 200, 14, 100, 15, 50 },
            new int[] { 11, 500, 12, 400, 7, 300, 13, 200, 14, 100 } );
        // The run's entry moves up; the entries it passes move down one.
        saveAndReturn( new int[] { 11, 500, 12, 400, 13, 200, 7, 100, 14, 50 },
            new int[] { 11, 500, 12, 400, 7, 300, 13, 200, 14, 50 } );
        // Still in the same place: the score is updated there.
        saveAndReturn( new int[] { 11, 500, 7, 250, 12, 200, 13, 100, 14, 50 },
            new int[] { 11, 500, 7, 300, 12, 200, 13, 100, 14, 50 } );
        // A lower score than the run's entry changes nothing.
        saveAndReturn( new int[] { 11, 500, 7, 400, 12, 200, 13, 100, 14, 50 },
            new int[] { 11, 500, 7, 400, 12, 200, 13, 100, 14, 50 } );
    }
}
