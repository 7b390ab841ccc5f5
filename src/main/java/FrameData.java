/*
 * Describes the bounding box of one tile of a Layer relative to its drawing anchor, and hands the
 * tile index to the layer for painting. Flag bit 2 mirrors the box horizontally and bit 1 mirrors
 * it vertically about the anchor, while width and height stay the same.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameData extends Drawable2 {
    private final Layer layer;
    private final short tileIndex;
    public final short offsetX;
    public final short offsetY;
    public final short width;
    public final short height;

    public FrameData(Layer layer, int tileIndex, int[] bounds) {
        this.layer = layer;
        this.tileIndex = (short) tileIndex;
        this.offsetX = (short) bounds[0];
        this.offsetY = (short) bounds[1];
        this.width = (short) bounds[2];
        this.height = (short) bounds[3];
    }

    public final int getOffsetX(int flags) {
        if ((flags & 2) == 0) {
            return this.offsetX;
        }
        // A box spanning offsetX to offsetX + width mirrors to -(offsetX + width) to -offsetX;
        // offsetX -8 with width 20 becomes -12.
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
        this.layer.drawTile(g, this.tileIndex, x, y, flags);
    }
}
