import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources, from the repository root:
 * java tools/MapGen.java
 *
 * /x.dat and /x.map in the byte layout that MapData reads, the 72 blank placeholder images
 * /0.png .. /71.png (flat fills, see fill), and the 5 silent placeholder sounds /0.wav .. /4.wav.
 */
public class MapGen {

    static final int COLS = 11, ROWS = 13, CELLS = COLS * ROWS;

    // The level-indexed layer tables of GameScreen.
    static final int[] CELL_LAYERS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23, 24, 25, 26, 27, 28, 29, 30, 32, 34, 35, 36, 38, 39, 41, 43, 45, 47, 49, 51, 53, 55, 57, 59, 61,
            63, 65, 67};
    static final int[] SPRITE_LAYERS = {0, 2, 3, 5, 7, 8, 11, 12, 14, 16, 18, 19, 20, 21,
            22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
            31, 33, 38, 39, 37, 40, 40, 42, 44,
            46, 48, 50, 52, 54, 56, 58, 60, 62, 64, 66, 68};

    /**
     * Board legend: # wall, H hero (1), E D K enemies (2, 6, 7), V W wanderers (8 up and down,
     * 9 left and right), P pool (3), O hole (4), C carrot (5), S swirl (41), arrows ^ v > < (52,
     * 53, 54, 55). Each level is one of these boards; the comment gives the keys that win it.
     */
    static final String[][] BOARDS = {
        { // right, down; down first falls in the pool
            "###########",
            "#H........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#P...O...C#",
            "###########"},
        { // right: the enemy falls in the pool and the hero steps over it; left is caught
            "###########",
            "#HEP....C.#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "###########"},
        { // right; the enemy falls in the hole
            "###########",
            "#H.......C#",
            "#.........#",
            "#D...O....#",
            "#.........#",
            "#.........#",
            "#P........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "###########"},
        { // right: the swirl sends the hero on from its pair
            "###########",
            "#H.S#.....#",
            "#...#.....#",
            "#...#.....#",
            "#...#.....#",
            "#...S....C#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "###########"},
        { // right: the arrows lead the hero round to the carrot
            "###########",
            "#.........#",
            "#.........#",
            "#...>...v.#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.C.....<.#",
            "#.........#",
            "#.........#",
            "#H..^.....#",
            "###########"},
        { // right, down; down first follows the enemy into the hole
            "###########",
            "#H........#",
            "#.........#",
            "#K.......C#",
            "#.........#",
            "#O........#",
            "###########",
            "#...#.....#",
            "#...#.....#",
            "#.V.#..W..#",
            "#...#.....#",
            "#...#.....#",
            "###########"},
    };

    /**
     * The instructions board: GameScreen.loadStage copies the samples of row 12 into the cells
     * of its pages, which start empty.
     */
    static final String[] INSTRUCTIONS = {
            "###########",
            "###########",
            "###########",
            "#.........#",
            "#.........#",
            "#.........#",
            "#....H....#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "###########",
            "POC<..>SS.."};

    static final String LEGEND = "HEDKVWPOCS^v><";
    static final int[] TYPES = {1, 2, 6, 7, 8, 9, 3, 4, 5, 41, 52, 53, 54, 55};

    public static void main(String[] args) throws IOException {
        File dir = new File("src/main/resources");
        dir.mkdirs();
        int[][] sizes = imageSizes();
        for (int i = 0; i < 72; i++) {
            BufferedImage image = new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < sizes[i][1]; y++) {
                for (int x = 0; x < sizes[i][0]; x++) {
                    image.setRGB(x, y, fill(i, y));
                }
            }
            ImageIO.write(image, "png", new File(dir, i + ".png"));
        }
        for (int i = 0; i < 5; i++) {
            write(new File(dir, i + ".wav"), silentWav());
        }
        write(new File(dir, "x.dat"), spriteData(sizes));
        write(new File(dir, "x.map"), mapData());
    }

    /**
     * Placeholders are flat. The backgrounds are opaque white, so that each screen covers the one
     * before; the sprite sheet (image 0) is grey and the menu panel (image 8) light grey, its
     * selected row (sprite 14, from y 34) darker, so that the pieces and the menu rows show. The
     * rest, fonts among them, are transparent.
     */
    static int fill(int image, int y) {
        switch (image) {
            case 0:
                return 0xFF606060;
            case 8:
                return y < 34 ? 0xFFC0C0C0 : 0xFF909090;
            case 45:
            case 61:
            case 69:
            case 70:
            case 71:
                return 0xFFFFFFFF;
            default:
                return 0;
        }
    }

    /**
     * Width and height of each image, large enough for every region drawn from it.
     */
    static int[][] imageSizes() {
        int[][] sizes = new int[72][];
        for (int i = 0; i < 72; i++) {
            sizes[i] = new int[]{16, 16};
        }
        sizes[8] = new int[]{160, 52};     // panel rows: sprites 12, 13, 14 and the strip at y 32
        sizes[35] = new int[]{144, 14};    // page font, '<' at x 134
        sizes[45] = new int[]{48, 32};
        sizes[69] = new int[]{120, 60};    // splash
        sizes[70] = new int[]{176, 208};   // press-key screen
        int[][] fonts = {{62, 10, 16}, {63, 6, 10}, {64, 6, 8}, {65, 8, 12}, {66, 7, 12}, {67, 6, 10}};
        for (int[] f : fonts) {
            // 95 glyphs continue on lower rows past the 256 pixel row width
            sizes[f[0]] = new int[]{256, (95 * f[1] / 256 + 1) * f[2]};
        }
        return sizes;
    }

    static byte[] spriteData(int[][] sizes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 167 sprites: image, flags, shift x, shift y, width, height
        for (int i = 0; i < 167; i++) {
            int image = 0, shiftY = 0, width = 16, height = 16;
            if (i >= 12 && i <= 14) {
                image = 8;
                width = 160;
                shiftY = i == 12 ? 0 : i == 13 ? -16 : -34;
                height = i == 12 ? 16 : 18;
            }
            out.writeByte(image);
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(shiftY);
            out.writeShort(width);
            out.writeByte(height);
        }
        // 52 animation groups of 5 frames, the last of 10, so that the frames fill all 265 slots
        for (int group = 0; group < 52; group++) {
            out.writeShort(group);
            out.writeShort(16);
            out.writeShort(16);
            out.writeByte(8);
            out.writeByte(12);
            int frames = group == 51 ? 10 : 5;
            out.writeShort(frames);
            for (int frame = 0; frame < frames; frame++) {
                out.writeByte(group == 16 ? 4 : 1);   // stage clear shows a little longer
                out.writeShort(1);
                out.writeByte(1);       // part type 1: its own region
                out.writeByte(0);       // image
                out.writeShort(0);      // shift x
                out.writeByte(0);       // shift y
                out.writeShort(16);     // width
                out.writeByte(16);      // height
                out.writeByte(0);       // offset x
                out.writeByte(0);       // offset y
                out.writeByte(0);       // flip
            }
        }
        for (int i = 0; i < 72; i++) {
            out.writeShort(sizes[i][0]);
        }
        for (int i = 0; i < 72; i++) {
            out.writeShort(sizes[i][1]);
        }
        return bytes.toByteArray();
    }

    static byte[] mapData() throws IOException {
        byte[][] tiles = new byte[56][];
        for (int l = 0; l < 50; l++) {
            tiles[l] = level(l, BOARDS[l % BOARDS.length]);
        }
        tiles[50] = level(50, INSTRUCTIONS);
        int[][] decorationLayers = {{42, 43, 44, 45, 46, 47}, {48, 49, 50, 51, 52}, {53, 54, 55, 56, 57},
                {58}, {59}};
        for (int t = 51; t < 56; t++) {
            ByteArrayOutputStream tile = new ByteArrayOutputStream();
            DataOutputStream out = header(tile, decorationLayers[t - 51].length);
            for (int id : decorationLayers[t - 51]) {
                emptyList(out, id);
            }
            tiles[t] = tile.toByteArray();
        }

        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        DataOutputStream n = new DataOutputStream(nested);
        for (int t = 0; t < 56; t++) {
            n.write(new byte[6]);   // kind, layers, collisions, sounds, groups, animated
            n.writeShort(0);        // no nested entries
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int total = 0;
        for (byte[] tile : tiles) {
            total += tile.length;
        }
        out.writeInt(total);
        out.writeInt(nested.size());
        for (byte[] tile : tiles) {
            out.writeInt(tile.length);
        }
        nested.writeTo(out);
        for (byte[] tile : tiles) {
            out.write(tile);
        }
        return bytes.toByteArray();
    }

    /**
     * Layers of a level: wall mask 2l + 1, deadly mask 2l (empty), the cell layer CELL_LAYERS[l]
     * and the layer SPRITE_LAYERS[l] that the sprites are drawn in. That one is the cell layer
     * itself where the ids meet, an empty indexed layer for ids from 61 up, and an empty list
     * layer otherwise.
     */
    static byte[] level(int l, String[] board) throws IOException {
        boolean ownDrawLayer = SPRITE_LAYERS[l] != CELL_LAYERS[l];
        boolean indexedDrawLayer = SPRITE_LAYERS[l] >= 61;
        for (int other : CELL_LAYERS) {
            if (ownDrawLayer && indexedDrawLayer && other == SPRITE_LAYERS[l]) {
                throw new IllegalStateException("draw layer of level " + l + " is a cell layer");
            }
        }
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        DataOutputStream out = header(tile, ownDrawLayer ? 4 : 3);
        byte[] walls = new byte[CELLS];
        byte[] types = new byte[CELLS];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                char c = board[row].charAt(col);
                walls[row * COLS + col] = (byte) (c == '#' ? 1 : 0);
                types[row * COLS + col] = (byte) (LEGEND.indexOf(c) < 0 ? 0 : TYPES[LEGEND.indexOf(c)]);
            }
        }
        mask(out, 2 * l + 1, walls);
        mask(out, 2 * l, new byte[CELLS]);
        cells(out, CELL_LAYERS[l], types);
        if (ownDrawLayer && indexedDrawLayer) {
            cells(out, SPRITE_LAYERS[l], new byte[CELLS]);
        } else if (ownDrawLayer) {
            emptyList(out, SPRITE_LAYERS[l]);
        }
        return tile.toByteArray();
    }

    static DataOutputStream header(ByteArrayOutputStream tile, int layers) throws IOException {
        DataOutputStream out = new DataOutputStream(tile);
        out.writeByte(0);
        out.writeShort(COLS);
        out.writeShort(ROWS);
        out.writeShort(16);
        out.writeShort(16);
        out.writeByte(0);
        out.writeShort(0);
        out.write(new byte[CELLS]);   // tile images, which nothing draws
        out.writeShort(layers);
        return out;
    }

    /**
     * A mask in runs: a run of n ones is n, a run of n zeros is -n.
     */
    static void mask(DataOutputStream out, int id, byte[] mask) throws IOException {
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(id);
        for (int pos = 0; pos < CELLS; ) {
            int run = 0;
            while (pos + run < CELLS && mask[pos + run] == mask[pos] && run < 127) {
                run++;
            }
            out.writeByte(mask[pos] == 1 ? run : -run);
            pos += run;
        }
    }

    /**
     * An indexed cell layer. Its entry e has type e and kind 0, drawn as image e, except the
     * pieces' start cells: kind 3, which drawing passes over for piece types, as GameScreen draws
     * the pieces. Empty cells go in runs of -n, a cell with entry e as e + 1.
     */
    static void cells(DataOutputStream out, int id, byte[] types) throws IOException {
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(id);
        out.writeShort(56);
        for (int e = 0; e < 56; e++) {
            boolean piece = e == 1 || e == 2 || e == 6 || e == 7 || e == 8 || e == 9;
            out.writeByte(piece ? 3 : 0);
            out.writeByte(e);
        }
        for (int pos = 0; pos < CELLS; ) {
            if (types[pos] != 0) {
                out.writeByte(types[pos] + 1);
                pos++;
                continue;
            }
            int run = 0;
            while (pos + run < CELLS && types[pos + run] == 0 && run < 128) {
                run++;
            }
            out.writeByte(-run);
            pos += run;
        }
    }

    static void emptyList(DataOutputStream out, int id) throws IOException {
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(id);
        out.writeInt(0);     // items
        out.writeShort(0);   // entries
        for (int pos = 0; pos < CELLS; pos += 128) {
            out.writeByte(-Math.min(128, CELLS - pos));
        }
    }

    /**
     * A tenth of a second of silence, 8 kHz 16-bit mono PCM.
     */
    static byte[] silentWav() throws IOException {
        int data = 1600;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + data));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data));
        out.write(new byte[data]);
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
