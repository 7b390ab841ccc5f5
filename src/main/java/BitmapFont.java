/*
 * Draws text as a row of glyph tiles, mapping each character to the tile at its distance from the
 * space character and drawing out-of-range characters as tile 0. Fonts are numbered from a shared
 * counter as they are made. Setting a colour for a number in the shared tables makes glyphs()
 * build recoloured copies of the tiles, kept until that colour changes. drawString measures with
 * substringWidth and stringHeight to apply the anchor, then paints tile by tile, moving x on by
 * each tile's width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A font of glyph tiles, one per character from ' ' to '~'. */
public final class BitmapFont {
    /**
     * The next number to hand out; it is never reset, so the first font made gets 0.
     */
    private static int count;
    private static int[] colors = new int[8];
    private static boolean[] colored = new boolean[8];

    private final int index;
    private final Frame[] glyphs;
    /**
     * Recoloured copies of glyphs, built on first coloured draw and rebuilt when drawnColor no
     * longer matches the font's colour.
     */
    private Frame[] drawn;
    private int drawnColor;

    private BitmapFont(Frame[] glyphs, int index) {
        this.glyphs = glyphs;
        this.index = index;
    }

    /** Fonts are numbered in the order they are made. */
    public static BitmapFont create(Frame[] glyphs) {
        return new BitmapFont(glyphs, count++);
    }

    /** The font of that number draws in that colour from now on. */
    public static void setColor(int index, int rgb) {
        colors[index] = rgb;
        colored[index] = true;
    }

    private static Frame glyph(Frame[] frames, char c) {
        // For example 'A' (65) minus ' ' (32) gives tile 33; a character below space gives a
        // negative i and falls back to tile 0.
        int i = c - ' ';
        return i >= 0 && i < frames.length ? frames[i] : frames[0];
    }

    public final int substringWidth(String s, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += glyph(this.glyphs, s.charAt(i)).width;
        }
        return width;
    }

    public final int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public final int stringHeight(String s) {
        // Every string gets the height of the 'A' tile, whatever s holds.
        return glyph(this.glyphs, 'A').height;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        // A 40-pixel string anchored at x 100 starts at 80 with HCENTER and at 60 with RIGHT;
        // otherwise x is its left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= stringHeight(s) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= stringHeight(s);
        }
        Frame[] frames = glyphs();
        for (int i = 0; i < s.length(); i++) {
            Frame f = glyph(frames, s.charAt(i));
            f.paint(g, x, y, 0);
            x += f.width;
        }
    }

    // the glyphs recoloured to this font's colour, made again when the colour changes
    private Frame[] glyphs() {
        if (this.index >= colors.length || !colored[this.index]) {
            return this.glyphs;
        }
        int color = colors[this.index] & 0xffffff;
        if (this.drawn == null || this.drawnColor != color) {
            this.drawn = new Frame[this.glyphs.length];
            for (int i = 0; i < this.glyphs.length; i++) {
                Frame f = this.glyphs[i];
                // At least one element, so an empty tile still yields a 1x1 image; with nothing
                // read into it, that pixel stays 0 and transparent.
                int[] argb = new int[Math.max(1, f.width * f.height)];
                if (f.width > 0 && f.height > 0) {
                    f.image.getRGB(argb, 0, f.width, f.srcX, f.srcY, f.width, f.height);
                }
                for (int p = 0; p < argb.length; p++) {
                    // Only pixels with nonzero alpha take the colour and keep their alpha, so the
                    // glyph's shape and edges stay as they were.
                    if ((argb[p] >>> 24) != 0) {
                        argb[p] = (argb[p] & 0xff000000) | color;
                    }
                }
                Image image = Image.createRGBImage(argb, Math.max(1, f.width), Math.max(1, f.height), true);
                // The copy keeps the tile's size and offsets, but its source now starts at 0,0 of
                // its own image.
                this.drawn[i] = new Frame(image, 0, 0, f.width, f.height, f.offsetX, f.offsetY);
            }
            this.drawnColor = color;
        }
        return this.drawn;
    }
}
