/*
 * Lets the menu measure and draw text with the MIDP default Font. Each draw method sets the font
 * on the Graphics first, since a Graphics keeps whatever font was last set on it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the font that the menu measures and draws with: the MIDP default font
public class GameFont
{
    private Font font = Font.getDefaultFont();
    /**
     * Field initializers run in order, so font is already set when this line reads it.
     */
    int descent = font.getHeight() - font.getBaselinePosition();

    int getHeight()
    {
        return font.getHeight();
    }

    int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor)
    {
        g.setFont(font);
        g.drawSubstring(s, offset, length, x, y, anchor);
    }
}
