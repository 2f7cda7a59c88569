import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the game's images, held by id, on the lcdui Graphics of the frame being painted. Image n
 * is the resource "/n.png"; loadStep(n) loads it, and an image drawn before its step loads then.
 * Region calls take a source shift rather than a source position: a region at x 30 of the image
 * is a shift of -30, as BitmapFont cuts its glyphs.
 */
public final class Graphics2 {

    /**
     * Sprite transforms by flip code: 1 mirrors across the width, 2 across the height, 3 both.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private final Image[] images;
    private Graphics g;

    public Graphics2(int imageCount) {
        images = new Image[imageCount];
    }

    public final void loadStep(int id) {
        image(id);
    }

    private Image image(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new IllegalStateException("missing image /" + id + ".png");
            }
        }
        return images[id];
    }

    public final void setGraphics(Graphics g) {
        this.g = g;
    }

    public final void translate(int x, int y) {
        g.translate(x, y);
    }

    public final void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Lifts the clip that drawImageRegion leaves, back to the whole 176 x 208 screen.
     */
    public final void reset() {
        g.setClip(0, 0, 176, 208);
    }

    public final void setColor(int rgb) {
        g.setColor(rgb);
    }

    public final void setRgb(int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public final void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public final void drawImage(int id, int x, int y) {
        g.drawImage(image(id), x, y, TOP_LEFT);
    }

    /**
     * Draws the width x height region at (-shiftX, -shiftY) of the image at (x, y), turned by the
     * flip code.
     */
    public final void drawRegion(int id, int x, int y, int width, int height, int shiftX, int shiftY,
            int flip) {
        g.drawRegion(image(id), -shiftX, -shiftY, width, height, TRANSFORMS[flip & 3], x, y, TOP_LEFT);
    }

    /**
     * Clips to the width x height box at (x, y) and draws the whole image shifted by (shiftX,
     * shiftY) in it. The clip stays until reset.
     */
    public final void drawImageRegion(int id, int x, int y, int width, int height, int shiftX,
            int shiftY) {
        g.setClip(x, y, width, height);
        g.drawImage(image(id), x + shiftX, y + shiftY, TOP_LEFT);
    }

    public final int getImageWidth(int id) {
        return image(id).getWidth();
    }

    public final int getImageHeight(int id) {
        return image(id).getHeight();
    }
}
