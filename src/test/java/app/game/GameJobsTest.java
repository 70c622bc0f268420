/*
 * Plays the game end to end on one phone that is started once, with the tests run in name order so
 * that each one begins on the screen the previous one left. For example, j02 expects the main menu
 * that j01 reached. The tests share the static state of GameScreen and GameMIDlet, the "s" record
 * that holds the saved game, and the ranking server kept in rankingServer. Running a test alone or
 * out of order therefore starts it from the wrong screen.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.caveman.GameMIDlet;

/** The jobs of the game, played through its own screens in the phone, one after the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * Kept between tests so that j11 can stop the server that j10 started; the test casts it to
     * the JDK's HttpServer.
     */
    private static Object rankingServer;

    /**
     * Runs once for the whole class, so every test drives the same running game.
     */
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void j01_startAsksForSoundThenShowsTheMainMenu() throws Exception
    {
        // Mode 1, phase 2 with menu 2 is the sound question asked at start; SELECT answers yes,
        // which leaves the cursor on item 12 and song 0 playing.
        Phone.waitFor(() -> GameScreen.screenMode == 1 && GameScreen.gamePhase == 2 && GameScreen.menuId == 2, 20000);
        Phone.press(Phone.SELECT);
        Phone.atMainMenu();
        assertTrue(GameScreen.soundOn);
        assertEquals(12, GameScreen.currentMenu[0]);
        assertEquals(0, GameScreen.currentSong);
    }

    @Test
    public void j02_menusMoveChooseAndGoBackAndSoundTurnsOff() throws Exception
    {
        // Item 9 reopens the sound question. DOWN then LEFT_SOFT turns sound off and soundTimer is
        // 0 after 200 ms. RIGHT_SOFT leaves the setting as it was, and SELECT turns it back on.
        Phone.choose(9);
        assertEquals(2, GameScreen.menuId);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.atMainMenu();
        assertFalse(GameScreen.soundOn);
        Thread.sleep(200);
        assertEquals(0, GameScreen.soundTimer);
        Phone.choose(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.atMainMenu();
        assertFalse(GameScreen.soundOn);
        Phone.choose(9);
        Phone.press(Phone.SELECT);
        Phone.atMainMenu();
        assertTrue(GameScreen.soundOn);
    }

    @Test
    public void j03_helpAndAboutOpenAsTextsThatScrollAndClose() throws Exception
    {
        Phone.choose(6);
        Phone.press(Phone.SELECT);
        // The help text must scroll: DOWN is pressed but not released until the offset has moved,
        // so holding the key is what scrolls.
        Phone.waitFor(() -> Phone.screen.overlay != null, 2000);
        assertEquals(GameScreen.menuLabels[18], Phone.screen.overlay.text);
        assertTrue(Phone.screen.overlay.scrolling);
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> Phone.screen.overlay.scrollOffset > 0, 2000);
        Phone.screen.keyReleased(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.screen.overlay == null, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        // The name is set directly so that the about text built for item 7 can be checked to
        // contain it.
        GameMIDlet.playerName = "ROCKY";
        Phone.choose(7);
        Phone.waitFor(() -> Phone.screen.overlay != null, 2000);
        assertTrue(Phone.screen.overlay.text.contains("ROCKY"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.screen.overlay == null, 2000);
    }

    @Test
    public void j04_newGameShowsTheBubbleThenStartsTheStage() throws Exception
    {
        Phone.choose(12);
        // Item 12 shows the bubble with text 27. SELECT goes to phase 8, and a second SELECT
        // starts play in phase 4 with 3 lives and song 1.
        Phone.waitFor(() -> GameScreen.screenMode == 4 && GameScreen.gamePhase == 1, 10000);
        assertEquals(27, Phone.screen.textIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameScreen.screenMode == 2 && GameScreen.gamePhase == 8, 10000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameScreen.gamePhase == 4, 2000);
        assertEquals(3, GameScreen.lives);
        Phone.waitFor(() -> GameScreen.currentSong == 1, 2000);
    }

    @Test
    public void j05_aCavemanFallingOutCostsALifeAndTheGameIsSaved() throws Exception
    {
        Phone.waitFor(() -> Phone.screen.heroes[0].alive, 5000);
        // With no key pressed, the flung caveman is lost: lives go from 3 to 2 and the "s" record
        // appears.
        Phone.waitFor(() -> GameScreen.lives == 2, 10000);
        Phone.waitFor(() -> GameMIDlet.openRecord("s") != null, 2000);
        Phone.waitFor(() -> !Phone.screen.heroes[0].alive, 5000);
        Phone.fire();
    }

    @Test
    public void j06_cheatSkipsToTheExitAndTheResultsLeadToTheNextStage() throws Exception
    {
        Phone.waitFor(() -> !Phone.screen.heroes[0].alive, 10000);
        // Typing 1978 during play turns the cheat on. After that each '1' is pressed until slot 2
        // reads -1, at most 40 times, and the assert fails if that never happens.
        Phone.press('1', '9', '7', '8');
        assertTrue(GameScreen.cheatOn);
        for (int i = 0; i < 40 && GameScreen.playerSlots[2] != -1; i++)
        {
            Phone.press('1');
        }
        assertEquals(-1, GameScreen.playerSlots[2]);
        Phone.fire();
        // The hero is placed 0x500 past the point held in slots 0 and 1; the results screen, mode
        // 6, must follow.
        Phone.putHeroAt(GameScreen.playerSlots[0] + 0x500, GameScreen.playerSlots[1] + 0x500);
        Phone.waitFor(() -> GameScreen.screenMode == 6 && GameScreen.gamePhase >= 1, 15000);
        Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        Phone.waitFor(() -> GameScreen.stageNumber == 1 && GameScreen.screenMode == 2 && GameScreen.gamePhase == 8, 15000);
        // The first int of the save is the stage reached, 1 after clearing the first stage.
        assertEquals(1, GameMIDlet.openRecord("s").readInt());
    }

    @Test
    public void j07_pauseMenuAndHidingThePhonePauseAndContinue() throws Exception
    {
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameScreen.gamePhase == 4, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameScreen.screenMode == 1 && GameScreen.gamePhase == 6 && GameScreen.menuId == 6, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameScreen.screenMode == 2 && GameScreen.gamePhase == 4, 2000);
        // Hiding the phone in play must give the same result as the pause menu, menu 6 in mode 1.
        // Three DOWNs and SELECT then leave to the main menu.
        Phone.screen.hideNotify();
        assertEquals(6, GameScreen.menuId);
        assertEquals(1, GameScreen.screenMode);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.atMainMenu();
    }

    @Test
    public void j08_continueResumesTheSavedGame() throws Exception
    {
        // After a save the main menu cursor rests on item 13, continue.
        assertEquals(13, GameScreen.currentMenu[0]);
        Phone.choose(13);
        Phone.waitFor(() -> GameScreen.screenMode == 2 && GameScreen.gamePhase == 8, 15000);
        assertEquals(1, GameScreen.stageNumber);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameScreen.gamePhase == 4, 2000);
        Phone.screen.boss[5] = -400; // the boss has walked off the screen and waits to come back
        Phone.screen.boss[2] = 5;
        // Returning to 1 within two seconds shows that the boss moves again after the values set
        // above.
        Phone.waitFor(() -> Phone.screen.boss[2] == 1, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameScreen.menuId == 6, 2000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.atMainMenu();
    }

    @Test
    public void j09_eachLevelsBossHeartChangesTheLevelAndTheLastOneEndsTheRound() throws Exception
    {
        Phone.choose(13);
        Phone.waitFor(() -> GameScreen.screenMode == 2, 10000);
        GameScreen.lives = 9; // enough cavemen for the run: each stage start flings one that nobody catches
        for (int level = 0; level < 4; level++)
        {
            // Within each level, '3' is pressed in play until slot 2 reads -2, at most 50 times,
            // and the stage must then equal the level's target.
            for (int i = 0; i < 50 && GameScreen.playerSlots[2] != -2; i++)
            {
                Phone.goOnUntil(() -> GameScreen.screenMode == 2 && GameScreen.gamePhase == 4, 40000);
                Phone.press('3');
            }
            assertEquals(GameScreen.levelTargets[level], GameScreen.stageNumber);
            Phone.fire();
            // The hero is dropped 0x300 past slots 0 and 1; phase 12 must follow, and before the
            // last level the game moves on to the next level.
            Phone.putHeroAt(GameScreen.playerSlots[0] + 0x300, GameScreen.playerSlots[1] + 0x300);
            Phone.waitFor(() -> GameScreen.gamePhase == 12, 2000);
            if (level < 3)
            {
                final int next = level + 1;
                Phone.goOnUntil(() -> GameScreen.level == next && GameScreen.screenMode == 2, 40000);
            }
        }
        // After the fourth level, screen 8 shows text 56, and play comes back at level 0 on stage
        // 25, the second round.
        Phone.goOnUntil(() -> GameScreen.screenMode == 8 && GameScreen.gamePhase == 2, 40000);
        assertEquals(56, Phone.screen.textIndex);
        Phone.goOnUntil(() -> GameScreen.level == 0 && GameScreen.stageNumber == 25 && GameScreen.screenMode == 2 && GameScreen.gamePhase == 4, 40000);
        Phone.press('3');
        // A single '3' at stage 25 is expected to reach stage 25 plus level 0's target.
        Phone.goOnUntil(() -> GameScreen.stageNumber == 25 + GameScreen.levelTargets[0] && GameScreen.screenMode == 2 && GameScreen.gamePhase == 4, 40000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameScreen.menuId == 6, 2000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.choose(13); // the save of the second round resumes at its stage and level
        Phone.goOnUntil(() -> GameScreen.screenMode == 2 && GameScreen.gamePhase == 4, 15000);
        assertEquals(25 + GameScreen.levelTargets[0], GameScreen.stageNumber);
        assertEquals(0, GameScreen.level);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameScreen.menuId == 6, 2000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.atMainMenu();
    }

    @Test
    public void j10_rankingRegistersTheNicknameAndShowsThePlayersRow() throws Exception
    {
        rankingServer = Class.forName("RankingServer").getMethod("start", int.class).invoke(null, 0);
        // The port actually in use is read from the server's address and goes into serverUrl.
        int port = ((com.sun.net.httpserver.HttpServer) rankingServer).getAddress().getPort();
        GameMIDlet.serverUrl = "http://localhost:" + port + "/ranking";
        // An empty nickname makes the ranking ask for registration (strings[2]). LEFT_SOFT opens
        // text entry, overlay mode 3.
        GameMIDlet.nickname = "";
        Phone.choose(4);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.screen.overlay != null && Phone.screen.overlay.text.equals(GameScreen.strings[2]), 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.screen.overlay != null && Phone.screen.overlay.mode == 3, 5000);
        // Three quick taps of '2' cycle to that key's third letter. The sleep is longer than
        // KeyInput's 1000 ms TAP_MS, so the next '2' appends a new letter. The '9' adds one more
        // letter, which CLEAR must remove to leave "CAVE".
        Phone.press('2', '2', '2');
        Thread.sleep(1100);
        Phone.press('2', '8', '8', '8', '3', '3', '9', Phone.CLEAR);
        assertEquals("CAVE", GameScreen.keyInput.typedText.toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenMode == 7 && GameScreen.gamePhase == 1 && Phone.screen.overlay != null, 5000);
        assertEquals("CAVE", GameMIDlet.nickname);
        // playerRank counts from 1, so the player's row is at index playerRank - 1.
        assertEquals("CAVE", GameScreen.rankingEntries[GameScreen.playerRank - 1].name);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenMode == 1 && GameScreen.menuId == 5, 5000);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void j11_aStoppedServerShowsTheConnectionErrorAndGoesBackToTheMenu() throws Exception
    {
        ((com.sun.net.httpserver.HttpServer) rankingServer).stop(0);
        Phone.choose(4);
        Phone.press(Phone.SELECT);
        // indexOf must be above 0, so strings[7] has to follow other text in the error, not open
        // it.
        Phone.waitFor(() -> Phone.screen.overlay != null && Phone.screen.overlay.text.indexOf(GameScreen.strings[7]) > 0, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.atMainMenu();
    }

    @Test
    public void j12_aNonLoopingAnimationEndsAndTextWrapsToItsWidth() throws Exception
    {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(128, 128).getGraphics();
        Animation gem = new Animation(Resources.getInstance().loadBytes("ad.ajo"));
        // With maxTime -1, animation 0 still shows frame 0 at 250 ms but has ended by 300 ms, so
        // its steps total more than 250 and at most 300 ms. Looping, 300 wraps around into frame
        // 0.
        assertEquals(0, gem.draw(g, 0, 250, 10, 10, (byte) 0, false));
        assertEquals(-1, gem.draw(g, 0, 300, 10, 10, (byte) 0, false));
        assertEquals(0, gem.draw(g, 0, 300, 10, 10, (byte) 0, true));
        Font font = GameScreen.fontBig;
        // The newline from '^' forces a break after "stones". "Hit the stones" is wider than 50,
        // so wrapText breaks at the last space that fits and skips it.
        char[] text = "Hit the stones^in order".replace('^', '\n').toCharArray();
        short[][] lines = font.wrapText(text, 50);
        assertEquals("Hit the", new String(text, lines[0][0], lines[0][1] - lines[0][0]));
        assertEquals("stones", new String(text, lines[1][0], lines[1][1] - lines[1][0]));
        assertEquals("in order", new String(text, lines[2][0], lines[2][1] - lines[2][0]));
    }

    @Test
    public void j14_exitEndsTheMidlet() throws Exception
    {
        Phone.choose(8);
        // Item 8 must end the loop: active and running both become false.
        Phone.waitFor(() -> !GameMIDlet.active && !GameScreen.running, 2000);
    }
}
