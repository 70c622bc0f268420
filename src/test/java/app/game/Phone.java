package app.game;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** The game as MicroEmulator's windowless phone runs it, with the Motorola device of stubs/, for the tests. */
final class Phone
{
    /**
     * The key codes of the Motorola device in stubs/.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22, CLEAR = -8;
    static GameScreen screen;

    interface Condition
    {
        boolean holds();
    }

    /**
     * All test classes share one emulator in the JVM; a second call returns at once.
     */
    static synchronized void start() throws Exception
    {
        if (screen != null)
        {
            return;
        }
        // The descriptor's properties come from target/caveman.jad, so getAppProperty works.
        Headless.main(new String[] {"--device", "motorola/device.xml", "--usesystemclassloader",
                "--propertiesjad", "target/caveman.jad", "z.playw.caveman.GameMIDlet"});
        waitFor(() -> GameScreen.midlet != null && Display.getDisplay(GameScreen.midlet).getCurrent() != null, 10000);
        screen = (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    static void waitFor(Condition condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out at screen " + GameScreen.screenMode + " phase " + GameScreen.gamePhase + " menu " + GameScreen.menuId + " overlay " + (screen.overlay != null ? screen.overlay.text : null));
            }
            // Polls every 20 ms. On timeout it fails with the screen, phase, menu and overlay text
            // it saw.
            Thread.sleep(20);
        }
    }

    static void press(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
            // The pause gives the game loop time to take each key.
            Thread.sleep(150);
        }
    }

    /** Waits for the main menu, as after the start. */
    static void atMainMenu() throws Exception
    {
        // slideY > 0 means the menu has slid in and takes keys.
        waitFor(() -> GameScreen.screenMode == 1 && GameScreen.gamePhase == 2 && GameScreen.menuId == 0 && GameScreen.slideY > 0, 20000);
    }

    /** Chooses the main menu's entry with the label index. */
    static void choose(int label) throws Exception
    {
        atMainMenu();
        // At most 8 moves each way. If the label never comes up, SELECT picks whatever is selected
        // then.
        for (int i = 0; i < 8 && GameScreen.menuSel > 0; i++)
        {
            press(UP);
        }
        for (int i = 0; i < 8 && GameScreen.currentMenu[GameScreen.menuSel] != label; i++)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Fires until the next caveman is flung. */
    static void fire() throws Exception
    {
        // Up to 20 presses, about half a second apart.
        for (int i = 0; i < 20 && !screen.heroes[0].alive; i++)
        {
            press(SELECT);
            Thread.sleep(350);
        }
        waitFor(() -> screen.heroes[0].alive, 3000);
    }

    /** Puts the flung caveman's trunk on the point (fixed point), standing still. */
    static void putHeroAt(int x, int y)
    {
        Body[] bodies = screen.heroes[0].bodies;
        for (int i = 0; i < bodies.length; i++)
        {
            bodies[i].shift(x - bodies[i].x);
            // y and prevY are set equal, so the trunk has no vertical speed.
            bodies[i].y = bodies[i].prevY = y;
        }
    }

    /** Presses select, as a player going on past each screen, until the condition holds; never fires in play. */
    static void goOnUntil(Condition condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                // The time is up: waitFor with 0 ms checks once more and fails with the state it
                // saw.
                waitFor(condition, 0);
            }
            // A SELECT in play would fling a caveman, so none is pressed there.
            if (GameScreen.screenMode != 2 || GameScreen.gamePhase != 4)
            {
                press(SELECT);
            }
            Thread.sleep(100);
        }
    }
}
