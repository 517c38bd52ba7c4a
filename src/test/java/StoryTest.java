import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.AssetBank;
import game.GraphicsUtil;
import game.TextPanel;

/** Job 4: before the story is finished, new game opens level 0's story pages, then the board. */
public class StoryTest
{
    @Test
    public void newGameShowsLevelZeroPagesThatScrollToTheirEndAndTurn()
    {
        Phone.start();
        Phone.menu( false );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 14 );
        assertEquals( 2, Phone.number( "saveMode" ) );
        assertEquals( 0, Phone.number( "levelIndex" ) );
        String[] pages = ( String[] ) Phone.get( "pageTexts" );
        assertArrayEquals( AssetBank.getInstance().getStrings( 0 ), pages );
        // The first character picks the picture and is not shown.
        assertTrue( pages[0].startsWith( "1" ) );
        TextPanel page = ( TextPanel ) Phone.get( "pageDialog" );
        String[] lines = ( String[] ) Phone.read( TextPanel.class, page, "lines" );
        assertFalse( lines[0].startsWith( "1" ) );
        assertFalse( page.scrollEnd );
        Phone.press( Phone.FIRE );
        assertTrue( ( ( Integer ) Phone.read( TextPanel.class, page, "firstLine" ) ).intValue() > 0 );
        while( !page.scrollEnd )
        {
            Phone.press( Phone.FIRE );
        }
        assertEquals( lines.length, ( ( Integer ) Phone.read( TextPanel.class, page, "lastLine" ) ).intValue() );
        assertEquals( 0, Phone.number( "pageIndex" ) );
        Phone.press( Phone.FIRE );
        assertEquals( 1, Phone.number( "pageIndex" ) );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 16 );
        Phone.toBoard();

        // A page with nothing after its picture mark is at its end at once; trailing spaces wrap.
        page.setText( "", 2, -1 );
        page.scroll( 3 );
        assertTrue( page.scrollEnd );
        assertArrayEquals( new String[] { "abc", "" }, GraphicsUtil.wrapText( "abc/ ", 82, -1 ) );
    }
}
