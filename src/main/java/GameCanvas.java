/*
 * Runs the game on its own thread. run creates the MenuCanvas with a GameFont and calls start
 * once, then loops forever: update, repaint and a 20 ms sleep. paint fills the screen black before
 * MenuCanvas draws, and key events are passed on to MenuCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the game's screen: runs the menu's check, then the game loop
public class GameCanvas extends Canvas implements Runnable
{
    public void run()
    {
        MenuCanvas.getInstance(this, new GameFont());
        MenuCanvas.start(false);
        while (true)
        {
            MenuCanvas.update(false);
            repaint();
            // Blocks until paint has run, so each update is drawn before the next one starts.
            serviceRepaints();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        MenuCanvas.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        MenuCanvas.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        MenuCanvas.onKeyReleased();
    }
}
