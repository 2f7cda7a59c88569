/*
 * Drives the game through a Phone that starts in trial mode and is brought to the title, then
 * plays levels with key presses and frame ticks and reads the board from GameScreen's static
 * fields. JUnit makes a new instance for each test, so each test gets its own Phone from the field
 * and closes it afterwards. Pieces are looked up by kind rather than by slot. The step count is
 * read by name from the play screen, screens[11]. The map checks rely on cells being indexed row *
 * 11 + col on a board of 13 rows and 11 columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BoardTest {

    private final Phone phone = new Phone().trial().toTitle();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Scans GameScreen.sprites in order and returns the first sprite of the given kind. If no
     * sprite has that kind, the test fails.
     */
    private static Player piece(int kind) {
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i].kind == kind) {
                return GameScreen.sprites[i];
            }
        }
        throw new AssertionError("no piece of kind " + kind);
    }

    private static void assertAt(int col, int row, Player piece) {
        assertEquals(col, piece.tileX);
        assertEquals(row, piece.tileY);
    }

    private int steps() {
        // Reads the steps field of the screen for state 11 through Phone.read and unboxes it, so
        // that field must hold an int.
        return (Integer) Phone.read(phone.flow.screens[11], GameScreen.class, "steps");
    }

    /**
     * Frames until game over, or at most the given number.
     */
    private void untilGameOver(int frames) {
        // Ticks one frame at a time so the loop stops on the first frame where mode is 2. If mode
        // never reaches 2 within the limit, the assert after the loop fails.
        for (int i = 0; i < frames && GameScreen.mode != 2; i++) {
            phone.tick(1);
        }
        assertEquals(2, GameScreen.mode);
    }

    @Test
    public void masksAndCellsDecodeFromTheirRuns() {
        // These are level 0's first wall, deadly and cell layers.
        byte[] walls = MapData.tileMasks[GameScreen.wallMaskLayers[0]];
        byte[] cells = MapData.cellIndices[GameScreen.cellLayers[0]];
        byte[] types = MapData.cellTypes[GameScreen.cellLayers[0]];
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 11; col++) {
                // The walls must be set exactly on the border cells, and no cell may be deadly.
                boolean border = row == 0 || row == 12 || col == 0 || col == 10;
                assertEquals(border ? 1 : 0, walls[row * 11 + col]);
                assertEquals(0, MapData.tileMasks[GameScreen.deadlyMaskLayers[0]][row * 11 + col]);
            }
        }
        // Index 12 is row 1, column 1, and 11 * 11 + 5 is row 11, column 5. The value -1 at row 2,
        // column 2 is a cell with no entry.
        assertEquals(1, types[cells[11 + 1]]);
        assertEquals(3, types[cells[11 * 11 + 1]]);
        assertEquals(4, types[cells[11 * 11 + 5]]);
        assertEquals(5, types[cells[11 * 11 + 9]]);
        assertEquals(-1, cells[2 * 11 + 2]);
    }

    @Test
    public void wallsStopThePiecesAndABlockedKeyTakesNoStep() {
        // On level 0 the first two keys leave the kind 2 piece at 1,1 with 0 steps. The third key
        // carries it to column 9 in one counted step.
        phone.play(0);
        phone.move(-1);
        phone.move(-3);
        assertAt(1, 1, piece(2));
        assertEquals(0, steps());
        phone.move(-4);
        assertAt(9, 1, piece(2));
        assertEquals(1, steps());
        assertEquals(1, GameScreen.mode);
    }

    @Test
    public void anEnemyReachingTheHeroIsGameOverAndYesRestartsTheLevel() {
        phone.play(1);
        phone.move(-3);
        untilGameOver(60);
        // After game over this key brings mode back to 1 on level 1, with both pieces back on
        // their starting cells.
        phone.press(-6);
        assertEquals(1, GameScreen.mode);
        assertEquals(1, GameScreen.level);
        assertAt(1, 1, piece(2));
        assertAt(2, 1, piece(1));
    }

    @Test
    public void noAfterGameOverGoesToTheTitle() {
        phone.play(0);
        phone.move(-2);
        untilGameOver(60);
        phone.press(-7);
        assertEquals(3, phone.state());
        assertTrue(MenuScreen.newGameOnly);
    }

    @Test
    public void theHeroOnTheCarrotClearsTheStageAndTheNextLevelFollows() {
        phone.play(0);
        phone.move(-4);
        phone.move(-2);
        assertEquals(3, GameScreen.mode);
        // After 30 frames the cleared stage has given way to level 1, back in mode 1, with the
        // kind 2 piece at 1,1.
        phone.tick(30);
        assertEquals(1, GameScreen.level);
        assertEquals(1, GameScreen.mode);
        assertAt(1, 1, piece(2));
    }

    @Test
    public void theHeroStepsOverAnEnemyInAPoolButNotAnEmptyPool() {
        phone.play(1);
        phone.move(-4);
        // The kind 1 piece is held at column 3 and marked stopped, while the kind 2 piece goes on
        // past it to column 8.
        assertAt(3, 1, piece(1));
        assertTrue(piece(1).stopped);
        assertEquals(3, GameScreen.mode);
        assertAt(8, 1, piece(2));
    }

    @Test
    public void theHeroAloneInAPoolIsGameOver() {
        phone.play(0);
        phone.move(-2);
        assertAt(1, 11, piece(2));
        untilGameOver(60);
    }

    @Test
    public void theHeroFallsInAHoleAndAnEnemyStopsInOne() {
        // Two levels are played in one test. After game over on play(5), the other key leaves that
        // game, and play(2) starts a fresh one.
        phone.play(5);
        phone.move(-2);
        assertAt(1, 5, piece(2));
        untilGameOver(60);
        phone.press(-7);
        phone.play(2);
        phone.move(-4);
        assertAt(5, 3, piece(0));
        assertTrue(piece(0).stopped);
        assertEquals(3, GameScreen.mode);
    }

    @Test
    public void aSwirlSendsTheHeroOnFromItsPair() {
        phone.play(3);
        phone.move(-4);
        assertEquals(5, piece(2).tileY);
        assertEquals(3, GameScreen.mode);
    }

    @Test
    public void arrowsSendTheHeroOnInTheirDirection() {
        phone.play(4);
        phone.move(-4);
        assertAt(2, 8, piece(2));
        assertEquals(3, GameScreen.mode);
    }

    @Test
    public void wanderersMoveByThemselvesAndBlockTheOtherPieces() {
        phone.play(5);
        // Slots 2 and 3 are read directly. After 40 frames the first has moved only within its
        // column and the second only within its row.
        Player upDown = GameScreen.sprites[2];
        Player sideways = GameScreen.sprites[3];
        assertAt(2, 9, upDown);
        assertAt(7, 9, sideways);
        phone.tick(40);
        assertEquals(2, upDown.tileX);
        assertNotEquals(9, upDown.tileY);
        assertEquals(9, sideways.tileY);
        assertNotEquals(7, sideways.tileX);
        assertEquals(1, GameScreen.mode);
        // The cell above the column mover must not be walkable for the kind 2 piece, so the moving
        // pieces block each other.
        assertFalse(piece(2).isWalkable((byte) 1, upDown.tileX, upDown.tileY - 1));
    }

    @Test
    public void thePiecesAreDrawnOnTheBoardOfLevel31() {
        // Level 31 is play(30), because levels count from 0.
        phone.play(30);
        phone.tick(1);
        assertEquals(0xFF606060, phone.pixel(24, 24));
    }

    @Test
    public void everyLevelCanBeWonAndTheLastEndsTheGame() {
        // Solutions repeat every six levels, so level 49 uses row 49 % 6 = 1, a single key.
        int[][] solutions = {{-4, -2}, {-4}, {-4}, {-4}, {-4}, {-4, -2}};
        phone.play(0);
        for (int level = 0; level < 50; level++) {
            assertEquals(level, GameScreen.level);
            int[] keys = solutions[level % solutions.length];
            for (int i = 0; i < keys.length; i++) {
                phone.move(keys[i]);
            }
            assertEquals("level " + level, 3, GameScreen.mode);
            // There is no 30-frame wait after level 49. Twenty frames on, the state is still 11,
            // and up to ten presses must lead to the title, state 3.
            if (level < 49) {
                phone.tick(30);
            }
        }
        phone.tick(20);
        assertEquals(11, phone.state());
        for (int i = 0; i < 10 && phone.state() == 11; i++) {
            phone.press(-2);
        }
        assertEquals(3, phone.state());
        // A fresh GameFonts reads back the records the run saved: progress at level 49, and a best
        // score row at level 50.
        GameFonts fonts = new GameFonts();
        fonts.load();
        assertEquals(49, fonts.loadedLevel);
        fonts.loadHighScores();
        assertEquals("TEST ", fonts.highScoreNames[0]);
        assertEquals(50, fonts.highScoreLevels[0]);
    }

    @Test
    public void instructionsShowEightDemoPagesWithInfoAndBackRestoresTheMode() {
        // After these presses the flow mode is 1. The next row picked opens state 8 with mode 4.
        phone.press(-5, -6, -5, -7, -7);
        phone.press(-2, -2, -2, -5);
        assertEquals(1, phone.flow.getMode());
        phone.press(-2, -2, -2, -2, -2, -5);
        assertEquals(8, phone.state());
        assertEquals(4, phone.flow.getMode());
        // These are the sprite counts for help pages 0 to 7. Each page runs 60 frames before the
        // next is turned.
        int[] pieces = {1, 1, 3, 2, 3, 1, 1, 1};
        for (int page = 0; page < 8; page++) {
            assertEquals(page, GameScreen.helpPage);
            assertEquals(pieces[page], GameScreen.sprites.length);
            phone.tick(60);
            phone.press(-4);
        }
        // helpView goes to 1 and back to 0. The next press leaves for the title, and the mode is 1
        // again.
        phone.press(-6);
        assertEquals(1, ((GameScreen) phone.flow.screens[8]).helpView);
        phone.press(-7);
        assertEquals(0, ((GameScreen) phone.flow.screens[8]).helpView);
        phone.press(-7);
        assertEquals(3, phone.state());
        assertEquals(1, phone.flow.getMode());
    }
}
