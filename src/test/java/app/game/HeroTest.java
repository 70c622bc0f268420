/*
 * Tests the caveman's jointed bodies: each test builds one through GameScreen's private factory,
 * steps it with integrate then applyConstraints, and checks pinning, kicks and the countdown after
 * it drops out. The trunk is read as the mean of bodies 1, 2, 4 and 5.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The flung caveman's bodies and springs, stepped as GameScreen steps them. */
public class HeroTest
{
    private Hero hero;

    @Before
    public void spawnHero() throws Exception
    {
        // createHero is private and static, so it is reached by reflection and invoked with a null
        // receiver; spawn then puts it at 20 << 8, 5 << 8, which is 5120 and 1280 in fixed point.
        Method create = GameScreen.class.getDeclaredMethod("createHero", int.class, int.class, int.class);
        create.setAccessible(true);
        hero = (Hero) create.invoke(null, 0, 0, 0);
        hero.spawn(20 << 8, 5 << 8, 0, GameScreen.spriteSizes, GameScreen.spriteWidths, GameScreen.spriteHeights,
                GameScreen.hitboxes, GameScreen.palette, 0);
    }

    private void step(int times)
    {
        for (int i = 0; i < times; i++)
        {
            hero.integrate();
            hero.applyConstraints();
        }
    }

    private int trunkX()
    {
        Body[] b = hero.bodies;
        // + binds tighter than >>, so the four coordinates are summed first and then shifted right
        // by 2, which divides by 4 and rounds down.
        return b[1].x + b[2].x + b[4].x + b[5].x >> 2;
    }

    private int trunkY()
    {
        Body[] b = hero.bodies;
        return b[1].y + b[2].y + b[4].y + b[5].y >> 2;
    }

    private double distance(int from, int to)
    {
        Body[] b = hero.bodies;
        return Math.hypot(b[from].x - b[to].x, b[from].y - b[to].y);
    }

    /** The paddle's kick as updateFlyer gives it, after clearVelocity. */
    private void bounce(int angle)
    {
        for (Body b : hero.bodies)
        {
            // Setting the previous position to the current one starts each body from rest, so
            // every body gets the same kick and the body keeps its shape.
            b.prevX = b.x;
            b.prevY = b.y;
            // The product is cut to int before the shift, and >> 10 then divides by 1024, rounding
            // down.
            b.addX((int) (-Hero.sin(angle) * 160) >> 10);
            b.addY((int) (-Hero.cos(angle) * 160) >> 10);
        }
    }

    /** The boss holds an arm: body 0 is the start of its spring, body 3 the end of its. */
    @Test
    public void hangingFromTheBossHoldItFallsKeepingItsShape() throws Exception
    {
        // Each pair is the held body and the far end of its arm; spawnHero runs again so each arm
        // starts from a fresh caveman.
        for (int[] arm : new int[][] {{0, 1}, {3, 2}})
        {
            spawnHero();
            Body held = hero.bodies[arm[0]];
            int heldX = held.x;
            int heldY = held.y;
            int y = trunkY();
            double armLength = distance(arm[0], arm[1]);
            double diagonal = distance(1, 5);
            held.movable = false;
            step(20);
            assertEquals(heldX, held.x);
            assertEquals(heldY, held.y);
            assertTrue(trunkY() > y);
            // Springs may stretch by up to 512 or 384 in fixed point, but the caveman must keep
            // roughly its shape.
            assertEquals(armLength, distance(arm[0], arm[1]), 512);
            assertEquals(diagonal, distance(1, 5), 384);
        }
    }

    @Test
    public void paddleKicksUpOrToTheSideOfTheQuarterHit() throws Exception
    {
        int x = trunkX();
        int y = trunkY();
        bounce(270);
        step(5);
        assertTrue(trunkY() < y);
        assertEquals(x, trunkX(), 255);
        step(100);
        assertTrue(trunkY() > y);

        // x still holds the first spawn's trunk, which stays valid because spawnHero always uses
        // the same point.
        spawnHero();
        bounce(230);
        step(5);
        assertTrue(trunkX() < x);
    }

    @Test
    public void landedHeroLiesThereForAMomentThenIsGone()
    {
        assertTrue(hero.isInPlay());
        hero.dropOut();
        assertFalse(hero.isInPlay());
        // alive is set by hand so the countdown can be seen: twelve steps leave it set and the
        // thirteenth clears it.
        hero.alive = true;
        for (int i = 0; i < 12; i++)
        {
            hero.stepOutOfPlay();
        }
        assertTrue(hero.alive);
        hero.stepOutOfPlay();
        assertFalse(hero.alive);
    }
}
