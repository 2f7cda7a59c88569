import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
    private final Image image;
    private final Graphics screen;

    Phone() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                "src/main/midlet/MANIFEST.MF", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        image = Image.createImage(176, 220);
        screen = image.getGraphics();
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
        for (int i = 0; i < 250 && !(display().getCurrent() instanceof GameFlow
                && display().getCurrent().isShown()); i++) {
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

    /**
     * The colour of a pixel of the last frame.
     */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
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

    /**
     * From the title, CONTINUE into a saved game at the level.
     */
    Phone play(int level) {
        GameFonts.saveProgress("TEST ", (short) level);
        press(-2, -5);
        return this;
    }

    /**
     * A direction key, then frames until the pieces come to rest.
     */
    void move(int key) {
        press(key);
        settle(100);
    }

    /**
     * Up to the given number of frames, until the board waits for a key again.
     */
    void settle(int frames) {
        for (int i = 0; i < frames && GameScreen.mode == 0; i++) {
            tick(1);
        }
    }

    /**
     * The lines or entries of the menu screen.
     */
    String[] items() {
        return (String[]) read(flow.screens[3], MenuScreen.class, "items");
    }

    static boolean hasCommand(Displayable screen, Command command) {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            return ((Vector) commands.invoke(screen)).contains(command);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object read(Object owner, Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the MIDlet's thread. The canvas's loop stays held.
     */
    void close() {
        GameMidlet.gameThread = null;
    }

    /**
     * Waits up to five seconds for the MIDlet to be destroyed.
     */
    boolean destroyed() {
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            sleep(20);
        }
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Waits up to five seconds for the display to show the screen, which it does on its own thread.
     */
    Displayable shows(Displayable screen) {
        for (int i = 0; i < 250 && display().getCurrent() != screen; i++) {
            sleep(20);
        }
        return display().getCurrent();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
