import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the host starts it, and uses it as a
 * player would: commands on the form, keys on the canvas. The canvas's own loop is held, and
 * each tick paints one frame, so that a test counts its frames.
 */
final class Phone {

    final GameMidlet midlet;
    GameFlow flow;
    private final Graphics screen;

    Phone() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                Phone.class.getResource("/test.jad").getPath(), "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        screen = Image.createImage(176, 220).getGraphics();
    }

    Display display() {
        return Display.getDisplay(midlet);
    }

    /**
     * Chooses Trial on the form, as the MIDlet's thread takes it, and holds the canvas's loop once
     * the canvas is shown.
     */
    Phone trial() {
        midlet.commandAction(midlet.trialCommand, midlet.form);
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof GameFlow && display().getCurrent().isShown()); i++) {
            sleep(20);
        }
        flow = (GameFlow) display().getCurrent();
        sleep(200);
        flow.paused = true;
        return this;
    }

    void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            flow.paused = true;
            flow.paint(screen);
        }
    }

    /**
     * Each key is followed by one frame.
     */
    void press(int... keys) {
        for (int key : keys) {
            flow.keyPressed(key);
            tick(1);
        }
    }

    int state() {
        return flow.getCurrentScreen();
    }

    /**
     * From the sound prompt, answered No, through the splash and the loading to the title menu.
     */
    Phone toTitle() {
        press(-7);
        for (int i = 0; i < 200 && state() != 2; i++) {
            tick(1);
        }
        press(-5);
        return this;
    }

    void close() {
        if (flow != null) {
            flow.requestQuit();
        }
        GameMidlet.gameThread = null;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
