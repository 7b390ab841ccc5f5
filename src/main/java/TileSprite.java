/*
 * Plays an animation stored in a Layer's packed tables and moves the sprite by it. setFrame reads
 * the frame header and resets to the first cell. Each advance(time) walks cells by their
 * durations, honouring the loop count and per-cell priorities, and shifts posX and posY by the
 * change in cumulative cell offset, optionally interpolated and turned by the bits in flags.
 * paintSprite draws the chosen cell's tile, paint lets the sprite serve as a Drawable2 at a
 * shifted position, and size queries use the layer's FrameData for frameIndex, cached until
 * updateBounds. Before setFrame gives a frame with cells, advance returns false and paintSprite
 * draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class TileSprite extends Drawable2 {
    public Layer layer;
    private FrameData frame;
    public short frameIndex = -1;
    private char cellCount;
    private char frameOffset;
    /**
     * Time already spent in the current cell, carried between advance calls as an unsigned 16-bit
     * value.
     */
    private char carry;
    public short cellIndex;
    private short currentCell;
    /**
     * Cell offset already applied to posX and posY; each advance moves by the difference from the
     * new offset.
     */
    private short accumX;
    private short accumY;
    /**
     * A negative count never reaches zero, so such a frame loops forever; zero means finished.
     */
    private byte loopsLeft;
    private byte priority;
    public byte flags;
    public short posX;
    public short posY;

    public TileSprite() {
    }

    public TileSprite(Layer layer) {
        this.layer = layer;
    }

    private int probeCells(int flags, CollisionBox[] rects, int type) {
        int found = 0;
        // Without cells there is nothing to test, so 0 rects are reported.
        if (this.cellCount > 0) {
            found = this.layer.getCollisionRects(getTileIndex(), flags, rects, type);
        }
        return found;
    }

    public final int probe(CollisionBox[] rects, int type) {
        return probeCells(this.flags, rects, type);
    }

    public final void setFrame(int index) {
        this.frameIndex = (short) index;

        // header: bits 0-9 cell count, bits 10-15 signed loop count, bits 16-31 offset of the first cell
        int header = this.layer.frameHeaders[index];
        this.cellCount = (char) (header & 1023);
        this.frameOffset = (char) (header >>> 16);
        // Sign-extends bits 10-15, giving a loop count from -32 to 31.
        this.loopsLeft = (byte) (header << 16 >> 26);

        initCell(0);
        // Zeroing the applied offset after initCell makes the first advance move the sprite by
        // cell 0's own offset.
        this.accumX = 0;
        this.accumY = 0;
    }

    private void initCell(int nextCell) {
        // cell data: bits 22-31 tile index, signed dx in bits 12-21, signed dy in bits 2-11,
        // bits 0-1 non-zero when the movement is interpolated towards the next cell
        int packed = this.layer.cellData[this.frameOffset + nextCell];
        int dx = packed << 10 >> 22;
        int dy = packed << 20 >> 22;

        this.carry = 0;
        this.accumX = (short) dx;
        this.accumY = (short) dy;
        this.currentCell = this.cellIndex = (short) nextCell;

        this.priority = (byte) ((this.layer.cellInfo[this.frameOffset + this.currentCell] >> 6) & 3);
    }

    public final boolean advance(int time) {
        if (this.loopsLeft == 0) {
            return false;
        }
        if (this.cellCount == 0) {
            return false;
        }

        // Leftover time from the previous call is added back, so time short of a cell's duration
        // is not lost.
        time += this.carry;
        int targetCell = this.cellIndex;
        int dur;
        while (true) {
            dur = this.layer.durations[this.layer.cellInfo[this.frameOffset + this.cellIndex] & 63];
            if (time < dur) {
                break;
            }

            time -= dur;
            if (++this.cellIndex == this.cellCount) {
                // On the last loop the sprite holds the final cell with its full duration spent;
                // otherwise it wraps to cell 0.
                if (this.loopsLeft > 0 && --this.loopsLeft == 0) {
                    this.cellIndex--;
                    time = dur;
                    break;
                }
                this.cellIndex = 0;

                int packed = this.layer.cellData[this.frameOffset + (this.cellCount - 1)];
                // Offsets are cumulative within a loop, so removing the last cell's offset makes
                // each loop continue from where the previous one ended; with the last offset 30
                // and cell 0 at 0, the wrap moves nothing and the sprite keeps the 30 gained.
                this.accumX = (short) (this.accumX - (packed << 10 >> 22));
                this.accumY = (short) (this.accumY - (packed << 20 >> 22));
            }

            int pri = (this.layer.cellInfo[this.frameOffset + this.cellIndex] >> 6) & 3;
            // A passed cell of lower priority than the one already chosen is not shown; a
            // priority-3 cell stops the walk even with time left, which stays in carry for the
            // next call.
            if (this.priority > pri) continue;
            this.priority = (byte) pri;
            targetCell = this.cellIndex;
            if (pri == 3) {
                break;
            }
        }

        int packed = this.layer.cellData[this.frameOffset + this.cellIndex];
        int dx = packed << 10 >> 22;
        int dy = packed << 20 >> 22;

        // Interpolation applies when the cell's low two bits are set, except on the last cell of
        // the final loop.
        if ((packed & 3) > 0 && this.loopsLeft != 0 && (this.cellIndex + 1 != this.cellCount || this.loopsLeft != 1)) {
            int targetX;
            int targetY;
            int nextIdx;
            // From the last cell the target is cell 0 of the next loop, whose offset adds onto
            // this one.
            if (this.cellIndex + 1 == this.cellCount) {
                targetX = dx;
                targetY = dy;
                nextIdx = 0;
            } else {
                targetX = 0;
                targetY = 0;
                nextIdx = this.cellIndex + 1;
            }
            int nextPacked = this.layer.cellData[this.frameOffset + nextIdx];
            targetX += nextPacked << 10 >> 22;
            targetY += nextPacked << 20 >> 22;

            // 20.12 fixed point progress through the current cell
            int t = (time << 12) / dur;
            // dx 0, target 16, time 30 and dur 120 give t 1024 and dx 4.
            dx += (targetX - dx) * t >> 12;
            dy += (targetY - dy) * t >> 12;
        }

        int deltaX = dx - this.accumX;
        int deltaY = dy - this.accumY;
        this.carry = (char) time;

        this.accumX = (short) dx;
        this.accumY = (short) dy;
        this.currentCell = (short) targetCell;

        // Bit value 4 swaps the axes, so x takes dy and y takes dx; bit 2 negates the horizontal
        // source and bit 1 the vertical one.
        if (this.flags == 0) {
            this.posX = (short) (this.posX + deltaX);
            this.posY = (short) (this.posY + deltaY);
        } else if ((this.flags & 4) == 0) {
            this.posX = (short) (this.posX + ((this.flags & 2) == 0 ? deltaX : -deltaX));
            this.posY = (short) (this.posY + ((this.flags & 1) == 0 ? deltaY : -deltaY));
        } else {
            this.posX = (short) (this.posX + ((this.flags & 1) == 0 ? deltaY : -deltaY));
            this.posY = (short) (this.posY + ((this.flags & 2) == 0 ? deltaX : -deltaX));
        }

        // Returns false once the last loop has finished.
        return this.loopsLeft != 0;
    }

    public final void paintSprite(Graphics g) {
        if (this.layer != null && this.cellCount != 0) {
            int tile = this.layer.cellData[this.frameOffset + this.currentCell] >>> 22;
            this.layer.drawTile(g, tile, this.posX, this.posY, this.flags);
            // Clearing the priority after a draw lets any cell become the shown one on the next
            // advance.
            this.priority = 0;
        }
    }

    public final void paint(Graphics g, int ox, int oy, int extFlags) {
        // The shift is undone after drawing, and XOR with the same value restores flags.
        this.posX += ox;
        this.posY += oy;
        this.flags ^= extFlags;
        paintSprite(g);
        this.posX -= ox;
        this.posY -= oy;
        this.flags ^= extFlags;
    }

    public final void updateBounds() {
        // Needed after frameIndex changes, because frameData keeps its first lookup.
        this.frame = this.layer.getFrameData(this.frameIndex);
    }

    private FrameData frameData() {
        if (this.frame == null) this.frame = this.layer.getFrameData(this.frameIndex);
        return this.frame;
    }

    public final int getOffsetX(int flags) {
        return frameData().getOffsetX(flags);
    }

    public final int getOffsetY(int flags) {
        return frameData().getOffsetY(flags);
    }

    public final int getWidth(int flags) {
        return frameData().getWidth(flags);
    }

    public final int getHeight(int flags) {
        return frameData().getHeight(flags);
    }

    public final int getTileIndex() {
        // The tile index is the top 10 bits of the current cell's packed data.
        return this.layer.cellData[this.frameOffset + this.currentCell] >>> 22;
    }

    public final FrameData getTileData() {
        return this.layer.frame(getTileIndex());
    }

    public final void setPosX(int x) {
        this.posX = (short) x;
    }

    public final void setPosY(int y) {
        this.posY = (short) y;
    }

    public final void setFlags(int f) {
        this.flags = (byte) f;
    }
}
