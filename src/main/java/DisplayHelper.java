import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Sound and vibration. Sound n is the resource "/n.wav". One sound plays at a time, and only while
 * sound is on; vibration acts only while it is on. Where no audio device can be had, the sounds
 * fail to load and the game runs silent.
 */
public final class DisplayHelper {

    private static final int VIBRATION_MS = 200;

    private static Display display;
    private static javax.microedition.media.Player[] sounds;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    /**
     * The sound started last and not stopped since, or -1.
     */
    static int playing = -1;

    public DisplayHelper(int soundCount, Display display) {
        DisplayHelper.display = display;
        sounds = new javax.microedition.media.Player[soundCount];
    }

    public static void loadSound(int id) {
        try {
            sounds[id] = Manager.createPlayer(DisplayHelper.class.getResourceAsStream("/" + id + ".wav"),
                    "audio/x-wav");
            sounds[id].prefetch();
        } catch (Exception e) {
            sounds[id] = null;
        }
    }

    /**
     * Stops the sound playing and starts this one; loop repeats it until stopped.
     */
    public static void play(int id, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        stop();
        playing = id;
        if (sounds[id] != null) {
            try {
                sounds[id].setLoopCount(loop ? -1 : 1);
                sounds[id].start();
            } catch (Exception e) {
            }
        }
    }

    public static void stop() {
        if (playing >= 0 && sounds[playing] != null) {
            try {
                sounds[playing].stop();
                sounds[playing].setMediaTime(0);
            } catch (Exception e) {
            }
        }
        playing = -1;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            display.vibrate(VIBRATION_MS);
        }
    }
}
