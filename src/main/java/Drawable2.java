import javax.microedition.lcdui.Graphics;

/**
 * Something drawn at a point with flags: bit 1 mirrors left-right, bit 0 top-bottom
 * (the values of MIDP's Sprite.TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180).
 */
public abstract class Drawable2 {
    /**
     * Offsets and sizes take the same flags as paint, so they describe where the mirrored image
     * lands.
     */
    public abstract int getOffsetX(int flags);

    public abstract int getOffsetY(int flags);

    public abstract int getWidth(int flags);

    public abstract int getHeight(int flags);

    public abstract void paint(Graphics g, int x, int y, int flags);
}
