package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The flung caveman: eight bodies joined by springs. Bodies 1, 2, 4 and 5 are
 * the trunk's corners, 0 and 3 the raised arms, 6 and 7 the legs.
 */
public final class Hero
{
    /**
     * Positions are fixed point with 8 fraction bits, so this adds 1/8 pixel per step to the
     * downward speed. From rest a body falls 32, 64 and 96, that is 192 (0.75 px), in three steps.
     */
    private static final int GRAVITY = 32;
    /**
     * The caveman lies out of play for 12 steps and is gone on the 13th, because the count is
     * incremented before the test.
     */
    private static final int OUT_OF_PLAY_STEPS = 12;
    public Body[]        bodies;
    public SpringPair[]  springs;
    public boolean       alive;
    public int           grabbed = -1;
    public byte          type;
    /** Taken to be the hero's number; createHero gives -4 to heroes that have none. */
    public int           id;
    private boolean      inPlay;
    private int          outOfPlaySteps;
    private int          hitbox;
    private int[]        colours = new int[5];

    public Hero(int id, int type)
    {
        this.id = id;
        this.type = (byte) type;
    }

    /** The sine of an angle in degrees, in 1/1024 units; angles are counted from the y axis toward the x axis. */
    public static int sin(int degrees)
    {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    /**
     * Counted from the y axis like sin. cos(0) is 0 and sin(0) is 1024, and the (int) cast
     * truncates toward zero.
     */
    public static int cos(int degrees)
    {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /** Lays the bodies out in the figure of the level's variant, with its top left at (x, y). */
    public void spawn(int x, int y, int level, int[] sizes, int[] widths, int[] heights, int[] hitboxes, int[] palette, int variant)
    {
        // Each level has two looks, and every table is indexed by level * 2 + variant. The palette
        // holds five colours per look, so level 1 variant 0 uses look 2 and palette[10..14].
        int look = level * 2 + variant;
        // Pixel sizes are shifted into the 1/256 fixed point of the body positions.
        int limb = sizes[look] << 8;
        int w = widths[look] << 8;
        int h = heights[look] << 8;
        // (x, y) is where arm body 0 goes, so the trunk's top left corner, body 1, sits one limb
        // further right and down.
        int left = x + limb;
        int top = y + limb;
        place(0, left - limb, top - limb);
        place(1, left, top);
        place(2, left + w, top);
        place(3, left + w + limb, top - limb);
        place(4, left, top + h);
        place(5, left + w, top + h);
        place(6, left, top + h + limb);
        place(7, left + w, top + h + limb);
        // Runs only after all eight bodies are placed, so the springs see the new figure.
        for (int i = 0; i < springs.length; i++)
        {
            springs[i].resetRestLength();
        }
        for (int i = 0; i < colours.length; i++)
        {
            colours[i] = palette[look * 5 + i];
        }
        hitbox = hitboxes[look] << 8;
        grabbed = -1;
        inPlay = true;
        outOfPlaySteps = 0;
    }

    /**
     * prev is set equal to the position so the Verlet step starts from rest. movable is set again,
     * so a hold from an earlier life does not carry over.
     */
    private void place(int i, int x, int y)
    {
        Body b = bodies[i];
        b.x = x;
        b.prevX = x;
        b.y = y;
        b.prevY = y;
        b.forceX = 0;
        b.forceY = 0;
        b.movable = true;
    }

    /** A Verlet step: each free body keeps its speed and falls under gravity. */
    public void integrate()
    {
        for (int i = 0; i < bodies.length; i++)
        {
            Body b = bodies[i];
            if (!b.movable)
            {
                continue;
            }
            // The speed is the move since the last step plus the force gathered since then. The
            // force counts once and is cleared below.
            int vx = b.x - b.prevX + b.forceX;
            int vy = b.y - b.prevY + b.forceY + GRAVITY;
            // prev has to be saved before x and y change, or the next step would see no speed.
            b.prevX = b.x;
            b.prevY = b.y;
            b.x += vx;
            b.y += vy;
            b.forceX = 0;
            b.forceY = 0;
        }
    }

    /** The springs pull the bodies back into the figure's shape. */
    public void applyConstraints()
    {
        for (int i = 0; i < springs.length; i++)
        {
            springs[i].update();
        }
    }

    /** True while the caveman is in play, until he has dropped out at the bottom. */
    public boolean isInPlay()
    {
        return inPlay;
    }

    /** He dropped out at the bottom. */
    public void dropOut()
    {
        // Restarts the count, so the 13 steps of stepOutOfPlay run from the drop.
        inPlay = false;
        outOfPlaySteps = 0;
    }

    /** In play the step needs nothing beyond integrate and the springs; GameScreen does the collisions. */
    public void stepInPlay()
    {
    }

    /** Out of play he lies at the bottom for a moment, then is gone. */
    public void stepOutOfPlay()
    {
        if (++outOfPlaySteps > OUT_OF_PLAY_STEPS)
        {
            alive = false;
        }
    }

    /**
     * In 1/256 pixel units, like the positions.
     */
    public int radius()
    {
        return hitbox;
    }

    public void draw(Graphics g)
    {
        // Colours by slot: 2 arms, 3 legs, 1 trunk, 0 head fill, 4 head outline.
        g.setColor(colours[2]);
        line(g, 1, 0);
        line(g, 2, 3);
        g.setColor(colours[3]);
        line(g, 4, 6);
        line(g, 5, 7);
        g.setColor(colours[1]);
        // The trunk is the quad 1-2-5-4 drawn as the two triangles 1-2-5 and 1-5-4; >> 8 turns
        // fixed point into pixels.
        g.fillTriangle(bodies[1].x >> 8, bodies[1].y >> 8, bodies[2].x >> 8, bodies[2].y >> 8, bodies[5].x >> 8, bodies[5].y >> 8);
        g.fillTriangle(bodies[1].x >> 8, bodies[1].y >> 8, bodies[5].x >> 8, bodies[5].y >> 8, bodies[4].x >> 8, bodies[4].y >> 8);
        // + binds tighter than >>, so this is the midpoint of bodies 1 and 2 in pixels. -3 centres
        // the 6-pixel circle on it, and -6 puts the head just above the trunk.
        int headX = (bodies[1].x + bodies[2].x >> 9) - 3;
        int headY = (bodies[1].y + bodies[2].y >> 9) - 6;
        g.setColor(colours[0]);
        g.fillArc(headX, headY, 6, 6, 0, 360);
        g.setColor(colours[4]);
        g.drawArc(headX, headY, 6, 6, 0, 360);
    }

    private void line(Graphics g, int from, int to)
    {
        g.drawLine(bodies[from].x >> 8, bodies[from].y >> 8, bodies[to].x >> 8, bodies[to].y >> 8);
    }
}
