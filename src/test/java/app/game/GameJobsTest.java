package app.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the game, played through its own screens in the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void j01_startAsksForSoundThenShowsTheMainMenu() throws Exception
    {
        Phone.waitFor(() -> GameScreen.screenMode == 1 && GameScreen.gamePhase == 2 && GameScreen.menuId == 2, 20000);
        Phone.press(Phone.SELECT);
        Phone.atMainMenu();
        assertTrue(GameScreen.soundOn);
        assertEquals(12, GameScreen.currentMenu[0]);
    }
}
