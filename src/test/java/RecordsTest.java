/*
 * Tests saved progress and the high-score table, both kept in the record store through GameFonts,
 * along with one played level that must appear in the score menu and the wrapping and width of
 * BitmapFont. JUnit builds a new instance for each test, so every test starts its own headless
 * MIDlet through the Phone field, with the record store held in memory, and close ends the
 * MIDlet's thread afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {

    private final Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    /**
     * A fresh GameFonts loads the table from the store, so the names come from what was saved and
     * not from the fields of the instance that wrote them.
     */
    private static String[] scoreNames() {
        GameFonts fonts = new GameFonts();
        fonts.loadHighScores();
        return fonts.highScoreNames;
    }

    @Test
    public void aFirstStartHasNoSavedGameAndNoScores() {
        GameFonts fonts = new GameFonts();
        fonts.load();
        assertEquals("", fonts.loadedName);
        assertEquals(0, fonts.loadedLevel);
        assertEquals(0, scoreNames().length);
    }

    @Test
    public void progressSurvivesAReopenedStoreAndTheLatestSaveWins() {
        // Both saves go through the static saveProgress, and a new GameFonts then loads the
        // result, so only the second save is expected.
        GameFonts.saveProgress("ANN  ", (short) 7);
        GameFonts.saveProgress("BOB  ", (short) 9);
        GameFonts fonts = new GameFonts();
        fonts.load();
        assertEquals("BOB  ", fonts.loadedName);
        assertEquals(9, fonts.loadedLevel);
    }

    @Test
    public void theScoreTableRanksByLevelThenStepsWithOneBestRowEachName() {
        GameFonts fonts = new GameFonts();
        // The ranking puts the higher level first and fewer steps first within a level, so CCC (5,
        // 30) comes before BBB (5, 90). AAA and DDD tie at (3, 40), and AAA, saved first, stays
        // ahead.
        fonts.saveRecord("AAA", (short) 3, (short) 40);
        fonts.saveRecord("BBB", (short) 5, (short) 90);
        fonts.saveRecord("CCC", (short) 5, (short) 30);
        fonts.saveRecord("DDD", (short) 3, (short) 40);
        // AAA's later row (2, 10) is worse than its row (3, 40), so the table keeps one row for
        // AAA and still has four names.
        fonts.saveRecord("AAA", (short) 2, (short) 10);
        assertArrayEquals(new String[]{"CCC", "BBB", "AAA", "DDD"}, scoreNames());
        fonts.saveRecord("DDD", (short) 6, (short) 99);
        assertArrayEquals(new String[]{"DDD", "CCC", "BBB", "AAA"}, scoreNames());
        for (int i = 0; i < 8; i++) {
            // Eight level-4 rows join the four names and make twelve, and the table keeps ten. N0
            // to N6 follow DDD, CCC and BBB at places 3 to 9, and N7 and AAA drop out.
            fonts.saveRecord("N" + i, (short) 4, (short) i);
        }
        String[] names = scoreNames();
        assertEquals(10, names.length);
        assertEquals("N0", names[3]);
        assertEquals("N6", names[9]);
        assertEquals(6, fonts.highScoreLevels[0]);
        assertEquals(99, fonts.highScoreSteps[0]);
    }

    @Test
    public void aClearedLevelShowsInTheHighScoreTable() {
        phone.trial().toTitle();
        phone.press(-5, -6, -2, -2, -5, -7);
        // Right and then down clear the first board, which is why the expected score row is level
        // 1 with 2 steps.
        phone.move(-4);
        phone.move(-2);
        // These frames let the stage-clear animation run before the keys move on through the
        // menus.
        phone.tick(30);
        phone.press(-7, -2, -2, -2, -5);
        phone.press(-2, -2, -2, -5);
        assertEquals(7, phone.state());
        assertArrayEquals(new String[]{"CAAAA"}, phone.items());
        MenuScreen menu = (MenuScreen) phone.flow.screens[7];
        assertEquals(1, menu.levels[0]);
        assertEquals(2, menu.steps[0]);
    }

    @Test
    public void wrapBreaksAfterASpaceCutsALongWordAndKeepsNewlines() {
        BitmapFont font = new BitmapFont((short) 63, new byte[]{6, 6, 6, 6}, (byte) 10, " abc".toCharArray());
        // Each of the four glyphs is 6 pixels wide. "ab " is 18 and fits in 20, while "cab" would
        // overflow the line, so the break falls after the space.
        assertArrayEquals(new String[]{"ab ", "cab"}, font.wrap("ab cab".toCharArray(), 20));
        assertArrayEquals(new String[]{"abca", "bc"}, font.wrap("abcabc".toCharArray(), 24));
        assertArrayEquals(new String[]{"a ", "b"}, font.wrap("a\nb".toCharArray(), 60));
        // A width of 4 is smaller than one glyph, yet each line still takes one character, so
        // wrapping always moves forward.
        assertArrayEquals(new String[]{"a", "b"}, font.wrap("ab".toCharArray(), 4));
        assertEquals(18, font.stringWidth("a?bc"));
        font.setLetterSpacing(1);
        assertEquals(16, font.stringWidth("abc"));
    }
}
