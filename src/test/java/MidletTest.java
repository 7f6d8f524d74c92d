/*
 * Tests the program as a whole under MicroEmulator. A shared setup starts the MIDlet headless
 * once. One test checks that a GameCanvas is shown and that the game loop's update clears hasRspD.
 * The other checks that, with no page, MenuCanvas's paint and key handlers all return false,
 * leaving the screen and keys to the game.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the MIDlet started in MicroEmulator, as the program joins its parts
public class MidletTest
{
    @BeforeClass
    public static void startMidlet()
    {
        // ResourcesTest also calls this, and the null check keeps the emulator from being started
        // twice in one JVM.
        if (NET_Lizard.midlet == null)
        {
            // The system class loader lets the MIDlet share this test's classes, so static fields
            // such as NET_Lizard.midlet can be seen here.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
        }
    }

    // waits a moment for the game thread to clear hasRspD
    private static void awaitUpdate() throws InterruptedException
    {
        MenuCanvas.resetRspD();
        // Polls up to 100 times at 20 ms, about two seconds, and returns either way, leaving the
        // verdict to the caller's assertion.
        for (int i = 0; i < 100 && MenuCanvas.hasRspD(); i++)
        {
            Thread.sleep(20);
        }
    }

    @Test
    public void startsAndRunsTheGameLoop() throws Exception
    {
        // the game thread has made its MenuCanvas and run its check
        awaitUpdate();
        assertTrue(Display.getDisplay(NET_Lizard.midlet).getCurrent() instanceof GameCanvas);
        // app properties that don't match: the check ends on its path
        assertTrue(MenuCanvas.start(false));

        // the game loop's update(false) clears it
        awaitUpdate();
        assertFalse(MenuCanvas.hasRspD());
    }

    @Test
    public void withNoPageTheGameKeepsScreenAndKeys()
    {
        Graphics g = Image.createImage(64, 64).getGraphics();
        assertFalse(MenuCanvas.hasPage());
        assertFalse(MenuCanvas.paint(g));
        assertFalse(MenuCanvas.onKeyPressed(-5));
        assertFalse(MenuCanvas.onKeyReleased());
    }
}
