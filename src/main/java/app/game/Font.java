package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text drawing. A .nfont file names one of the phone's fonts and
 * its colours, as text: face style size colour shadow (colours in hex, "-"
 * for no shadow).
 */
public final class Font
{
    public int                               charHeight;
    public int                               lineSpacing = 1;
    private javax.microedition.lcdui.Font    face;
    private int                              colour;
    private int                              shadow;

    public static Font load(byte[] data)
    {
        String[] words = new String[5];
        String text = new String(data).trim() + " ";
        for (int i = 0, start = 0; i < words.length; i++)
        {
            int end = text.indexOf(' ', start);
            words[i] = text.substring(start, end);
            start = end + 1;
        }
        Font font = new Font();
        font.face = javax.microedition.lcdui.Font.getFont(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        font.colour = Integer.parseInt(words[3], 16);
        font.shadow = words[4].equals("-") ? -1 : Integer.parseInt(words[4], 16);
        font.charHeight = font.face.getHeight();
        return font;
    }

    /** A string at a point; the anchor is a Graphics anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawStringInBox(g, s, x, y, 0, 0, anchor);
    }

    /** A string placed in the box (x, y, w, h) by the anchor. */
    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y += h - charHeight >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y += h - charHeight;
        }
        draw(g, s, x, y, w, anchor);
    }

    /** A block of text wrapped to the box's width and placed in it by the anchor. */
    public void drawTextBlock(Graphics g, char[] text, int x, int y, int w, int h, int anchor)
    {
        short[][] lines = wrapText(text, w);
        int height = lines.length * (charHeight + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y += h - height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y += h - height;
        }
        drawTextLines(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    /** Up to count already wrapped lines, from line first on, one under the other. */
    public void drawTextLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count)
    {
        for (int i = first; i < first + count && i < lines.length; i++)
        {
            draw(g, new String(text, lines[i][0], lines[i][1] - lines[i][0]), x, y, w, anchor);
            y += charHeight + lineSpacing;
        }
    }

    /** Breaks the text into lines no wider than width: each line is {start, end}. */
    public short[][] wrapText(char[] text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length)
        {
            int end = start;
            int space = -1;
            while (end < text.length && text[end] != '\n' && face.charsWidth(text, start, end - start + 1) <= width)
            {
                if (text[end] == ' ')
                {
                    space = end;
                }
                end++;
            }
            if (end < text.length && text[end] != '\n')
            {
                end = space > start ? space : Math.max(end, start + 1);
                lines.addElement(new short[] {(short) start, (short) end});
                start = end < text.length && text[end] == ' ' ? end + 1 : end;
                if (start >= text.length)
                {
                    break;
                }
            }
            else
            {
                lines.addElement(new short[] {(short) start, (short) end});
                start = end + 1;
            }
        }
        short[][] table = new short[lines.size()][];
        lines.copyInto(table);
        return table;
    }

    private void draw(Graphics g, String s, int x, int y, int w, int anchor)
    {
        int align = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x += w >> 1;
            align = Graphics.HCENTER;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x += w;
            align = Graphics.RIGHT;
        }
        g.setFont(face);
        if (shadow != -1)
        {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | align);
        }
        g.setColor(colour);
        g.drawString(s, x, y, Graphics.TOP | align);
    }
}
