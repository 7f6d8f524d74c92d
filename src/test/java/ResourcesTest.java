/*
 * Checks the rules that wrapText, readPages and readBytes follow. Widths come from a GameFont
 * measured with the emulator's device, and the pages come from a pages.txt resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules that MenuCanvas's page rests on
public class ResourcesTest
{
    @BeforeClass
    public static void startMidlet()
    {
        // GameFont measures with the emulator's device
        MidletTest.startMidlet();
    }

    @Test
    public void wrapsText()
    {
        // The font only matters when wrap is true.
        GameFont font = new GameFont();
        String line = "one two three";
        // "\r\n" is one break, while "\n\r" is two, which gives the empty line before "x".
        assertArrayEquals(new String[] {"one two three", "four", "", "x"},
                          Resources.loader.wrapText(line + "\r\nfour\n\rx", font, 0, false));
        // The width exactly fits "one two", so the cut falls at the last space and "three" goes to
        // the next line.
        assertArrayEquals(new String[] {"one two", "three"},
                          Resources.loader.wrapText(line, font, font.stringWidth("one two"), true));
        // Width 1 fits no prefix, so each cut falls back to the first space and every word stands
        // on its own line.
        assertArrayEquals(new String[] {"one", "two", "three"},
                          Resources.loader.wrapText(line, font, 1, true));
    }

    @Test
    public void readsPagesAsBlocksOfLines() throws IOException
    {
        String[][] pages = Resources.loader.readPages("pages.txt");
        // Empty lines in pages.txt separate blocks and never appear inside a page.
        assertEquals(3, pages.length);
        assertArrayEquals(new String[] {"one two three", "four"}, pages[0]);
        assertArrayEquals(new String[] {"left", "right"}, pages[1]);
        assertArrayEquals(new String[] {"page two"}, pages[2]);
    }

    @Test
    public void readsBytes() throws IOException
    {
        // The whole resource is 43 bytes, and a length of 3 returns just its first three bytes.
        assertEquals(43, Resources.loader.readBytes("pages.txt", -1).length);
        assertEquals("one", new String(Resources.loader.readBytes("pages.txt", 3), "UTF-8"));
        try
        {
            // A missing resource throws an IOException rather than returning an empty array.
            Resources.loader.readBytes("missing.txt", -1);
            fail();
        }
        catch (IOException e)
        {
        }
    }
}
