import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. One MenuScreen serves every menu-style state and one GameScreen serves the
 * instructions (8) and play (11), so screens[state] is the screen of each state 0..14. The flow
 * mode tells GameScreen how to set up: 0 new game, 1 paused game, 2 resume snapshot, 3 load saved
 * game, 4 instructions, 6 restart level.
 */
public final class GameFlow extends GameCanvas {

    private byte mode;

    public GameFlow(MIDlet midlet, byte state, short imageCount, short soundCount) {
        super(midlet, imageCount, soundCount);
        GameFonts fonts = new GameFonts();
        MenuScreen menu = new MenuScreen(this, fonts);
        GameScreen game = new GameScreen(this, fonts);
        screens = new Screen[15];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = menu;
        }
        screens[8] = game;
        screens[11] = game;
        currentScreen = state;
        screens[state].init();
    }

    /**
     * Resets the screen being left, then inits the screen of the new state.
     */
    public final synchronized void setState(byte state) {
        screens[currentScreen].reset();
        currentScreen = state;
        screens[state].init();
    }

    public final byte getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }
}
