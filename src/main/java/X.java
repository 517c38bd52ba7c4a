/*
 * MIDlet entry point that forwards the platform's start, pause and destroy callbacks to the shared
 * GameScreen2 singleton.
 */
import javax.microedition.midlet.MIDlet;

import game.GameScreen2;

public class X extends MIDlet
{

    @Override
    public void startApp()
    {
        GameScreen2.getInstance().startGame( this );
    }

    @Override
    public void pauseApp()
    {
        GameScreen2.getInstance().pause();
    }

    @Override
    public void destroyApp(boolean unconditional)
    {
        GameScreen2.getInstance().stop();
    }
}
