/*
 * Keeps two bodies near the distance they had when they were paired, using integer math. Each
 * update measures the approximate gap and pushes both ends by half the stretch, in opposite
 * directions along the line between them.
 */
package app.game;

public final class SpringPair {

    private Body start;
    private Body end;
    /**
     * Target distance, taken at construction and again by resetRestLength.
     */
    private int restLength;
    private int lastDelta;

    public SpringPair(Body start, Body end) {
        this.start = start;
        this.end = end;
        restLength = approxDistance();
    }

    /**
     * With a rest length of 50 and the points 60 apart on x only, lastDelta is 10 and dx is
     * 10*60/2/60 = 5. Start moves back 5 and end moves forward 5, which restores 50. A body whose
     * movable is false keeps its place, and the other still moves only its half.
     */
    public final void update() {
        int distance = approxDistance();
        lastDelta = distance - restLength;

        int dx = 0;
        int dy = 0;
        if (distance != 0) {
            dx = lastDelta * deltaX() >> 1;
            dx /= distance;
            dy = lastDelta * deltaY() >> 1;
            dy /= distance;
        }

        int startX = start.x;
        int startY = start.y;
        int endX = end.x;
        int endY = end.y;
        startX -= dx;
        startY -= dy;
        if (start.movable) {
            start.x = startX;
            start.y = startY;
        }
        endX += dx;
        endY += dy;
        if (end.movable) {
            end.x = endX;
            end.y = endY;
        }
    }

    // Integer approximation of the distance: larger axis plus about a third of the smaller one
    private int approxDistance() {
        int dy = deltaY();
        int dx = deltaX();
        dy = dy > 0 ? dy : -dy;
        dx = dx > 0 ? dx : -dx;
        // 86/256 is about a third: for 30 and 40 this gives 40 + 10 = 50, the exact distance.
        return dy > dx ? dy + (86 * dx >> 8) : dx + (86 * dy >> 8);
    }

    private int deltaX() {
        return start.x - end.x;
    }

    private int deltaY() {
        return start.y - end.y;
    }

    public final void resetRestLength() {
        restLength = approxDistance();
    }
}
