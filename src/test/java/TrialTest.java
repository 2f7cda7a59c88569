/*
 * Tests the licence gate in front of the game. On a first start the form offers Buy and Trial, a
 * trial runs out after trialDuration updates, the form comes back on resume, and a stored or paid
 * licence goes straight to the game or saves it. Several tests set gameThread to null, which ends
 * the MIDlet's own thread, and then call update themselves so that each tick is counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrialTest {

    private final Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void firstStartStoresNoLicenceAndShowsTheTrialForm() {
        assertSame(phone.midlet.form, phone.shows(phone.midlet.form));
        // On a first start, byte 0 of record 1 in store "bb" holds 0xFF. The ticker is attached
        // after the form shows, so the test waits before checking it.
        assertEquals((byte) 0xFF, ResourceLoader.readBytes("bb", 1)[0]);
        assertTrue(Phone.hasCommand(phone.midlet.form, phone.midlet.buyCommand));
        assertTrue(Phone.hasCommand(phone.midlet.form, phone.midlet.trialCommand));
        Phone.sleep(300);
        assertSame(phone.midlet.ticker, phone.midlet.form.getTicker());
    }

    @Test
    public void buyAsksTheStandInAndLeavesTheGameLocked() {
        String offer = phone.midlet.message.getText();
        phone.midlet.commandAction(phone.midlet.buyCommand, phone.midlet.form);
        // The MIDlet's thread clears buyRequested once it has handled the request, and the test
        // waits up to a second for that.
        for (int i = 0; i < 50 && phone.midlet.buyRequested; i++) {
            Phone.sleep(20);
        }
        assertFalse(phone.midlet.buyRequested);
        // PurchaseManager.getPurchaseState returns 0 here, so an update leaves licenseState at
        // 0xFF, the offer text unchanged and Trial still on the form.
        phone.midlet.update();
        assertSame(phone.midlet.form, phone.shows(phone.midlet.form));
        assertEquals((byte) 0xFF, phone.midlet.licenseState);
        assertEquals(offer, phone.midlet.message.getText());
        assertTrue(Phone.hasCommand(phone.midlet.form, phone.midlet.trialCommand));
    }

    @Test
    public void trialExpiresAfterItsDurationAndExitEndsTheMidlet() {
        phone.trial();
        assertEquals(0, phone.state());
        GameMidlet.gameThread = null;
        // Resetting the counter makes the trial count from this point.
        phone.midlet.tickCounter = 0;
        for (int i = 0; i < GameMidlet.trialDuration; i++) {
            phone.midlet.update();
        }
        // After exactly trialDuration updates the canvas is still current, and the next update
        // replaces it with the form, which has Exit in place of Trial.
        assertSame(phone.flow, phone.display().getCurrent());
        phone.midlet.update();
        assertSame(phone.midlet.form, phone.shows(phone.midlet.form));
        assertFalse(Phone.hasCommand(phone.midlet.form, phone.midlet.trialCommand));
        assertTrue(Phone.hasCommand(phone.midlet.form, phone.midlet.exitCommand));
        assertTrue(phone.midlet.message.getText().startsWith("Bunny Runaway試用版之試用期已過"));
        phone.midlet.commandAction(phone.midlet.exitCommand, phone.midlet.form);
        assertTrue(phone.destroyed());
    }

    /**
     * Counts every frame of GameCanvas.run found in the stacks of all live threads, so that a
     * second game loop would show as a larger count.
     */
    private static int gameLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                loops += stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run") ? 1 : 0;
            }
        }
        return loops;
    }

    @Test
    public void resumingBeforeTheEndShowsTheFormAndTrialRestartsTheSameCanvas() {
        // Right soft key -7 answers the sound prompt and leads to state 1. startApp then shows the
        // form again instead of the game.
        phone.trial().press(-7);
        assertEquals(1, phone.state());
        int loops = gameLoops();
        phone.midlet.startApp();
        assertSame(phone.midlet.form, phone.shows(phone.midlet.form));
        GameFlow first = phone.flow;
        phone.trial();
        // Choosing Trial again reuses the same GameFlow, resets it to state 0, and starts no new
        // loop.
        assertSame(first, phone.flow);
        assertEquals(0, phone.state());
        assertEquals(loops, gameLoops());
    }

    @Test
    public void aStoredLicenceStartsTheGameAtOnce() {
        // With 'c' stored in the licence record, startApp skips the form and shows gameScreen at
        // state 0.
        ResourceLoader.writeBytes("bb", 1, new byte[]{(byte) 'c'});
        phone.midlet.startApp();
        phone.flow = phone.midlet.gameScreen;
        assertSame(phone.flow, phone.shows(phone.flow));
        assertEquals(0, phone.state());
    }

    @Test
    public void aPaidPurchaseSavesTheLicence() {
        GameMidlet.gameThread = null;
        // The purchase state 1 returned here makes a single update store 'c' both in licenseState
        // and in the record, and put Exit on the form.
        phone.midlet.game = new PurchaseManager() {
            public int getPurchaseState() {
                return 1;
            }
        };
        phone.midlet.update();
        assertEquals((byte) 'c', phone.midlet.licenseState);
        assertEquals((byte) 'c', ResourceLoader.readBytes("bb", 1)[0]);
        assertTrue(phone.midlet.message.getText().startsWith("完全版已成功啟動"));
        assertTrue(Phone.hasCommand(phone.midlet.form, phone.midlet.exitCommand));
    }
}
