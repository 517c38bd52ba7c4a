import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import game.AssetBank;

/** Job 1: the host starts the MIDlet; three logos in turn, the asset bank loads, the music prompt. */
public class StartTest
{
    @Test
    public void logosInTurnThenAssetBankThenMusicPrompt()
    {
        Phone.boot();
        Vector colors = new Vector();
        long end = System.currentTimeMillis() + 20000;
        while( Phone.game.screen != 2 )
        {
            Image logo = ( Image ) Phone.get( "logoImage" );
            if( logo != null )
            {
                int[] pixel = new int[1];
                logo.getRGB( pixel, 0, 1, 0, 0, 1, 1 );
                Integer color = Integer.valueOf( pixel[0] );
                if( colors.isEmpty() || !colors.lastElement().equals( color ) )
                {
                    colors.addElement( color );
                }
            }
            Phone.sleepUntil( end, "the music prompt" );
        }
        assertEquals( "logo1, logo2 and logo3 in turn", 3, colors.size() );
        assertTrue( colors.indexOf( colors.elementAt( 2 ) ) == 2 && !colors.elementAt( 0 ).equals( colors.elementAt( 1 ) ) );
        // The asset bank's tables are read: the ninth tile kind has its frame.
        assertEquals( 1, AssetBank.getInstance().cellCount( 23, 8 ) );
        Phone.awaitScreen( 2 );
    }
}
