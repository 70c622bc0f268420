package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: frames cut from a sheet image and animations made of them. The
 * file (.ajo, .aej) holds the sheet (int length, PNG bytes); the frames
 * (short count, then x, y, width, height of the sheet and the pivot x, y);
 * the animations (short count, then for each a short step count and the
 * steps as frame and milliseconds).
 */
public final class Animation
{
    private Image     sheet;
    private short[][] frames;
    private short[][] animations;
    private boolean   mirrored;
    private int       maxTime;
    private int       firstAnimation;

    public Animation(byte[] data)
    {
        this(data, null, false, -1);
    }

    /**
     * sheet: the image to cut the frames from, null for the one in the file;
     * mirrored: every frame drawn mirrored; maxTime is taken to be the longest
     * a non-looping animation plays, in ms, -1 for as long as its steps last.
     */
    public Animation(byte[] data, Image sheet, boolean mirrored, int maxTime)
    {
        this.mirrored = mirrored;
        this.maxTime = maxTime;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            this.sheet = sheet != null ? sheet : Image.createImage(png, 0, png.length);
            frames = readTable(in, 6);
            animations = readTable(in, -1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static short[][] readTable(DataInputStream in, int rowLength) throws IOException
    {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[rowLength == -1 ? in.readShort() * 2 : rowLength];
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    /** Picks the set of animations that animation 0 stands for: set n starts at the file's animation n. */
    public void select(int n)
    {
        firstAnimation = n;
    }

    /**
     * Draws the animation's frame for the time. A looping animation repeats; a
     * non-looping one draws nothing and returns -1 once its time has run out.
     * Otherwise returns the frame drawn.
     */
    public int draw(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop)
    {
        short[] steps = animations[firstAnimation + anim];
        int total = 0;
        for (int i = 1; i < steps.length; i += 2)
        {
            total += steps[i];
        }
        if (loop)
        {
            time %= total;
        }
        else if (time >= (maxTime >= 0 && maxTime < total ? maxTime : total))
        {
            return -1;
        }
        int i = 0;
        while ((time -= steps[i + 1]) >= 0)
        {
            i += 2;
        }
        drawFrame(g, steps[i], x, y, flip);
        return steps[i];
    }

    public void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop)
    {
        draw(g, anim, time, x, y, (byte) 0, loop);
    }

    /** The animation's first frame, standing still. */
    public void drawIdle(Graphics g, int anim, int x, int y, byte flip)
    {
        drawFrame(g, animations[firstAnimation + anim][0], x, y, flip);
    }

    /** Draws the frame with its pivot at (x, y); flipped, it is mirrored around the pivot. */
    public void drawFrame(Graphics g, int frame, int x, int y, byte flip)
    {
        short[] f = frames[frame];
        boolean mirror = (flip != 0) != mirrored;
        int left = mirror ? x - (f[2] - f[4]) : x - f[4];
        g.drawRegion(sheet, f[0], f[1], f[2], f[3], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, y - f[5], Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth(int frame)
    {
        return frames[frame][2];
    }

    public int height(int frame)
    {
        return frames[frame][3];
    }
}
