import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static boolean started;

    public void startApp()
    {
        // startApp also runs on every resume, so the static flag keeps this to one canvas and one
        // game loop thread.
        if (!started)
        {
            new GameScreen(this, (byte) 0, (short) 54, (short) 5).start2(); // created for the 1st time, and attached to display
            started = true;
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
