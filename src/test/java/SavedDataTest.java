import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 18: the record store is created from the defaults; a level's start writes the short save. */
public class SavedDataTest
{
    @Test
    public void missingStoreIsCreatedWithFiveRecords() throws Exception
    {
        Phone.start();
        assertNull( RecordStore.listRecordStores() );
        Phone.menu( false );
        RecordStore store = RecordStore.openRecordStore( "gourd_java", false );
        assertEquals( 5, store.getNumRecords() );
        store.closeRecordStore();
        for( int id = 1; id <= 5; ++id )
        {
            assertEquals( 0, Phone.record( id ).length );
        }
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 14 );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 16 );
        // Story mode, level 0, total 0.
        assertArrayEquals( new byte[] { 2, 0, 0, 0, 0, 0 }, Phone.record( 2 ) );
    }
}
