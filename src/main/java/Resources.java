/*
 * Reads jar resources as bytes or UTF-8 text and splits text into lines and pages. readText
 * decodes what readBytes reads. wrapText splits at line breaks and, when asked, word-wraps using a
 * GameFont's widths. readPages takes wrapText's unwrapped lines and groups them into blocks. All
 * callers share the single instance kept in loader.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// reads the jar's resources
public class Resources
{
    static Resources loader = new Resources();
    static int volume = 100;

    // the hidden strings stay hidden: this decodes nothing
    static String decode(int[] data)
    {
        return null;
    }

    // length bytes of the resource, all of it for -1
    byte[] readBytes(String name, int length) throws IOException
    {
        // The leading slash makes the name count from the jar's root, not from the class's
        // package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null)
        {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        // With a length, reading stops after that many bytes or at end of stream, so a shorter
        // resource gives fewer bytes and length 0 gives none.
        while ((length == -1 || out.size() < length) && (c = in.read()) != -1)
        {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    String readText(String name) throws IOException
    {
        return new String(readBytes(name, -1), "UTF-8");
    }

    // lines split at '\r' and '\n'; with wrap, a line wider than width breaks at its spaces
    String[] wrapText(String text, GameFont font, int width, boolean wrap)
    {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs one step past the end so that the last line, which has no break after it,
        // is still added.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i < text.length() && text.charAt(i) != '\r' && text.charAt(i) != '\n')
            {
                continue;
            }
            // A trailing break leaves an empty tail, which is dropped. Empty text gives no lines
            // at all.
            if (i == text.length() && start == i)
            {
                break;
            }
            String line = text.substring(start, i);
            // Wrapping stops once the line fits, or once it has no space after its first
            // character.
            while (wrap && font.stringWidth(line) > width && line.lastIndexOf(' ') > 0)
            {
                int cut = line.lastIndexOf(' ');
                // Walks left to the last space whose prefix fits. For "one two three" at width 1,
                // no prefix fits, cut becomes -1, and the first space at 3 is used instead, so
                // "one" stands alone even though it is too wide.
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width)
                {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0)
                {
                    cut = line.indexOf(' ');
                }
                lines.addElement(line.substring(0, cut));
                // The space at the cut belongs to neither line.
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            // "\r\n" is one break
            if (i + 1 < text.length() && text.charAt(i) == '\r' && text.charAt(i + 1) == '\n')
            {
                // Only the "\r\n" order is joined: "\n\r" counts as two breaks and leaves an empty
                // line between them.
                i++;
            }
            start = i + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // blocks of lines separated by an empty line
    String[][] readPages(String name) throws IOException
    {
        // With wrap false the width check is never reached, so the null font is never used.
        String[] lines = wrapText(readText(name), null, 0, false);
        Vector pages = new Vector();
        Vector block = new Vector();
        // The extra pass flushes the last block. A run of several empty lines still closes only
        // one block, so no page is ever empty.
        for (int i = 0; i <= lines.length; i++)
        {
            if (i < lines.length && lines[i].length() > 0)
            {
                block.addElement(lines[i]);
            }
            else if (block.size() > 0)
            {
                String[] page = new String[block.size()];
                block.copyInto(page);
                pages.addElement(page);
                block = new Vector();
            }
        }
        String[][] result = new String[pages.size()][];
        pages.copyInto(result);
        return result;
    }
}
