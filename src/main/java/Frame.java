/*
 * One rectangle of a shared image, painted with drawRegion at a point moved by its offset. Flag
 * bit 1 mirrors the offset across the point horizontally and bit 0 vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One tile of an image: its source rectangle and its offset from the drawing point. */
public final class Frame extends Drawable2 {
    public final Image image;
    public final int srcX;
    public final int srcY;
    public final int width;
    public final int height;
    public final int offsetX;
    public final int offsetY;

    public Frame(Image image, int srcX, int srcY, int width, int height, int offsetX, int offsetY) {
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final int getOffsetX(int flags) {
        if ((flags & 2) == 0) {
            return this.offsetX;
        }
        // Mirrored, the tile covers the mirror image of its span: with offset 2 and width 10 it
        // covers -12 to -2 instead of 2 to 12.
        return -(this.offsetX + this.width);
    }

    public final int getOffsetY(int flags) {
        if ((flags & 1) == 0) {
            return this.offsetY;
        }
        return -(this.offsetY + this.height);
    }

    public final int getWidth(int flags) {
        return this.width;
    }

    public final int getHeight(int flags) {
        return this.height;
    }

    public final void paint(Graphics g, int x, int y, int flags) {
        // Only the two low flag bits go to drawRegion as its transform; the corner is already
        // computed, hence TOP | LEFT.
        g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, flags & 3,
                x + getOffsetX(flags), y + getOffsetY(flags), Graphics.TOP | Graphics.LEFT);
    }
}
