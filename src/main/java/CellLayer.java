/*
 * Draws a scrolling tile map and a set of fixed-position entities through a view-sized offscreen
 * buffer used as a wrap-around cache, where map point (x, y) is kept at buffer position (x mod
 * viewWidth, y mod viewHeight). Each paint first calls scrollView, which repaints only the strips
 * exposed since the buffer was last brought up to date. repaintRegion splits those strips at the
 * buffer edges, and paintClip draws tiles and then entities into each piece. paintWrapped then
 * copies the buffer to the screen in up to four pieces. setTiles must come before setCell, and
 * setStaticCapacity before addEntity; setCell and setStaticCapacity mark the view dirty so the
 * next paint redraws the whole buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellLayer {
    private final boolean buffered;
    private final int viewWidth;
    private final int viewHeight;
    private final boolean wrapCache;
    private final boolean skipTiles;
    /**
     * Map pixel coordinates of the view's top-left corner; the next paint brings the buffer up to
     * date with whatever is set here.
     */
    public int viewX;
    public int viewY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Position the buffer contents currently match; scrollView compares it with viewX and viewY to
     * find what must be repainted.
     */
    private int lastViewX;
    private int lastViewY;
    /**
     * When set, scrollView treats the next paint as a jump of a full view in each axis, so the
     * whole buffer is regenerated.
     */
    private boolean viewDirty;
    private int numColumns;
    private int numRows;
    /**
     * One entry per map cell in row-major order; only the low 12 bits are read, 0 means an empty
     * cell and n draws tile n-1 of the tile image.
     */
    private short[] cells;
    private Image tilesImage;
    /**
     * Top-left pixel of each tile inside the tile image, indexed by tile number.
     */
    private char[] tileSrcX;
    private char[] tileSrcY;
    private int tileWidth;
    private int tileHeight;
    private int staticCount;
    private Drawable2[] staticEntities;
    private short[] entOffX;
    private short[] entOffY;
    private short[] entWidth;
    private short[] entHeight;
    private short[] entMapX;
    private short[] entMapY;
    private byte[] entTransform;
    /**
     * Holds one key per added entity, with a position in the high half and the entity's slot in
     * the low half.
     */
    private int[] sortKeys;
    /**
     * Largest entity extent along the sort axis; paintEntities widens its search by it so that
     * entities starting before a region but reaching into it are found.
     */
    private int maxExtent;
    private boolean sortDirty;
    private boolean sortByY;
    /**
     * Scratch list of entity slots found visible by the current paintEntities call.
     */
    private int[] visibleIdx;
    private boolean hidden;

    /**
     * Builds a buffered layer with tile drawing enabled and the wrap flag off.
     */
    public static CellLayer create(int w, int h) {
        return new CellLayer(true, false, false, w, h);
    }

    private CellLayer(boolean buffered, boolean caching, boolean wrap, int w, int h) {
        this.buffered = buffered;
        this.viewWidth = w;
        this.viewHeight = h;
        if (buffered && this.buffer == null) {
            this.buffer = GameEngine.createImage(w, h, wrap, 0);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        this.wrapCache = buffered && wrap;
        // When true, no tile image or source tables are kept and tile drawing is skipped.
        this.skipTiles = caching;
    }

    public final void setViewPosition(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    public final void paint(Graphics g) {
        GameEngine.debugInfo = "CellLayer.viewWindowPaint()";

        // An unbuffered layer draws nothing here.
        if (this.buffered) {
            paintView(g);
        }

        GameEngine.debugInfo = null;
    }

    private void paintView(Graphics g) {
        // The buffer must be current before it is copied out.
        scrollView();
        paintWrapped(g);
    }

    // the buffer is used as a wrap-around cache, so it is copied out in up to four pieces
    private void paintWrapped(Graphics g) {
        // The buffer cell holding the view's top-left corner; with viewWidth 176 and viewX 200,
        // modX is 24, so buffer columns 24-175 go to screen columns 0-151 and buffer columns 0-23
        // go to screen columns 152-175.
        int modX = this.viewX % this.viewWidth;
        int modY = this.viewY % this.viewHeight;

        // When a remainder is zero that axis needs no split, giving one or two copies instead of
        // four.
        if (modX == 0) {
            if (modY == 0) {
                GameEngine.drawImageRegion(this.buffer, 0, 0, this.viewWidth, this.viewHeight, g, 0, 0);
                return;
            }

            int splitY = this.viewHeight - modY;
            GameEngine.drawImageRegion(this.buffer, 0, modY, this.viewWidth, splitY, g, 0, 0);
            GameEngine.drawImageRegion(this.buffer, 0, 0, this.viewWidth, modY, g, 0, splitY);
            return;
        }

        if (modY == 0) {
            int splitX = this.viewWidth - modX;
            GameEngine.drawImageRegion(this.buffer, modX, 0, splitX, this.viewHeight, g, 0, 0);
            GameEngine.drawImageRegion(this.buffer, 0, 0, modX, this.viewHeight, g, splitX, 0);
            return;
        }

        int splitY = this.viewHeight - modY;
        int splitX = this.viewWidth - modX;
        GameEngine.drawImageRegion(this.buffer, modX, modY, splitX, splitY, g, 0, 0);
        GameEngine.drawImageRegion(this.buffer, 0, modY, modX, splitY, g, splitX, 0);
        GameEngine.drawImageRegion(this.buffer, modX, 0, splitX, modY, g, 0, splitY);
        GameEngine.drawImageRegion(this.buffer, 0, 0, modX, modY, g, splitX, splitY);
    }

    private void scrollView() {
        int genX;
        int genY;
        int w;
        int h;
        if (this.viewDirty) {
            // Pretending the previous position was one full view up and to the left forces w and h
            // below to equal the view size.
            this.viewDirty = false;
            this.lastViewX = this.viewX - this.viewWidth;
            this.lastViewY = this.viewY - this.viewHeight;
        }

        if (this.lastViewX == this.viewX && this.lastViewY == this.viewY) {
            return;
        }

        genX = this.viewX;
        // Width of the newly exposed vertical strip, clamped to the view width; moving right from
        // 100 to 108 with viewWidth 176 gives w 8 and genX 108 + 168 = 276, the right edge, while
        // moving left from 108 to 100 gives genX 100, the left edge.
        w = Math.min(this.viewWidth, Math.abs(this.lastViewX - this.viewX));
        if (this.lastViewX < this.viewX) {
            genX += this.viewWidth - w;
        }
        this.lastViewX = this.viewX;

        genY = this.viewY;
        h = Math.min(this.viewHeight, Math.abs(this.lastViewY - this.viewY));
        if (this.lastViewY < this.viewY) {
            genY += this.viewHeight - h;
        }
        this.lastViewY = this.viewY;

        // A move of a whole view in both axes replaces every buffer pixel, so one full repaint is
        // enough.
        if (w == this.viewWidth && h == this.viewHeight) {
            repaintRegion(this.viewX, this.viewY, w, h);
            return;
        }

        // The vertical and horizontal strips are repainted separately, and the corner where they
        // meet is drawn by both calls.
        if (w > 0) {
            repaintRegion(genX, this.viewY, w, this.viewHeight);
        }
        if (h > 0) {
            repaintRegion(this.viewX, genY, this.viewWidth, h);
        }
    }

    private void repaintRegion(int x, int y, int w, int h) {
        // Buffer coordinates of the region's top-left corner; excessX and excessY are how far the
        // region runs past the buffer's right and bottom edges.
        int modX = x % this.viewWidth;
        int modY = y % this.viewHeight;
        int excessX = modX + w - this.viewWidth;
        int excessY = modY + h - this.viewHeight;

        // The part past an edge wraps to buffer coordinate 0; with viewWidth 176, x 340 and w 20,
        // modX is 164 and excessX 8, so map columns 340-351 go to buffer columns 164-175 and map
        // columns 352-359 go to buffer columns 0-7.
        if (excessX <= 0) {
            if (excessY <= 0) {
                paintClip(this.bufferGraphics, x, y, modX, modY, w, h);
                return;
            }

            int normalH = h - excessY;
            paintClip(this.bufferGraphics, x, y, modX, modY, w, normalH);
            paintClip(this.bufferGraphics, x, y + normalH, modX, 0, w, excessY);
            return;
        }

        int normalW = w - excessX;
        if (excessY <= 0) {
            paintClip(this.bufferGraphics, x, y, modX, modY, normalW, h);
            paintClip(this.bufferGraphics, x + normalW, y, 0, modY, excessX, h);
            return;
        }

        int normalH = h - excessY;
        paintClip(this.bufferGraphics, x, y, modX, modY, normalW, normalH);
        paintClip(this.bufferGraphics, x, y + normalH, modX, 0, normalW, excessY);
        paintClip(this.bufferGraphics, x + normalW, y + normalH, 0, 0, excessX, excessY);
        paintClip(this.bufferGraphics, x + normalW, y + normalH - normalH, 0, modY, excessX, normalH);
    }

    private void paintClip(Graphics g, int x, int y, int clipX, int clipY, int w, int h) {
        // The clip confines drawing to this buffer rectangle, so entities overlapping it cannot
        // draw outside it.
        g.setClip(clipX, clipY, w, h);
        if (!this.hidden) {
            // Tiles are drawn before entities so entities appear on top.
            if (this.cells != null) {
                GameEngine.debugInfo = "CellLayer.paintTilesRegion()";
                paintTiles(g, x, y, clipX, clipY, w, h);
            }
            if (this.staticCount > 0) {
                GameEngine.debugInfo = "CellLayer.paintStaticEntitiesRegion()";
                paintEntities(x, y, clipX, clipY, w, h, g);
            }
        }
    }

    private void paintTiles(Graphics g, int x, int y, int clipX, int clipY, int w, int h) {
        // Columns colFirst to colLast and rows 0 to rowLast span the cells the region touches;
        // cellIdx starts at the bottom-right one.
        int colLast = (x + w - 1) / this.tileWidth;
        int colFirst = x / this.tileWidth;
        int cellIdx = colLast + ((y + h - 1) / this.tileHeight * this.numColumns);
        int rowLast = (y + h - 1) / this.tileHeight - y / this.tileHeight;
        int offX = x % this.tileWidth;
        int offY = y % this.tileHeight;
        int modX = offX;
        int modY = offY;

        // Pixels of the last column's tile that lie past the region's right edge, as a
        // non-negative remainder; tileWidth 16, offX 5 and w 20 give -25 % 16 = -9, corrected to
        // 7, since two tiles cover 32 pixels but only 25 are needed.
        int padRight = -(offX + w) % this.tileWidth;
        if (padRight < 0) padRight += this.tileWidth;

        int padBottom = -(offY + h) % this.tileHeight;
        if (padBottom < 0) padBottom += this.tileHeight;

        // Buffer position of the bottom-right cell's top-left corner, which lies offX left of and
        // offY above the clip origin when measured from the first cell.
        int curX = clipX - offX + this.tileWidth * (colLast - colFirst);
        int curY = clipY - offY + this.tileHeight * rowLast;

        // walks the visible cells backwards, from the bottom-right corner
        for (int row = rowLast; row >= 0; --row) {
            for (int col = colLast - colFirst; col >= 0; --col) {
                short cell = this.cells[cellIdx];
                int tileId = cell & 4095;
                --cellIdx;
                // Empty cells draw nothing but still step curX so later tiles stay aligned.
                if (tileId <= 0) {
                    curX -= this.tileWidth;
                    continue;
                }

                --tileId;
                int insetLeft = 0;
                int insetTop = 0;
                int insetRight = 0;
                int insetBottom = 0;
                // Edge tiles are cropped by these insets so only the part inside the region is
                // copied from the tile image.
                if (col == 0) insetLeft = modX;
                if (col == colLast - colFirst) insetRight = padRight;
                if (row == 0) insetTop = modY;
                if (row == rowLast) insetBottom = padBottom;

                if (!this.skipTiles) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawRegion(this.tilesImage, insetLeft + this.tileSrcX[tileId], insetTop + this.tileSrcY[tileId],
                            this.tileWidth - insetLeft - insetRight, this.tileHeight - insetTop - insetBottom, 0,
                            curX + insetLeft, curY + insetTop, 20);
                }
                curX -= this.tileWidth;
            }
            // The inner loop left cellIdx one cell before this row's first column; with 10 columns
            // and a span of 3 this adds -7, stepping -10 per row in total to the last column of
            // the row above.
            cellIdx += 1 + (colLast - colFirst) - this.numColumns;
            curX += this.tileWidth * (colLast - colFirst + 1);
            curY -= this.tileHeight;
        }
    }

    public final void setTiles(int columns, int rows, Image tilesImage, int tileWidth, int tileHeight) {
        if (tilesImage == null) {
            throw new NullPointerException("Tiles image specified is null");
        }
        int imgWidth = tilesImage.getWidth();
        int imgHeight = tilesImage.getHeight();

        if (imgWidth % tileWidth != 0) {
            throw new IllegalArgumentException("Image width:" + imgWidth + " is not an integer multiple of tile width:" + tileWidth);
        }
        if (imgHeight % tileHeight != 0) {
            throw new IllegalArgumentException("Image height:" + imgHeight + " is not an integer multiple of tile height:" + tileHeight);
        }
        // The map must be at least as large as the view in each axis.
        if (this.viewWidth > columns * tileWidth) {
            throw new IllegalArgumentException("View window:" + this.viewWidth + " is wider than " + columns * tileWidth + " = numColumns:" + columns + " * tileWidth:" + tileWidth);
        }
        if (this.viewHeight > rows * tileHeight) {
            throw new IllegalArgumentException("View window:" + this.viewHeight + " is taller than " + rows * tileHeight + " = numRows:" + rows + " * tileHeight:" + tileHeight);
        }

        // Replacing the tiles discards every cell, and the new cell array starts all zero, that
        // is, all empty.
        clearTiles();
        this.numColumns = columns;
        this.numRows = rows;
        this.cells = new short[columns * rows];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // Tiles are numbered row by row across the image; a 64 by 32 image of 16-pixel tiles holds
        // 8 tiles, and tile 5 has its source at (16, 16).
        int numTiles = imgWidth / this.tileWidth * (imgHeight / this.tileHeight);
        int stopX = imgWidth - this.tileWidth;
        int stopY = imgHeight - this.tileHeight;

        if (this.skipTiles) {
            return;
        }

        this.tilesImage = tilesImage;
        this.tileSrcX = new char[numTiles];
        this.tileSrcY = new char[numTiles];

        int idx = 0;
        for (int y = 0; y <= stopY; y += this.tileHeight) {
            for (int x = 0; x <= stopX; x += this.tileWidth) {
                this.tileSrcX[idx] = (char) (0 + x);
                this.tileSrcY[idx] = (char) (0 + y);
                ++idx;
            }
        }
    }

    private void clearTiles() {
        this.cells = null;
        if (this.skipTiles) {
            return;
        }
        this.tilesImage = null;
        this.tileSrcX = null;
        this.tileSrcY = null;
    }

    public final void setCell(int col, int row, int tileIndex) {
        // Cells are row-major, so column 3, row 2 on a 10-column map is entry 23.
        this.cells[row * this.numColumns + col] = (short) tileIndex;
        this.viewDirty = true;
    }

    public final void setStaticCapacity(int capacity) {
        // Entities are sorted along the longer axis of the map in pixels: Y when the map is taller
        // than it is wide, otherwise X.
        resetStatic(capacity, this.numRows * this.tileHeight > this.numColumns * this.tileWidth);
    }

    private void resetStatic(int capacity, boolean sortByY) {
        this.staticCount = 0;
        this.staticEntities = null;
        this.entOffX = null;
        this.entOffY = null;
        this.entWidth = null;
        this.entHeight = null;
        this.entMapX = null;
        this.entMapY = null;
        this.entTransform = null;
        this.sortKeys = null;
        this.maxExtent = 0;
        this.sortDirty = true;
        this.visibleIdx = null;

        this.viewDirty = true;

        // A capacity of zero or less leaves no entity arrays, so no entities can be added.
        if (capacity <= 0) {
            return;
        }

        this.sortByY = sortByY;
        this.staticEntities = new Drawable2[capacity];
        this.entOffX = new short[capacity];
        this.entOffY = new short[capacity];
        this.entWidth = new short[capacity];
        this.entHeight = new short[capacity];
        this.entMapX = new short[capacity];
        this.entMapY = new short[capacity];
        this.entTransform = new byte[capacity];
        this.sortKeys = new int[capacity];
        this.visibleIdx = new int[capacity];
    }

    public final void addEntity(Drawable2 entity, int mapX, int mapY, int transform) {
        int offX = entity.getOffsetX(transform);
        int offY = entity.getOffsetY(transform);
        int w = entity.getWidth(transform);
        int h = entity.getHeight(transform);
        // sx and sy are the top-left of the entity's bounding box in map coordinates for the given
        // transform.
        int sx = mapX + offX;
        int sy = mapY + offY;

        // Each add writes the next free slot, so at most the capacity given to setStaticCapacity
        // fits.
        this.staticEntities[this.staticCount] = entity;
        this.entOffX[this.staticCount] = (short) offX;
        this.entOffY[this.staticCount] = (short) offY;
        this.entWidth[this.staticCount] = (short) w;
        this.entHeight[this.staticCount] = (short) h;
        this.entMapX[this.staticCount] = (short) sx;
        this.entMapY[this.staticCount] = (short) sy;
        // Only the low two transform bits are kept.
        this.entTransform[this.staticCount] = (byte) (transform & 3);

        // sort key: position along the longer map axis in the high 16 bits, entity index in the low 16 bits
        this.sortKeys[this.staticCount] = (this.sortByY ? sy : sx) << 16 | this.staticCount;
        // Keeps the largest size along the sort axis for the widened search in paintEntities.
        this.maxExtent = Math.max(this.maxExtent, this.sortByY ? h : w);
        this.staticCount++;
        this.sortDirty = true;
    }

    private void paintEntities(int x, int y, int clipX, int clipY, int w, int h, Graphics g) {
        // Keys are put in order again only when an entity has been added since the last paint.
        if (this.sortDirty) {
            GameEngine.combSort(this.sortKeys, this.staticCount);
            this.sortDirty = false;
        }

        int right = x + w;
        int bottom = y + h;
        int limit = this.sortByY ? bottom : right;

        int count = 0;
        // Starting the scan maxExtent before the region catches entities that begin earlier but
        // still reach into it; with Y sorting, y 200 and maxExtent 48, the scan starts at position
        // 152.
        int searchVal = ((this.sortByY ? y : x) - this.maxExtent) << 16;
        int idx = GameEngine.binarySearch(this.sortKeys, this.staticCount - 1, searchVal);

        while (idx < this.staticCount) {
            int key = this.sortKeys[idx];
            // Keys are in position order, so the first one at or past the region's far edge ends
            // the scan.
            if ((key >> 16) >= limit) break;

            int index = key & 0xFFFF;
            int ex = this.entMapX[index];
            int ey = this.entMapY[index];

            // The sort-axis window only narrows the search; this full rectangle overlap test
            // decides visibility.
            if (ex < right && ey < bottom && x < ex + this.entWidth[index] && y < ey + this.entHeight[index]) {
                this.visibleIdx[count++] = index;
            }
            ++idx;
        }

        // Sorting the slots restores insertion order, so later-added entities are drawn over
        // earlier ones.
        GameEngine.combSort(this.visibleIdx, count);
        // dx and dy convert map coordinates to buffer coordinates; map x 340 drawn at clipX 164
        // gives dx 176.
        int dx = x - clipX;
        int dy = y - clipY;

        for (int k = 0; k < count; ++k) {
            int index = this.visibleIdx[k];
            // Subtracting the stored offset turns the bounding-box corner back into the anchor
            // point given to addEntity.
            this.staticEntities[index].paint(g, this.entMapX[index] - this.entOffX[index] - dx,
                    this.entMapY[index] - this.entOffY[index] - dy, this.entTransform[index]);
        }
    }
}
