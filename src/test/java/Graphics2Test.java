/*
 * Checks the drawing math of BitmapFont, MapData and Graphics2 by giving Graphics2 a Recorder,
 * which turns each draw call into text instead of pixels. Each test compares that text to the
 * source positions, flips and clips it expects. MapData tables are changed in place to build small
 * cases. The Phone is closed after each test.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

public class Graphics2Test {

    /**
     * Keeps the clip, and writes down each image drawn with the clip it was drawn in.
     */
    static final class Recorder extends Graphics {
        /**
         * Only the clip is stored, so a recorded drawImage shows which box a glyph was cut into.
         */
        int clipX, clipY, clipWidth, clipHeight;
        final StringBuffer calls = new StringBuffer();

        public void setClip(int x, int y, int width, int height) {
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            calls.append("image " + image.getWidth() + " at " + x + "," + y + " in " + clipX + "," + clipY + ","
                    + clipWidth + "," + clipHeight + ";");
        }

        public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
                int anchor) {
            calls.append("region " + srcX + "," + srcY + " " + width + "x" + height + " turned " + transform
                    + " at " + x + "," + y + ";");
        }
    }

    private final Phone phone = new Phone();
    private final Recorder screen = new Recorder();
    /**
     * Holds 72 image slots, which covers ids 0 to 71.
     */
    private final Graphics2 g = new Graphics2(72);

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void aGlyphPastTheRowWidthIsCutFromALowerRowAndTheClipIsLiftedAfter() {
        // These are 34 glyphs 10 wide, so the last glyph begins at offset 33 * 10 = 330.
        char[] chars = new char[34];
        byte[] widths = new byte[34];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('A' + i);
            widths[i] = 10;
        }
        BitmapFont font = new BitmapFont((short) 8, widths, (byte) 10, chars);
        g.setGraphics(screen);
        font.drawString(g, 5, 7, String.valueOf(chars[33]));
        // image 8 is 160 wide: offset 330 is x 10 of the third row, a shift of -10, -20
        assertEquals("image 160 at -5,-13 in 5,7,10,10;", screen.calls.toString());
        // A clip back at the full 176 x 208 screen shows that drawString lifts the clip after
        // drawing.
        assertEquals(176, screen.clipWidth);
        assertEquals(208, screen.clipHeight);
    }

    @Test
    public void flipsMirrorPartsAcrossTheGroupAndTurnTheirRegions() {
        MapData.loadSpriteData();
        // With the group drawn at x 100, the mirrored part lands at 100 - 28 + 25 = 97.
        int group = 40;
        int part = MapData.framePartStart[MapData.groupFrameStart[group]];
        MapData.groupWidths[group] = 40;
        MapData.groupOriginX[group] = 12;
        MapData.partOffsetX[part] = 5;
        MapData.partWidths[part] = 10;
        g.setGraphics(screen);
        MapData.drawSpriteGroup(g, group, 0, 100, 50, 1);
        // the part's x 5 becomes 40 - 5 - 10 = 25 and the origin's 12 becomes 28
        assertEquals("region 0,0 10x16 turned " + Sprite.TRANS_MIRROR + " at 97,38;", screen.calls.toString());
        screen.calls.setLength(0);
        // Flip code 2 selects TRANS_MIRROR_ROT180, the third TRANSFORMS entry.
        MapData.drawSpriteFrame(g, 4, 151, 60, 2);
        assertEquals("region 0,0 16x16 turned " + Sprite.TRANS_MIRROR_ROT180 + " at 151,60;", screen.calls.toString());
        screen.calls.setLength(0);
        // A shift of -134 reads from x 134 of image 35, where the page glyph '<' sits, and flip 1
        // mirrors it.
        g.drawRegion(35, 112, 192, 10, 14, -134, 0, 1);
        assertEquals("region 134,0 10x14 turned " + Sprite.TRANS_MIRROR + " at 112,192;", screen.calls.toString());
    }

    @Test
    public void listItemsTakeTheirOffsetsAndImages58To61AreLeftOut() {
        MapData.loadSpriteData();
        int layer = 59;   // the one layer of tile 55, a list layer
        // cell 12 (column 1, row 1) holds images 59 and 42 and animation 20 at offset 5, 3; cell 13
        // holds image 3
        MapData.listStarts[layer] = new byte[144];
        // Each cell's list runs from its start to the next cell's start. Cell 12 runs 0 to 3,
        // holding entries 0 to 2, and cell 13 runs 3 to 4, holding entry 3.
        for (int cell = 13; cell < 144; cell++) {
            MapData.listStarts[layer][cell] = (byte) (cell == 13 ? 3 : 4);
        }
        MapData.listIndices[layer] = new byte[]{0, 1, 2, 3};
        MapData.listKinds[layer] = new byte[]{0, 0, 3, 0};
        MapData.listArgs[layer] = new byte[]{59, 42, 20, 3};
        MapData.listOffsetX[layer] = new byte[]{0, 0, 5, 0};
        MapData.listOffsetY[layer] = new byte[]{0, 0, 3, 0};
        MapData.cellIndices[layer] = new byte[143];
        MapData.cellTypes[layer] = new byte[]{5};
        g.setGraphics(screen);
        // The expected animation text comes from drawing it alone at 16 + 5, 16 + 3, the corner of
        // cell 12 plus its offset.
        MapData.drawSpriteAtFrame(g, 20, 21, 19, 0);
        String animation = screen.calls.toString();
        screen.calls.setLength(0);
        MapData.drawTileLayers(g, 55, 0, 0);
        // Image 59 yields no call. The other two images each record one 16-wide draw at their cell
        // corners, 16,16 and 32,16, and the animation text falls between them.
        assertEquals("image 16 at 16,16 in 0,0,176,208;" + animation + "image 16 at 32,16 in 0,0,176,208;",
                screen.calls.toString());
    }
}
