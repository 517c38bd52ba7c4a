import org.junit.Test;

/** Job 15: the right soft key on the main menu asks; no returns, yes ends the MIDlet. */
public class ExitTest
{
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet()
    {
        Phone.start();
        Phone.menu( false );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 5 );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.awaitScreen( 4 );
        Phone.press( Phone.SOFT2 );
        Phone.awaitScreen( 5 );
        Phone.press( Phone.FIRE );
        Phone.awaitEnded();
    }
}
