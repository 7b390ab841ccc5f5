import javax.microedition.lcdui.Graphics;

/**
 * Animation data in TileSprite's packing: a header per animation, cell data and info per cell,
 * durations in ms, and per tile its collision boxes (type, x, y, width, height each).
 */
public final class Layer {
    public int[] frameHeaders;
    public int[] cellData;
    public byte[] cellInfo;
    public int[] durations;
    public short[][] boxes;
    public Frame[] frames;

    public final void drawTile(Graphics g, int tile, int x, int y, int flags) {
        this.frames[tile].paint(g, x, y, flags);
    }

    /** Fills rects with copies of the tile's boxes of that type, flipped by flags; returns how many. */
    public final int getCollisionRects(int tile, int flags, CollisionBox[] rects, int type) {
        short[] tileBoxes = this.boxes[tile];
        int n = 0;
        // Each box takes 5 shorts: type, x, y, width, height. Once rects is full, the remaining
        // boxes are skipped.
        for (int i = 0; i < tileBoxes.length && n < rects.length; i += 5) {
            if (tileBoxes[i] == type) {
                CollisionBox box = rects[n++];
                box.width = tileBoxes[i + 3];
                box.height = tileBoxes[i + 4];
                // Mirrored the same way as Frame's offsets: x 4 and width 10 become x -14.
                box.x = (flags & 2) == 0 ? tileBoxes[i + 1] : -(tileBoxes[i + 1] + box.width);
                box.y = (flags & 1) == 0 ? tileBoxes[i + 2] : -(tileBoxes[i + 2] + box.height);
            }
        }
        return n;
    }

    public final FrameData getFrameData(int animation) {
        // The header's top 16 bits index the animation's first cell, and that cell's top 10 bits
        // are its tile. Header 0x00030000 means cell 3, and cell 5 << 22 means tile 5.
        return frame(this.cellData[this.frameHeaders[animation] >>> 16] >>> 22);
    }

    public final FrameData frame(int tile) {
        Frame f = this.frames[tile];
        // The order is offset x, offset y, width, height.
        return new FrameData(this, tile, new int[] {f.offsetX, f.offsetY, f.width, f.height});
    }
}
