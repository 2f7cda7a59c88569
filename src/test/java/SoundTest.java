/*
 * Tests DisplayHelper's sound state and the settings menu. Each test gets a Phone that has already
 * chosen Trial, so the canvas is shown with its loop held, and close ends the MIDlet's thread
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SoundTest {

    private final Phone phone = new Phone().trial();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void aSoundStartsOnlyWhileSoundIsOnAndStartingOneStopsTheLast() {
        phone.toTitle();
        // toTitle answered the sound prompt with No, so sound starts off and play leaves playing
        // at -1.
        assertFalse(DisplayHelper.isSoundEnabled());
        DisplayHelper.play(3, false);
        assertEquals(-1, DisplayHelper.playing);
        DisplayHelper.setSoundEnabled(true);
        DisplayHelper.play(3, false);
        assertEquals(3, DisplayHelper.playing);
        // Starting sound 2 replaces sound 3 as the one playing, and switching sound off resets
        // playing to -1.
        DisplayHelper.play(2, true);
        assertEquals(2, DisplayHelper.playing);
        DisplayHelper.setSoundEnabled(false);
        assertEquals(-1, DisplayHelper.playing);
    }

    @Test
    public void theSettingsChoiceTakesEffectOnLeaving() {
        phone.toTitle();
        phone.press(-2, -2, -2, -5);
        assertEquals(4, phone.state());
        // The toggles in the menu already read ON, yet DisplayHelper keeps both switches off and
        // plays nothing until the menu is left.
        phone.press(-5, -2, -5);
        assertEquals("SOUND ON", phone.items()[0]);
        assertEquals("VIBRATION ON", phone.items()[1]);
        assertFalse(DisplayHelper.isSoundEnabled());
        assertFalse(DisplayHelper.isVibrationEnabled());
        assertEquals(-1, DisplayHelper.playing);
        phone.press(-7);
        // Leaving to state 3 applies both switches and starts sound 0.
        assertEquals(3, phone.state());
        assertTrue(DisplayHelper.isSoundEnabled());
        assertTrue(DisplayHelper.isVibrationEnabled());
        assertEquals(0, DisplayHelper.playing);
    }
}
