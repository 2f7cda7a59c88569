/*
 * Walks the menus from the start-up prompts to the title, through each title row and through the
 * pause menu, checking the state number after each key. select(row) moves down row times and then
 * confirms. playLevelOneMove starts level 0, makes one move and opens the pause menu (state 6);
 * several tests build on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FlowTest {

    private final Phone phone = new Phone().trial();

    @After
    public void close() {
        phone.close();
    }

    private void select(int row) {
        for (int i = 0; i < row; i++) {
            phone.press(-2);
        }
        phone.press(-5);
    }

    private int loadProgress() {
        // Reads MenuScreen's loadProgress field by name from the loading screen, screens[14].
        return (Integer) Phone.read(phone.flow.screens[14], MenuScreen.class, "loadProgress");
    }

    @Test
    public void soundPromptSplashLoadingAndPressKeyLeadToTheTitle() {
        // Zeroing spriteWidths[13] first shows that loading fills MapData. The value stays 0 up to
        // the last frame of state 14 and reads 160 once state 2 begins.
        MapData.spriteWidths[13] = 0;
        phone.tick(30);
        phone.press('5');
        assertEquals(0, phone.state());
        phone.press(-6);
        assertTrue(DisplayHelper.isSoundEnabled());
        phone.tick(19);
        assertEquals(1, phone.state());
        phone.tick(1);
        assertEquals(14, phone.state());
        // Ticks until progress reaches 72, or for at most 30 frames, then nine more, so state 14
        // is checked one frame before it ends.
        for (int i = 0; i < 30 && loadProgress() < 72; i++) {
            phone.tick(1);
        }
        phone.tick(9);
        assertEquals(14, phone.state());
        assertEquals(0, MapData.spriteWidths[13]);
        phone.tick(1);
        assertEquals(2, phone.state());
        assertEquals(160, MapData.spriteWidths[13]);
        phone.press('7');
        assertEquals(3, phone.state());
        assertArrayEquals(new String[]{"NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT"},
                phone.items());
    }

    @Test
    public void newGameConfirmsTheEraseThenTakesTheNameIntoPlay() {
        phone.toTitle();
        // This path asks first, in state 12, then moves to name entry, state 10. The keys that
        // follow edit the name to "B AAA" and lead on to state 13.
        phone.press(-2, -2, -1, -1, -1, -5);
        assertEquals(12, phone.state());
        phone.press(-6);
        assertEquals(10, phone.state());
        phone.press(-2, -4, -1, -5);
        assertEquals(13, phone.state());
        phone.press(-7);
        assertEquals(11, phone.state());
        assertEquals(0, phone.flow.getMode());
        assertEquals("B AAA", GameScreen.playerName);
        assertEquals(0, GameScreen.level);
        assertEquals(1, GameScreen.sprites.length);
    }

    @Test
    public void continueLoadsTheSavedGame() {
        phone.toTitle();
        // The save record is written directly before CONTINUE, row 1, is chosen, so the loaded
        // level and name come from it.
        GameFonts.saveProgress("ZED  ", (short) 3);
        select(1);
        assertEquals(11, phone.state());
        assertEquals(3, GameScreen.level);
        assertEquals("ZED  ", GameScreen.playerName);
    }

    @Test
    public void highScoreSettingsInstructionsAndAboutOpenAndGoBack() {
        phone.toTitle();
        // Rows 2 to 5 open states 7, 4, 8 and 9 in turn, and the same back key returns each one to
        // the title.
        int[] states = {7, 4, 8, 9};
        for (int i = 0; i < states.length; i++) {
            select(2 + i);
            assertEquals(states[i], phone.state());
            phone.press(-7);
            assertEquals(3, phone.state());
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        phone.toTitle();
        select(5);
        assertEquals("V.1.0.0 ", phone.items()[2]);
    }

    @Test
    public void exitOnTheTitleEndsTheMidlet() {
        phone.toTitle().press(-7);
        assertTrue(phone.destroyed());
    }

    private void playLevelOneMove() {
        // Starts level 0 and makes one move. It settles until the first sprite stands at column 9
        // and then opens the pause menu.
        phone.toTitle().press(-5, -6, -5, -7, -4);
        phone.settle(60);
        assertEquals(9, GameScreen.sprites[0].tileX);
        phone.press(-7);
        assertEquals(6, phone.state());
    }

    @Test
    public void resumeGamePicksTheBoardUpWhereItWas() {
        playLevelOneMove();
        // Row 0 of the pause menu returns to the board unchanged. One more key and 30 frames then
        // reach level 1.
        phone.press(-5);
        assertEquals(11, phone.state());
        assertEquals(9, GameScreen.sprites[0].tileX);
        phone.press(-2);
        phone.settle(60);
        phone.tick(30);
        assertEquals(1, GameScreen.level);
    }

    @Test
    public void restartGameStartsTheLevelAgain() {
        playLevelOneMove();
        // Row 1 replays level 0 from the start, with the sprite back at column 1 and steps at 0.
        select(1);
        assertEquals(11, phone.state());
        assertEquals(1, GameScreen.sprites[0].tileX);
        assertEquals(0, Phone.read(phone.flow.screens[11], GameScreen.class, "steps"));
    }

    @Test
    public void pauseSettingsGoBackToThePauseMenu() {
        playLevelOneMove();
        select(2);
        assertEquals(5, phone.state());
        phone.press(-7);
        assertEquals(6, phone.state());
    }

    @Test
    public void backToTitleOffersResumeGame() {
        playLevelOneMove();
        select(3);
        assertEquals(3, phone.state());
        assertEquals("RESUME GAME", phone.items()[0]);
        phone.press(-5);
        assertEquals(11, phone.state());
        assertEquals(9, GameScreen.sprites[0].tileX);
    }

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenu() {
        phone.toTitle().press(-5, -6, -5, -7);
        // Calling hideNotify during play opens the pause menu and also turns sound off.
        phone.flow.hideNotify();
        assertEquals(6, phone.state());
        assertFalse(DisplayHelper.isSoundEnabled());
    }
}
