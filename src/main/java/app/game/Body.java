package app.game;

/** A point mass of the flung caveman, in fixed point (<< 8). */
public final class Body
{
    public int     index;
    public int     x;
    public int     y;
    public int     prevX;
    public int     prevY;
    public int     forceX;
    public int     forceY;
    /** False while the boss holds the body: neither the step nor the springs move it. */
    public boolean movable = true;

    public Body(int index, int x, int y)
    {
        this.index = index;
        this.x = x;
        this.prevX = x;
        this.y = y;
        this.prevY = y;
    }

    /**
     * An impulse: the position moves and the previous one stays, so the next
     * step carries the speed. Its callers give it against the axis and in
     * eighths of a step's speed.
     */
    public void addX(int impulse)
    {
        x -= impulse << 3;
    }

    public void addY(int impulse)
    {
        y -= impulse << 3;
    }

    /** Carries the body along without changing its speed. */
    public void shift(int dx)
    {
        x += dx;
        prevX += dx;
    }
}
