import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's seven bitmap fonts, and its saved records in RMS: the progress of the game being
 * played (store "save") and the high score table (store "score"). Each store holds one record.
 */
public final class GameFonts {

    private static final String PROGRESS = "save";
    private static final String SCORES = "score";
    private static final int MAX_SCORES = 10;

    public static final BitmapFont titleFont = asciiFont(62, 10, 16);
    public static final BitmapFont textFont = asciiFont(63, 6, 10);
    public static final BitmapFont hudFont = asciiFont(64, 6, 8);
    public static final BitmapFont headerFont = asciiFont(65, 8, 12);
    public static final BitmapFont itemFont = asciiFont(66, 7, 12);
    public static final BitmapFont labelFont = asciiFont(67, 6, 10);
    /**
     * Digits, space, '/' and '<', with '<' at x 134 of image 35, where GameScreen cuts it again
     * mirrored as the right page arrow.
     */
    public static final BitmapFont pageFont = new BitmapFont((short) 35,
            new byte[]{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 6, 8, 10}, (byte) 14,
            "0123456789 /<".toCharArray());

    public String loadedName;
    public short loadedLevel;
    /**
     * Parallel rows of the score table, best first: higher level, then fewer steps.
     */
    public String[] highScoreNames;
    public short[] highScoreLevels;
    public short[] highScoreSteps;

    /**
     * Every printable ASCII character, each the same width.
     */
    private static BitmapFont asciiFont(int image, int width, int height) {
        char[] chars = new char[95];
        byte[] widths = new byte[95];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (32 + i);
            widths[i] = (byte) width;
        }
        return new BitmapFont((short) image, widths, (byte) height, chars);
    }

    public static void saveProgress(String name, short level) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeShort(level);
        } catch (IOException e) {
        }
        save(PROGRESS, bytes.toByteArray());
    }

    /**
     * Reads the saved game into loadedName and loadedLevel. With none saved, the game starts at
     * level 0 with no name.
     */
    public void load() {
        loadedName = "";
        loadedLevel = 0;
        DataInputStream in = open(PROGRESS);
        try {
            if (in != null) {
                loadedName = in.readUTF();
                loadedLevel = in.readShort();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Enters a result in the score table. A name keeps one row, its best; the table keeps the
     * best MAX_SCORES rows.
     */
    public void saveRecord(String name, short level, short steps) {
        loadHighScores();
        int count = highScoreNames.length;
        for (int i = 0; i < count; i++) {
            if (highScoreNames[i].equals(name) && !beats(level, steps, i)) {
                return;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int rows = 0;
            boolean placed = false;
            for (int i = 0; i <= count && rows < MAX_SCORES; i++) {
                if (!placed && (i == count || beats(level, steps, i))) {
                    writeScore(out, name, level, steps);
                    rows++;
                    placed = true;
                }
                if (i < count && rows < MAX_SCORES && !highScoreNames[i].equals(name)) {
                    writeScore(out, highScoreNames[i], highScoreLevels[i], highScoreSteps[i]);
                    rows++;
                }
            }
        } catch (IOException e) {
        }
        save(SCORES, bytes.toByteArray());
    }

    public void loadHighScores() {
        String[] names = new String[MAX_SCORES];
        short[] levels = new short[MAX_SCORES];
        short[] steps = new short[MAX_SCORES];
        int count = 0;
        DataInputStream in = open(SCORES);
        try {
            while (in != null && in.available() > 0 && count < MAX_SCORES) {
                names[count] = in.readUTF();
                levels[count] = in.readShort();
                steps[count] = in.readShort();
                count++;
            }
        } catch (IOException e) {
        }
        highScoreNames = new String[count];
        highScoreLevels = new short[count];
        highScoreSteps = new short[count];
        System.arraycopy(names, 0, highScoreNames, 0, count);
        System.arraycopy(levels, 0, highScoreLevels, 0, count);
        System.arraycopy(steps, 0, highScoreSteps, 0, count);
    }

    /**
     * True when the result ranks above score row i.
     */
    private boolean beats(short level, short steps, int i) {
        return level > highScoreLevels[i] || (level == highScoreLevels[i] && steps < highScoreSteps[i]);
    }

    private static void writeScore(DataOutputStream out, String name, short level, short steps)
            throws IOException {
        out.writeUTF(name);
        out.writeShort(level);
        out.writeShort(steps);
    }

    private static DataInputStream open(String store) {
        byte[] data = ResourceLoader.exists(store) ? ResourceLoader.readBytes(store, 1) : null;
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void save(String store, byte[] data) {
        if (ResourceLoader.exists(store)) {
            ResourceLoader.writeBytes(store, 1, data);
        } else {
            ResourceLoader.writeBytes(store, data);
        }
    }
}
