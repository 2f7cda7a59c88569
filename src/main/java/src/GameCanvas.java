/*
 * Runs a fixed-rate game loop on its own thread for a full-screen MIDP canvas and hands each frame
 * to whichever Screen is current. run() requests a repaint and waits for it with
 * serviceRepaints(), so every tick happens inside paint(), which updates the current screen and
 * then renders it into a 176x208 area centred on the display. Key presses, ticks, painting, pause
 * and resume all lock the canvas, so they never interleave. hideNotify and showNotify set flags
 * that the loop reads, and the loop ends the MIDlet once quit is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {

    /**
     * screens and currentScreen are read without checks, so both must be valid before the first
     * paint or key press.
     */
    protected byte currentScreen;
    protected Screen[] screens;

    private Graphics2 renderer;

    private static Random random;

    private int frameDelay = 100; // ms
    private MIDlet midlet;

    protected volatile boolean quit;
    protected volatile boolean paused;
    /**
     * Set by showNotify after a pause and consumed by the loop thread, which resumes the screen
     * there rather than inside the callback.
     */
    protected boolean resumeRequested;

    private boolean fullScreen = true;

    /**
     * Extra ticks per paint; the loop stretches its frame budget by the same factor, so a value of
     * 1 ticks twice per paint and aims for 200 ms.
     */
    private int catchUpFrames;

    protected final static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Offsets that centre the 176x208 play area on the real screen; both are zero when full-screen
     * mode is off.
     */
    private int offsetX;
    private int offsetY;
    private int borderColor;

    public GameCanvas(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;

        setFullScreenMode(true);

        renderer = new Graphics2(imageCount);

        // The DisplayHelper is built with the sound count and this MIDlet's display; no reference
        // to it is kept here.
        new DisplayHelper(soundCount, Display.getDisplay(midlet));
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final synchronized void pauseCurrent() {
        screens[currentScreen].pause();

    }

    protected final synchronized void resumeCurrent() {
        screens[currentScreen].resume();
    }

    protected synchronized void paint(Graphics g) {
        // Runs catchUpFrames + 1 ticks before drawing, so game state advances inside the paint
        // that run() forces.
        for (int n = 0; n <= catchUpFrames; n++) {
            updateCurrent();
        }

        g.setFont(font);

        renderer.setGraphics(g);

        // offset the rendering context to compensate for full screen mode
        renderer.translate(offsetX, offsetY);

        screens[currentScreen].render(renderer);

        // code for padding screen to 176x208
        if ((offsetY > 0) || (offsetX > 0)) {
            // Undo the translation and widen the clip to the whole canvas so the bars can be
            // painted outside the play area.
            renderer.translate(-offsetX, -offsetY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(borderColor);
        }
        // Example on a 240x320 canvas: offsetY = 56 gives bars over rows 0-55 and from row 264
        // with height 57; offsetX = 32 gives columns 0-31 and from 208 with width 33, each 208
        // tall.
        if (offsetY > 0) {
            renderer.fillRect(0, 0, getWidth(), offsetY);
            renderer.fillRect(0, 208 + offsetY, getWidth(), offsetY + 1);
        }
        if (offsetX > 0) {
            renderer.fillRect(0, offsetY, offsetX, 208);
            renderer.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }

    protected synchronized void keyReleased(int key) {
    }

    protected synchronized void keyPressed(int key) {
        screens[currentScreen].onKey(key);
    }

    protected final synchronized void updateCurrent() {
        screens[currentScreen].tick();
    }

    public void run() {
        long time;
        int adjFrameDelay;

        while (!quit) {
            // Budget scales with the ticks per paint so the game speed per tick stays the same.
            adjFrameDelay = frameDelay * (catchUpFrames + 1);
            time = System.currentTimeMillis();

            // While paused the loop keeps spinning at the frame rate without ticking or painting.
            if (!paused) {
                if (resumeRequested) {
                    resumeCurrent();
                    resumeRequested = false;
                }

                repaint();
                // Blocks until paint has run, which is where the screen ticks.
                serviceRepaints();
            }


            time = System.currentTimeMillis() - time;
            // Sleeps only the remaining budget; an overrun frame starts the next one at once, and
            // an interrupted sleep is ignored.
            if (time < adjFrameDelay)
            {
                try {
                    Thread.sleep(adjFrameDelay - time);

                } catch (Exception e) {
                }
            }
        }
        midlet.notifyDestroyed();
    }

    public final Graphics2 getRenderer() {
        return renderer;
    }

    public final int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Returns 0 to n-1 by drawing k in 0..n, redrawing on 0 and subtracting one; for n = 2, k of 1
     * or 2 gives 0 or 1.
     */
    public static int randomInt(int n) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        while (true) {
            int k = (Math.abs(random.nextInt()) % (n + 1));
            if (k != 0) {
                return k - 1;
            }
        }
    }

    public final void requestQuit() {
        quit = true;
    }

    // we're being notified that we've been switched to the background.
    // pause the game loop
    protected void hideNotify() {
        // pauseCurrent waits for the canvas lock, so a paint already running finishes before the
        // screen is paused.
        paused = true;

        // pause current screen
        pauseCurrent();
    }

    // we're being notify that we've been brought to the fore.
    // if we've been to the background, signal to resume the game loop
    protected void showNotify() {
        if (paused) {
            paused = false;
            resumeRequested = true;
        } else {
            // With no pending pause, each show recomputes the centring offsets from the current
            // canvas size.
            setFullScreen(fullScreen, borderColor);
        }
    }

    public final void setFullScreen(boolean fs, int borderColor) {
        fullScreen = fs;

        if (fullScreen) {
            // A canvas smaller than 176x208 yields negative offsets, and paint then draws no bars
            // because it only fills for positive offsets.
            offsetX = (getWidth() - 176) >> 1;
            offsetY = (getHeight() - 208) >> 1;

            // The colour is stored only in full-screen mode; the else branch keeps the previous
            // one.
            this.borderColor = borderColor;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    public final String getProperty(String key) {
        try {
            // Any exception from the lookup becomes null, so callers treat a failing key like an
            // absent one.
            return midlet.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }
}
