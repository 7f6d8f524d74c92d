/*
 * Starts the program. startApp always records the MIDlet in midlet. Only on its first call does it
 * create the GameCanvas, show it and start its thread, so a later resume reuses them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: creates the game canvas and starts its thread
public class NET_Lizard extends MIDlet
{
    static NET_Lizard midlet;
    private GameCanvas canvas;

    protected void startApp()
    {
        midlet = this;
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
