/*
 * Runs a full-screen MIDP game loop on its own thread and gives a subclass game shared services:
 * polled key state, frame timing, letterboxed drawing helpers, record-store persistence, a
 * bit-packed level decoder and a persistent text log. The constructor starts the thread, which
 * waits until showNotify sets started. After that, each pass handles queued pause and show events,
 * updates timing, runs updateGame and the scene, and draws through renderScene before
 * flushGraphics. Key events arrive on the UI thread and are buffered in newKeyState under
 * inputLock until updateKeys swaps them in. Crash reports are written to the text log and shown
 * again on the next start.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses implement renderScene for drawing and updateGame for one logic step; both are reached
 * only from the game thread's run loop.
 */
public abstract class GameEngine extends GameCanvas implements Runnable {

    /**
     * Lifecycle state shared by the UI thread and the game thread. Only RUNNING lets
     * handleVisibility queue pause and show events, and EXITED ends the loop and turns every later
     * event into a no-op.
     */
    private static final byte OFF = 0, RUNNING = 3, EXITED = 4;
    /**
     * Interval at which updateRestore polls the scene for readiness after a resume.
     */
    private static final int RESTORE_POLL_MS = 500;

    protected static final int EVENT_INIT = 0;
    protected static final int EVENT_PAUSE = 1;
    protected static final int EVENT_SHOW = 2;
    protected static final int EVENT_DEATH = 3;
    protected static final int EVENT_RESTORE = 5;

    /** record store id used for the persistent text log */
    private static final int TEXT_STORE_ID = -7;

    public volatile boolean needsRedraw; // true when the current frame must be fully redrawn
    public Scene scene;
    public MIDlet midlet;
    private static volatile byte state;
    /**
     * Set by showNotify; run spins on it, so the loop starts only after the canvas has been shown.
     */
    private static volatile boolean started;
    /**
     * Cleared by shutdown; processPauseResume returns early when it is null.
     */
    public static Thread gameThread;
    
    /**
     * Time of the previous updateTiming call. It stays zero until the first timed frame, and run
     * uses that to decide whether to show the saved log.
     */
    private long lastTickTime;
    public abstract void renderScene(final Graphics g);

    /**
     * Always throws. With a cause, the message holds the text and the cause's string on separate
     * lines.
     */
    public static void fail(final Throwable problem, final String text) {
        if (problem == null) {
            throw new RuntimeException(text);
        }
        throw new RuntimeException("\n" +text+ "\n" + problem);
    }

    /**
     * Drained in insertion order by runPending while the lock is held.
     */
    private Vector pendingRunnables;
    private Object lock;

    private volatile boolean runnablePending;
    private volatile boolean pendingReset;
    private volatile byte[] newData;
    /**
     * Returns the monitor that guards the pending queue, creating it on the first call.
     */
    private Object getLock() {
        if (lock == null) {
            lock = new Object();
        }
        return lock;
    }
    public final void runPending() {
        // The volatile flags are read without locking, so when nothing is pending no monitor is
        // entered on each frame.
        if (!pendingReset && !runnablePending) {
            return;
        }
        synchronized(getLock()) {
            // A pending reset drops the buffered newData before any queued runnable executes.
            if (pendingReset) {
                pendingReset = false;
                newData = null;
            }

            if (runnablePending && pendingRunnables != null) {
                // Each element is removed before it runs, so a runnable that throws is not run
                // again on the next call.
                while (!pendingRunnables.isEmpty())
                {
                    final Runnable next = (Runnable) pendingRunnables.elementAt(0);
                    pendingRunnables.removeElementAt(0);
                    next.run();
                }
                runnablePending = false;
            }
        }
    }

    public GameEngine(final MIDlet midlet) {
        // Passing false keeps normal key events flowing to keyPressed and keyReleased rather than
        // suppressing game keys.
        super(false);
        // Frame timing defaults to a 10 ms minimum and a 100 ms maximum; clampFrameTimes then
        // orders and bounds them.
        frameTime = 10;
        minFrame = 10;
        maxFrame = 100;
        minFrameConfig = minFrame;
        maxFrameConfig = maxFrame;
        // -1 means no visibility event is waiting for processPauseResume.
        pendingEvent = -1;
        lastVisibility = EVENT_SHOW;

        setFullScreenMode(true);

        // Static handle to the most recently constructed engine; run clears it after shutdown.
        instance = this;
        this.midlet = midlet;

        state = OFF;
        started = false;
        // The thread starts at once, but run does nothing until showNotify sets started.
        gameThread = new Thread(this);
        gameThread.start();
        clampFrameTimes();
        // Sizes the view to the full screen, then marks it as not explicitly set. run applies the
        // full-screen default again unless setViewSize is called before the first frame.
        setViewSize(-1, -1);
        isViewSet = false;
    }

    /**
     * Sleeps for the given time; longer waits yield to other threads first.
     */
    public static void sleep(final int milliseconds) {
        // Zero and negative durations return at once, and an interrupt only ends the sleep early.
        if(milliseconds > 0) {
            if (milliseconds >= 50) {
                Thread.yield();
            }
            try {
                Thread.sleep(milliseconds);
            } catch (final java.lang.InterruptedException e) {
            }
        }
    }   

    /**
     * Shared cursors for big-endian int packing. Callers allocate the buffers and set the
     * positions, and each int call advances its position by four.
     */
    public static byte[] readBuffer, writeBuffer;
    public static int readPos, writePos;

    public static void writeInt(final int i) {
        // The high byte is written first, so 0x01020304 is stored as 1, 2, 3, 4.
        writeBuffer[writePos++] = (byte) (i>>24);
        writeBuffer[writePos++] = (byte) (i>>16);
        writeBuffer[writePos++] = (byte) (i>>8);
        writeBuffer[writePos++] = (byte) (i);
    }
    public static int readInt() {
        // Only the first byte keeps its sign, which restores negative values; the other three are
        // masked to 0..255 before shifting.
        return ((readBuffer[readPos++]<<24)|((readBuffer[readPos++]&0xff)<<16)|((readBuffer[readPos++]&0xff)<<8)|(readBuffer[readPos++]&0xff));
    }

    /**
     * Sorts the first n entries ascending, comb sort with a shrink factor of 197/256.
     */
    public static void combSort(final int[] data, final int n) {
        // Each pass shrinks the gap to about 77 percent. For n = 10 the gaps go 7, 5, 3, 2, 1,
        // then passes at gap 1 repeat until one makes no swap, which finishes as a bubble sort.
        int gap = n;
        final int last = n - 1;
        boolean swap;
        do {
            // Once the gap reaches 1 it is kept. For n = 1 it drops to 0, which compares the
            // single element with itself and then exits.
            if (gap != 1)
                gap = ((gap*197)>>8);
            swap = false;
            // Compares each pair that is gap apart, walking from the end of the range down to
            // index 0.
            for (int i = last - gap, j = last; i >= 0; i--, j--) {
                if (data[i] > data[j]) {
                    final int tmp = data[i];
                    data[i] = data[j];
                    data[j] = tmp;
                    swap = true;
                }
            }
        } while (swap || gap > 1);
    }
    public static boolean intersects(final int l1, final int t1, final int w1, final int h1, final int l2, final int t2, final int w2, final int h2) {
        // Rectangles are half-open, so edges that only touch do not count: (0,0,10,10) and
        // (10,0,5,5) give 10 < 10, which is false.
        return (l1 < l2+w2 && l2 < l1+w1 && t1 < t2+h2 && t2 < t1+h1);
    }
    public static void appendInt(final StringBuffer sb, final int i) {
        // With no padding, only the digits are written.
        appendInt(sb, i, 0);
    }
    public static void appendInt(final StringBuffer sb, final int i, final int n) {
        // Inserting at the current length appends.
        insertInt(sb, i, n, sb.length());
    }

    /**
     * Inserts the decimal digits of i at pos, padded with zeros to at least n digits.
     * Values below 65536 are divided by 10 with a multiply and shift.
     */
    public static void insertInt(final StringBuffer sb, int i, int n, int pos) {
        // The minus sign goes in first and pos moves past it, so padding zeros land between the
        // sign and the digits, and n counts digits only.
        if (i < 0) {
            i = -i;
            sb.insert(pos, '-');
            pos++;
        }
        while (i >= 65536) {
            // Each digit is inserted at the same pos, least significant first, so earlier digits
            // shift right and the number reads in order.
            sb.insert(pos, (char)('0'+i%10));
            n--;
            i /= 10;
        }
        int next;
        do {
            // For i below 65536, i*52429 fits in 32 unsigned bits, and >>> 19 equals i/10. For i =
            // 1234 this gives 123, and 1234 - 123*10 = 4 is the digit inserted.
            next = (i*52429)>>>(16+3);
            sb.insert(pos, (char)('0'+i-((next<<3)+(next<<1))));
            n--;
            i = next;
        } while (i != 0);
        // Pads with zeros in front of the digits, so 7 with n = 3 gives 007.
        for (;n>0; n--) {
            sb.insert(pos, '0');
        }
    }

    public static byte[] loadRecord(final int id) {
        byte[] data = null;
        int byteCount;
        RecordStore rs = null;
        try {
            // Opens the store named by the decimal id without creating it. A missing store throws,
            // and the method then returns null.
            rs = RecordStore.openRecordStore(String.valueOf(id), false);
            if (rs != null) {
                // Records are concatenated in id order into one array sized by a first pass over
                // all record sizes. saveRecord always recreates the store, so its ids run from 1
                // to n.
                final int n = rs.getNumRecords();
                int k = 0;
                for (int i = 1; i <= n; i++) { // record id starts with 1
                    k += rs.getRecordSize(i);
                }
                data = new byte[k];
                for (int i = 1, j = 0; i <= n; i++) { // record id starts with 1
                    byteCount = rs.getRecord(i, data, j);
                    j += byteCount;
                }
            }
        } catch(final Exception e1) {
            // Any failure while reading discards partial data and yields null, while a store with
            // no records yields an empty array.
            data = null;
        }
        // The store is closed in every case, and errors from closing are ignored.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch(final Exception e2) {
        }
        return data;
    }
    public static boolean saveRecord(final int id, final byte[] data) {
        int i, max, byteCount, offset;
        final String name = String.valueOf(id);
        boolean ok = true;
        RecordStore rs = null;
        try {
            // Deleting any existing store first makes the new records start again at id 1, which
            // the 1..n loop in loadRecord relies on.
            final String[] rsList = RecordStore.listRecordStores();
            if (rsList != null) {
                for (i = 0; i < rsList.length; i++) {
                    if (name.equals(rsList[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            
            // A null array only deletes the store. An empty array creates the store with no
            // records, which loadRecord then reads as a zero-length array.
            if (data != null) {
                rs = RecordStore.openRecordStore(name, true);
                // the data is split into records of at most 147456 bytes
                max = ((data.length + 147456 - 1) / 147456);

                // For 300000 bytes this gives 3 records of 147456, 147456 and 5088 bytes.
                offset = 0;
                for (i = 1; i <= max; i++) {// -- record id starts with 1
                    byteCount = data.length - offset;
                    if (byteCount > 147456) {
                        byteCount = 147456;
                    }
                    rs.addRecord(data, offset, byteCount);
                    offset += byteCount;
                }
            }
        } catch(final Exception ex) {
            // Returns false on any record store error; records already written stay in the store.
            ok = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch(final Exception ex) {
        }
        return ok;
    }
    /**
     * Only the first call has an effect: it sets initialized, and later calls leave initialized as
     * processPauseResume and updateRestore set it.
     */
    public synchronized final void requestInit() {
        if (!initRequested) {
            initRequested = true;
            initialized = true;
        }
    }

    /**
     * Appends a message to the persistent text log.
     */
    public final void saveText(final String add) {
        try {
            // Blank or whitespace-only messages are not stored.
            if (add == null || add.trim().length() == 0) {
                return;
            }

            int i, prevSize, count;
            // The log is a 2-byte big-endian message count followed by each message as a 2-byte
            // length and two bytes per char. A missing or empty store starts from a zero count.
            byte[] oldData = loadRecord(TEXT_STORE_ID);
            if (oldData == null || oldData.length == 0) {
                oldData = new byte[2];
            }
            prevSize = oldData.length;
            count = add.length();
            // This local array, not the field of the same name, receives the old log plus 2 +
            // 2*count new bytes, so the whole log is rewritten on every call.
            final byte[] newData = new byte[prevSize + 2 + (count<<1)];
            System.arraycopy(oldData, 0, newData, 0, prevSize);
            // Increments the 16-bit count in place, carrying into the high byte when the low byte
            // wraps to zero.
            if (++newData[1] == 0) {
                newData[0]++;
            }
            i = prevSize;
            newData[i++] = (byte) (count>>8);
            newData[i++] = (byte) count;
            for (int j = 0; j < count; j++) {
                final char c = add.charAt(j);
                newData[i++] = (byte) (c>>8);
                newData[i++] = (byte) c;
            }
            // Errors here are swallowed, so a failure while logging from reportCrash does not
            // raise a second exception.
            saveRecord(TEXT_STORE_ID, newData);
        } catch(final Throwable t) {
        }
    }

    /**
     * Discard all text saved persistently.
     */
    public final void clearText() {
        try {
            // Marks the log for reload, so the next paintText shows the now empty log.
            textDirty = true;
            saveRecord(TEXT_STORE_ID, new byte[0]);
        } catch(final Throwable t) {
        }
    }

    private boolean hasSavedText() {
        boolean empty;
        try {
            final byte[] saved = loadRecord(TEXT_STORE_ID);
            empty = saved == null || saved.length == 0;
        } catch (final Throwable e) {
            empty = true;
        }

        // Also gated by autoShowText; a read error counts as an empty log.
        return autoShowText && !empty;
    }

    /**
     * Reads the saved log as numbered lines, newest first, and clears it.
     */
    private String loadText() {
        String text = "";
        try {
            int i, j, max, n, k;

            // Each message is placed in front of the ones before it. Two saved messages A then B
            // come out as "2: B" on the first line and "1: A" on the second.
            final byte[] newData = loadRecord(TEXT_STORE_ID);
            if (newData != null && newData.length > 0) {
                max = ((newData[0]&0xff)<<8) + (newData[1]&0xff);
                i = 2;
                // Capacity estimate: four chars per message for the number prefix, plus one char
                // per two stored bytes.
                final StringBuffer buffer = new StringBuffer((max<<2) + (newData.length>>1));
                for (j = 0; j < max; j++) {
                    n = ((newData[i]&0xff)<<8) + (newData[i+1]&0xff);
                    i += 2;
                    // The newline goes in first, then the chars at positions 0..n-1 ahead of it,
                    // then the prefix in front of those.
                    buffer.insert(0, '\n');
                    for (k = 0; k < n; k++) {
                        // Rebuilds each char from its high and low byte; the char cast drops the
                        // sign that the high byte carries into the int.
                        buffer.insert(k, (char) ((newData[i]<<8)|(newData[i+1]&0xff)));
                        i += 2;
                    }
                    buffer.insert(0, ": ");
                    buffer.insert(0, Integer.toString(j + 1));
                }
                text = buffer.toString();
            }
            // Loading consumes the log: after a successful read the store is emptied, even when it
            // was already empty or missing.
            saveRecord(TEXT_STORE_ID, new byte[0]);// Clear Texts
        } catch(final Throwable e) {
        }
        return text;
    }

    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int TEXT_MENU_INSET = 5;
    private String text;
    /**
     * Pairs of start offset and length into text, one pair per wrapped line, plus one trailing
     * zero-length pair.
     */
    private short[] lines;
    /**
     * Index of the first visible line.
     */
    private int scrollPos;
    /**
     * Set by paintText when the last line fits on screen, which stops further scrolling down.
     */
    private boolean atEnd;
    private int lineHeight;
    private boolean isShown;
    /**
     * Clip bounds in inclusive pixel coordinates, written by drawClippedLine and read by
     * computeOutcode.
     */
    private static int clipLeft;
    private static int clipBottom;
    private static int clipRight;
    private static int clipTop;
    /**
     * Show the saved log of messages this user has persistently saved.
     */
    public final void showText() {
        // Loading and layout are deferred to the next paintText through textDirty.
        isShown = true;
        textDirty = true;
    }

    private boolean updateText() {
        if (isShown) {
            // While the log is shown, this method polls keys itself, and run skips runPending and
            // updateGame.
            updateKeys();
            final int pressed = getPressedMask();
            // '*' or left soft key clears the log
            if ((pressed&0x8000400) != 0) {
                clearText();
            }
            // '*', '#' or a soft key closes the log
            if ((pressed&0x28000408) != 0) {
                isShown = false;
                requestRepaint();
            }
            final int held = getHeldMask();
            // up or '2' scrolls up, down or '8' scrolls down
            if ((held&0x40002) != 0) {
                if (scrollPos > 0) {
                    scrollPos--;
                    requestRepaint();
                }
            } else if ((held&0x1000040) != 0 && lines != null && scrollPos < (lines.length>>1)-1 && !atEnd) {
                scrollPos++;
                requestRepaint();
            }
        }
        
        // True tells run that the game may update this frame.
        return (!isShown);
    }

    public final boolean paintText(final Graphics g) {
        // A dirty log is reloaded, which also empties the store, and wrapped again before drawing.
        if (textDirty) {
            textDirty = false;
            text = loadText();
            computeText(g);
            requestRepaint();
        }
        // run copies repaintRequested into needsRedraw just before drawFrame, so the log is
        // repainted only on frames where a repaint was requested.
        if (needsRedraw && isShown) {
            final int w = getScreenWidth();
            final int h = getScreenHeight();
            g.setColor(0xff0000b0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffc0c0c0);
            final Font f = smallFont;
            g.setFont(f);
            // computeText always appends one spare pair, so n is at least 1 and the scrollbar
            // divisions below never divide by zero.
            final int n = (lines.length>>1);
            int i = scrollPos;
            // Draws from scrollPos downward until the lines run out or the screen is full.
            // Zero-length lines, such as blank ones, draw nothing but still take a row.
            for (int y = 0; i < n && y < h; y += lineHeight, i++) {
                final short start = lines[(i<<1)];
                final short length = lines[(i<<1)+1];
                if (length > 0) {
                    g.drawSubstring(text, start, length, 1, y, Graphics.TOP|Graphics.LEFT);
                }
            }
            // i == n means every remaining line was drawn.
            atEnd = (i == n);
            final int innerY = h - 1;
            g.drawRect(w - TEXT_MENU_INSET - 1, 0, TEXT_MENU_INSET, innerY);
            // The scrollbar thumb spans the visible fraction. With h = 320, 40 lines, scrollPos 10
            // and i = 30, it runs from 319*10/40 = 79 to 319*30/40 = 239.
            final int top = innerY*scrollPos/n;
            g.fillRect(w - TEXT_MENU_INSET, top, TEXT_MENU_INSET-1, innerY*i/n-top);
            g.setColor(0xffffff00);
            final Font font = g.getFont();
            final int y = h - lineHeight;
            g.drawString("*:Clear", 0, y, Graphics.TOP|Graphics.LEFT);
            g.drawString("#:Exit", w - font.stringWidth("#:Exit") - TEXT_MENU_INSET - 1, y, Graphics.TOP|Graphics.LEFT);
        }
        // Returns false while the log covers the screen, so drawFrame skips the game view.
        if (isShown) {
            return false;
        }
        return true;
    }

    /**
     * Splits the text into lines that fit the screen: the first pass counts them,
     * the second fills in start offset and length of each line.
     */
    private void computeText(final Graphics g) {
        requestRepaint();
        final Font f = smallFont;
        g.setFont(f);
        // With lines null, the first pass only counts; the second pass writes into the array sized
        // by the first.
        this.lines = null;
        final int n = text.length();
        // Leaves room for a 1-pixel left inset and the scrollbar: 240 - 1 - 5 - 1 = 233 pixels.
        final int maxWidth = getScreenWidth()-1-TEXT_MENU_INSET-1;
        for (int k = 0; k < 2; k++) {
            int count = 0;
            int lineEnd;
            boolean forceBreak;
            // A line that ended on a newline or a chosen space skips that char, so the next line
            // starts after it.
            for (int lastStart = 0; lastStart < n; lastStart = lineEnd+(forceBreak?1:0)) {
                lineEnd = lastStart;
                forceBreak = false;
                // Measures chars until the next one would pass maxWidth or a newline ends the
                // line.
                for (int w = 0; w <= maxWidth&&lineEnd < n; lineEnd++) {
                    final char c = text.charAt(lineEnd);
                    if (c == '\n') {
                        forceBreak = true;
                        break;
                    }
                    final int m = f.charWidth(c);
                    if (w+m > maxWidth) {
                        break;
                    }
                    w += m;
                }
                // Without a newline, the line is cut back to its last space inside it, so words
                // are not split. A word with no space before it on the line is cut at the width
                // limit.
                if (!forceBreak) {
                    final int lastSpace = text.lastIndexOf(' ', lineEnd);
                    if (lastSpace != -1 && lastSpace > lastStart && lastSpace < lineEnd) {
                        lineEnd = lastSpace;
                        forceBreak = true;
                    }
                }
                if (this.lines != null) {
                    this.lines[count] = (short) lastStart;
                    this.lines[count+1] = (short)(lineEnd-lastStart);
                }
                count += 2;
            }
            if (k == 0) {
                // The extra pair stays zero and serves as an empty last line.
                lines = new short[count+2];
            }
        }
        // A new layout resets scrolling to the top.
        scrollPos = 0;
        atEnd = false;
        lineHeight = f.getHeight();
    }

    public static Frame[] loadTiles(final int tilesRecordId) {
        return Resources.loadFrames(tilesRecordId);
    }

    public static Layer loadLayer(final int assetId) {
        return Resources.loadAnimationSet(assetId);
    }

    public static void drawImage(final Graphics g, final Image img, int x, int y, final int anchor) {
        // Anchors are applied by shifting to the top-left corner. VCENTER is 2, so
        // (anchor&VCENTER)>>1 is 1 and half the height is subtracted, while BOTTOM alone subtracts
        // the full height.
        if ((anchor&(Graphics.BOTTOM|Graphics.VCENTER)) != 0) {
            y -= img.getHeight()>>((anchor&Graphics.VCENTER)>>1);
        }
        // HCENTER is 1, so anchor&HCENTER halves the width for centring, while RIGHT alone
        // subtracts the whole width.
        if ((anchor&(Graphics.RIGHT|Graphics.HCENTER)) != 0) {
            x -= img.getWidth()>>(anchor&Graphics.HCENTER);
        }
        g.drawImage(img, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public static void drawRect(final Graphics g, final int x, final int y, final int width, final int height) {
        // Draws four clipped edges reaching one pixel past width and height, as Graphics.drawRect
        // does.
        drawClippedLine(g, x, y, x+width, y);
        drawClippedLine(g, x+width, y, x+width, y+height);
        drawClippedLine(g, x+width, y+height, x, y+height);
        drawClippedLine(g, x, y+height, x, y);
    }

    /**
     * drawRGB limited to the clip rectangle; if the data ends early the last row is drawn on its own.
     */
    public static void drawRgbClipped(final Graphics g, final int[] data, int offset, int scanlength, int x, int y, int width, int height, final boolean processAlpha) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        // The clip's right and bottom here are exclusive.
        final int clipR = clipX+g.getClipWidth();
        final int clipB = clipY+g.getClipHeight();
        // Each side that sticks out of the clip is cut off, and offset moves to match. For
        // example, x = -3 with a clip starting at 0 adds 3 to offset and removes 3 from width.
        if (x < clipX) {
            offset += (clipX-x);
            width -= (clipX-x);
            x = clipX;
        }
        if (y < clipY) {
            offset += (scanlength*(clipY-y));
            height -= (clipY-y);
            y = clipY;
        }
        if (x+width > clipR) {
            width = clipR-x;
        }
        if (y+height > clipB) {
            height = clipB-y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            // drawRGB needs only width values in the last row, but this test asks for a full
            // scanlength in every row. When the test fails, all rows but the last are drawn
            // normally, and the last row is drawn alone with scanlength 0, which needs only width
            // more values.
            if (offset + scanlength*height > data.length) {
                if (height > 1) {
                    height--;
                    g.drawRGB(data, offset, scanlength, x, y, width, height, processAlpha);
                    offset += scanlength*height;
                    y+=height;
                }
                g.drawRGB(data, offset, 0, x, y, width, 1, processAlpha);
            } else {
                g.drawRGB(data, offset, scanlength, x, y, width, height, processAlpha);
            }
        } catch(final Throwable e) {
            // Rethrows with every argument and the clip bounds in the message.
            StringBuffer msg = new StringBuffer();
            msg.append("g.drawRGB(rgbData.len=")
               .append(data.length).append(", offset:")
               .append(offset).append(", scanlength:")
               .append(scanlength).append(", x:")
               .append(x).append(", y:")
               .append(y).append(", width:")
               .append(width).append(", height:")
               .append(height).append(", processAlpha:")
               .append(processAlpha).append("), clip:")
               .append(clipX).append(",").append(clipY)
               .append(", ").append(clipR).append(",").append(clipB)
               .append(", error:").append(e);
            throw new RuntimeException(msg.toString());
        }
    }

    //Constants used to compute the outcode
    private static final byte OUTCODE_LEFT = 1;
    private static final byte OUTCODE_RIGHT = 2;
    private static final byte OUTCODE_BOTTOM = 4;
    private static final byte OUTCODE_TOP = 8;

    //Compute the outcode of (x, y)
    private static int computeOutcode(final int x, final int y) {
        int code = 0;
        if (y < clipTop) {
            code = OUTCODE_TOP;
        }
        if (y > clipBottom) {
            code |= OUTCODE_BOTTOM;
        }
        if (x > clipRight) {
            code |= OUTCODE_RIGHT;
        }
        if (x < clipLeft) {
            code |= OUTCODE_LEFT;
        }
        return code;
    }

    /**
     * Draws a line clipped to the current clip rectangle (Cohen-Sutherland);
     * lines entirely outside the clip are not drawn at all.
     * */
    public static void drawClippedLine(final Graphics g, int x1, int y1, int x2, int y2) {

        // Subtracting 1 makes the clip edges inclusive, matching the pixels drawLine can set.
        clipLeft = g.getClipX();
        clipTop = g.getClipY();
        clipRight = clipLeft+g.getClipWidth()-1;
        clipBottom = clipTop+g.getClipHeight()-1;

        // Each pass moves one outside endpoint onto the clip edge it crosses, until both endpoints
        // are inside (accept) or both share an outside side (reject).
        boolean accept = false;
        boolean done = false;
        int outcode1 = computeOutcode(x1, y1);
        int outcode2 = computeOutcode(x2, y2);
        do {
            if ((outcode1 | outcode2)== 0) {
                // Bitwise OR is 0. Trivially accept
                accept = true;
                done = true;
            } else if ((outcode1 & outcode2) != 0) {
                // Bitwise AND is not 0. Trivially reject and get out of loop
                done = true;
            } else {
                //failed both tests, so calculate the line segment to clip
                //from an outside point to an intersection with clip edge
                int x, y;

                //At least one endpoint is outside the clip rectangle; pick it.
                int outcodeOut = outcode1 == 0 ? outcode2 : outcode1;

                //Now find the intersection point;
                //use formulas y = y1 + slope * (x - x1), x = x1 + (1/slope)* (y - y1)
                if ((outcodeOut & OUTCODE_TOP) != 0) { //point is above the clip rectangle
                    // The AND test already failed, so the other endpoint is not also above the
                    // clip and y2 - y1 is not zero; the same reasoning holds for the other three
                    // divisions.
                    x = x1 + (x2 - x1) * (clipTop - y1) / (y2 - y1);
                    y = clipTop;
                } else if ((outcodeOut & OUTCODE_BOTTOM) != 0) { //point is below the clip rectangle
                    x = x1 + (x2 - x1) * (clipBottom - y1) / (y2 - y1);
                    y = clipBottom;
                } else if ((outcodeOut & OUTCODE_RIGHT) != 0) { //point is to the right of clip rectangle
                    y = y1 + (y2 - y1) * (clipRight - x1) / (x2 - x1);
                    x = clipRight;
                } else { // point is to the left of clip rectangle
                    y = y1 + (y2 - y1) * (clipLeft - x1) / (x2 - x1);
                    x = clipLeft;
                }

                //Now we move outside point to intersection point to clip
                //and get ready for next pass.
                if (outcodeOut == outcode1) {
                    x1 = x;
                    y1 = y;
                    outcode1 = computeOutcode(x1, y1);
                } else {
                    x2 = x;
                    y2 = y;
                    outcode2 = computeOutcode(x2, y2);
                }
            }
        } while (done == false);
        if (accept) {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    public static void drawImageRegion(final Image image, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final Graphics g, final int x, final int y) {
        g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public static Image createImage(final int width, final int height, final boolean hasAlpha, final int argb) {
        // Uses the Nokia DirectUtils call that returns a mutable image filled with the given
        // colour. Without alpha, the top byte is forced to 0xFF so the fill is opaque.
        return DirectUtils.createImage(width, height,
                (hasAlpha? argb:0xFF000000|argb));
    }

    public static void readPixels(final Image image, final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    //---------------- Level loading
    private String levelStage;
    /**
     * Taken from the header and reported in load errors.
     */
    private int fileVersion;
    /**
     * Counts consumed bits for the error message.
     */
    private int bitsRead;
    private DataInputStream levelStream;
    /**
     * The current byte and how many of its low bits are still unread.
     */
    private int bitBuffer;
    private int bitsLeft;

    public final void loadLevel(final int resourceId) {
        // levelStream is non-null only while a load is in progress, so this refuses a nested load.
        if (levelStream != null) {
            throw new IllegalStateException("Cannot load two levels simultaneously");
        }
        try {
            levelLoadResource(resourceId);
        } catch (final Throwable e) {
            // On failure, the stream is closed and cleared so a later load is allowed. The error
            // is then rethrown with the stage, the file version and the bit count, to help locate
            // the bad data.
            Resources.close(levelStream);
            levelStream = null;
            e.printStackTrace();
            throw new RuntimeException(new StringBuffer("error in levelLoadResource(file version:").append(fileVersion)
                    .append(", decoder version:").append(1).append(")").append(levelStage != null ? levelStage : "")
                    .append(", total number of bits read:").append(bitsRead).append(", error:").append(e).toString());
        }
    }

    public final void levelLoadResource(final int resourceId) {
        levelStage = null;
        // The sections below follow in a fixed order, each behind a presence bit, and every
        // decoded value reaches a callback except the global section's bits.
        levelStream = Resources.openStream(resourceId);
        bitBuffer = 0;
        bitsLeft = 0;
        final int header = levelReadBits(8);
        // the top header bit enables a check marker after each section
        final boolean checkMarkers = (header << 24) < 0;
        fileVersion = (header & 0x40) == 0 ? 0 : header & 0x3f;
        if (levelReadBoolean()) {
            levelStage = "levelCallbackGlobalEntity()";
            // The global section's 10 bits are read and not passed on.
            levelReadBits(10);
            if (checkMarkers) {
                levelCheckMarker();
            }
        }
        if (levelReadBoolean()) {
            levelStage = "levelCallbackTilesetHeader()";
            final int id = levelReadBits(8);
            final int unflippedSize = levelReadBits(12);
            final int origin = levelReadSignedBits(17);
            final int width = levelReadBits(10);
            final int height = levelReadBits(10);
            // The group is optional: a flag bit followed by 10 bits, otherwise -1.
            final int group = levelReadBoolean() ? levelReadBits(10) : -1;
            final int tilesUsed = levelReadBits(12);
            levelCallbackTilesetHeader(id, unflippedSize, origin, width, height, group);
            levelStage = new StringBuffer(" decoding tileset indexes unflippedSize:").append(unflippedSize).append(", tilesUsed:")
                    .append(tilesUsed).toString();
            // Slot 0 stays 0, so grid cells that store 0 map to no tile.
            final char[] tiles = new char[tilesUsed + 1];
            final int indexBits = levelReadBits(4);
            int count = 0;
            while (count < tilesUsed) {
                // Indexes are stored plus one. With unflippedSize 100, index 250 becomes 51 | 2 <<
                // 12.
                final int index = levelReadBits(indexBits) - 1;
                count++;
                // low 12 bits: index % unflippedSize + 1, upper bits: index / unflippedSize
                tiles[count] = (char) (index % unflippedSize + 1 | index / unflippedSize << 12);
            }
            levelStage = "levelCallbackTilesetEntity()";
            for (int i = 1; i <= tilesUsed; i++) {
                levelCallbackTilesetEntity(group, tiles[i]);
            }
            if (checkMarkers) {
                levelCheckMarker();
            }
            final int columns = levelReadBits(12);
            final int rows = levelReadBits(12);
            levelStage = "levelCallbackTileGridHeader()";
            levelCallbackTileGridHeader(columns, rows);
            levelStage = new StringBuffer(" after ").append(levelStage).toString();
            // The bit width of a grid cell is the bit length of tilesUsed, so 5 tiles need 3 bits
            // and values 0..5 fit.
            int tileBits = 0;
            for (int n = tilesUsed; n > 0; n >>= 1) {
                tileBits++;
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    levelCallbackTileGridEntity(x, y, tiles[levelReadBits(tileBits)]);
                }
            }
        }
        if (levelReadBoolean()) {
            // Object positions are linear indexes, split by stride into x and y relative to the
            // origin.
            final int stride = levelReadBits(16);
            final int originX = levelReadBits(10);
            final int originY = levelReadBits(10);
            final int groups = levelReadBits(10);
            final int deltaBits = levelReadBits(5);
            for (int groupIndex = 0; groupIndex < groups; groupIndex++) {
                levelStage = "levelCallbackLocalHeader()";
                final int type = levelReadBits(10);
                final int count = levelReadBits(12);
                levelCallbackLocalHeader(type, count);
                levelStage = new StringBuffer(" after ").append(levelStage).toString();
                // positions are stored as deltas from the previous one
                final int[] positions = new int[count];
                int position = 0;
                for (int i = 0; i < count; i++) {
                    // Deltas 5 and 70 give positions 5 and 75; with stride 64, the second lands at
                    // originX + 11, originY + 1.
                    positions[i] = position += levelReadBits(deltaBits);
                }
                levelStage = "levelCallbackLocalEntity()";
                for (int i = 0; i < count; i++) {
                    levelCallbackLocalEntity(type, originX + positions[i] % stride, originY + positions[i] / stride);
                }
                if (checkMarkers) {
                    levelCheckMarker();
                }
            }
        }
        // Clearing the stream marks the load as finished for the guard in loadLevel.
        Resources.close(levelStream);
        levelStream = null;
    }

    private void levelCheckMarker() {
        levelStage = new StringBuffer(" after ").append(levelStage).toString();
        // Each checked section ends with a 6-bit marker of value 37; any other value means the
        // section's bit reads went out of step.
        if (37 != levelReadBits(6)) {
            // Takes the callback name from the stage text, which at this point reads like " after
            // levelCallbackX()".
            final int start = levelStage.indexOf("levelCallback") + "levelCallback".length();
            final String name = levelStage.substring(start);
            fail(null, new StringBuffer("Wrong number of bits read in levelCallback").append(name)
                    .append(".  This is caused by reading an incorrect number of bytes using the levelRead...() methods.  You may have extra calls, be missing some calls, or be passing an an incorrect bit count into levelRead...() methods.")
                    .toString());
        }
    }

    public final int levelReadBits(final int count) {
        int result = 0;
        int remaining = count;
        // Takes bits from the current byte, fetching a new byte when it runs out, and fills the
        // result from its top bits down. Reading 3 bits with 2 left takes those 2 as the high
        // bits, then the top bit of the next byte.
        while (remaining > 0) {
            if (bitsLeft == 0) {
                try {
                    bitBuffer = levelStream.read();
                } catch (final Exception e) {
                    fail(e, "Problem reading bits");
                }
                bitsLeft = 8;
            }
            final int take = Math.min(remaining, bitsLeft);
            bitsRead += take;
            // Shift binds tighter than &, so this isolates the next take bits of the byte and
            // moves them to their place in the result.
            result |= (bitBuffer >> (bitsLeft -= take) & ~(-1 << take)) << (remaining -= take);
        }
        return result;
    }

    public final int levelReadSignedBits(final int count) {
        // Shifting up, then arithmetically down, sign-extends the top bit read, so 17 bits of all
        // ones give -1.
        return levelReadBits(count) << 32 - count >> 32 - count;
    }

    public final boolean levelReadBoolean() {
        return levelReadBits(1) == 1;
    }

    /**
     * Empty hooks: a subclass overrides the ones it needs, and levelLoadResource calls them in
     * file order.
     */
    public void levelCallbackTilesetHeader(final int id, final int unflippedSize, final int origin, final int width, final int height, final int group) {}

    public void levelCallbackTilesetEntity(final int group, final int tile) {}

    public void levelCallbackTileGridHeader(final int columns, final int rows) {}

    public void levelCallbackTileGridEntity(final int column, final int row, final int tile) {}

    public void levelCallbackLocalHeader(final int type, final int count) {}

    public void levelCallbackLocalEntity(final int type, final int x, final int y) {}

    /**
     * Searches data[0..high] (sorted ascending) for value; returns its index or the insertion point.
     */
    public static int binarySearch(final int[] data, int high, final int value) {
        int low = 0;
        while (low <= high) {
            // high is an inclusive index. Shift binds looser than +, so this computes (low + high)
            // / 2 for non-negative sums.
            final int mid = low + high >> 1;
            final int found = data[mid];
            if (found < value) {
                low = mid + 1;
                continue;
            }
            // Here found is at least value, so equality returns the match; with duplicates, any
            // one of the equal entries may be returned.
            if (found <= value) {
                return mid;
            }
            high = mid - 1;
        }
        // When the value is not found, high + 1 equals low, the insertion point. For {2, 5, 9}
        // with high 2 and value 6, the result is 2.
        return high + 1;
    }

/**
 * Guards keyState, newKeyState and the change flags shared by the UI thread and the game thread.
 */
private Object inputLock = new Object(); 
private final static int KEY_COUNT_MASK = 0x3F; // presses counted since the last update
private final static int KEY_DOWN_FLAG = 0x40; // the key is down
private final static int KEY_RELEASED_FLAG = 0x80; // the key was released since the last update
/**
 * Slots with no entry hold 0, which never matches because onKeyEvent drops key code 0.
 */
private final static int [] keyMap = new int[64]; // key code for each key slot; mask bits follow the slot index

static {
    keyMap[1] = -1;  // up
    keyMap[2] = -3;  // left
    keyMap[3] = 35;  // '#'
    keyMap[5] = -4;  // right
    keyMap[6] = -2;  // down
    keyMap[8] = -5;  // fire
    keyMap[9] = -10;
    keyMap[10] = 42; // '*'
    for (int i = 0; i < 10; i++) {
        // Slots 16..25 hold the digit chars, so '2' is slot 18 and '8' is slot 24.
        keyMap[16 + i] = '0' + i;
    }
    keyMap[27] = -6; // left soft key
    keyMap[29] = -7; // right soft key
}

public final int getPressedMask() {
    // 1 marks the mask as not yet computed this frame. computeMask never sets bit 0, so 1 cannot
    // be a real result; updateKeys and resetKeys set it back.
    if (pressedMask == 1) {
        pressedMask = computeMask((byte) KEY_COUNT_MASK);
    }
    return pressedMask;
}
public final int getHeldMask() {
    if (heldMask == 1) {
        heldMask = computeMask((byte) KEY_DOWN_FLAG);
    }
    return heldMask;
}
private int computeMask(final byte mask) {
    int result = 0;
    // Only slots 1..31 fit in an int mask.
    for (int i = 1; i < 32; i++) {
        if ((keyState[i]&mask) != 0) {
            result |= 1 << i;
        }
    }
    return result;
}

/**
 * The game thread reads keyState, the UI thread writes newKeyState, and updateKeys swaps the two.
 */
private byte[] keyState = new byte[64];
private byte[] newKeyState = new byte[64];
private int pressedMask = 1;
private int heldMask = 1;

/** keyChanged is updated on the key event thread, but keysChangedLastFrame is only updated on the game thread in updateKeys() */
private boolean keyChanged; 

public boolean keysChangedLastFrame;

/**
 * Codes listed here do not set keyChanged directly in onKeyEvent.
 */
private static int[] repeatKeys;

public final boolean isKeyPressed(final byte key) {
    // True when the key was pressed at least once since the previous updateKeys, even if it has
    // been released since.
    return hasFlag(key, (byte) KEY_COUNT_MASK);
}

public final boolean isKeyReleased(final byte key) {
    return isReleased(key);
}

/**
 * Checks if the given key is down.
 */
public final boolean isKeyHeld(final byte key) {
    return hasFlag(key, (byte) KEY_DOWN_FLAG);
}

/**
 * Checks if the given key was released since updateKeys() got called last.
 */
public final boolean isReleased(final byte key) {
    return hasFlag(key, (byte) KEY_RELEASED_FLAG);
}

/**
 * Clear the states of all keys.
 * Useful if a key press is 'eaten' by another dialog
 * (such as those dialogs opened by clock alarm interrupts)
 * and such an event doesn't trigger a keyReleased event.
 */
public final void resetKeys() {
    synchronized (inputLock) {
        for (int i = 1; i < 64; i++) { // don't keep any state for the not-a-key key
            // keys that were down are reported as released
            if ((keyState[i]&KEY_DOWN_FLAG) != 0) {
                newKeyState[i] = (byte) (KEY_RELEASED_FLAG);
            } else {
                newKeyState[i] =  0;
            }
            // keyState is cleared at once, so nothing reads as pressed or held until the next
            // updateKeys.
            keyState[i] = 0;
        }
        keyChanged = false;
        keysChangedLastFrame = false;
        pressedMask = 1;
        heldMask = 1;
    }
}

private static int keyIndex(int key) {
    // Codes outside 1..63 map to -1, which getKeyState reads as no state.
    if (key == 0 || key >= 64 || key < 0) {
        key = -1; // black hole, don't capture any unknown keys
    } else if (key < 0) {
        key = 63 - key;
    }
    return key;
}
private boolean hasFlag(final byte key, final byte flag) {
    return ( getKeyState(key)&flag) != 0;
}
private byte getKeyState(final byte key) {
    final int i = keyIndex(key);
    byte result = 0;
    if (i >= 0) {
        result = keyState[i];
    }
    return result;
}

public void keyPressed(final int keyCode) {
    // Updates the buffered state, then passes the code on to GameCanvas.
    final int i = mapKey(keyCode);
    onKeyEvent(i, true);
    super.keyPressed(i);
}

public void keyReleased(final int keyCode) {
    final int i = mapKey(keyCode);
    onKeyEvent(i, false);
    super.keyReleased(i);
}

public void keyRepeated(final int keyCode) {
    super.keyRepeated(keyCode);
}

private void onKeyEvent(final int keyCode, final boolean b) {
    // Code 0 is ignored so it never matches the empty keyMap slots.
    if (keyCode == 0) {
        return;
    }
    synchronized (inputLock) {
        if (b) {
            boolean isRepeat = false;
            if (repeatKeys != null) {
                for (int i = repeatKeys.length-1; i >= 0; i--) {
                    if (keyCode == repeatKeys[i]) {
                        isRepeat = true;
                        break;
                    }
                }
            }
            if (!isRepeat) {
                keyChanged = true;
            }
        }
        int i = 1;
        for (; i < 64; i++) { // don't check for the not-a-key key
            // Every slot mapped to this code is updated. A press while the slot is already down is
            // ignored, so auto-repeated presses do not raise the count.
            if (keyMap[i] == keyCode && (!b || (newKeyState[i]&KEY_DOWN_FLAG) == 0)) {
                updateKeyState(i, b);
            }
        }
    }
}
private void updateKeyState(final int i, final boolean isPressed) {
    // The press count saturates at 63. A release keeps the count and swaps the down flag for the
    // released flag, and only if the key was down.
    byte keyCount = (byte) (newKeyState[i]&KEY_COUNT_MASK);
    if (isPressed) {
        if (keyCount < KEY_COUNT_MASK) {
            ++keyCount;
        }
        newKeyState[i] = (byte) (KEY_DOWN_FLAG|keyCount);
        keyChanged = true;
    } else {
        if ((newKeyState[i]&KEY_DOWN_FLAG) != 0) {
            newKeyState[i] = (byte) (KEY_RELEASED_FLAG|keyCount);
        }
    }
}

/**
 * Identity mapping; keyPressed and keyReleased route every code through it.
 */
private static int mapKey(final int keyCode) {
    return keyCode;
}

/**
 * Called every cycle to take over the key events collected since the last call.
 */
public final void updateKeys() {
    synchronized (inputLock) {
        // Swap the key data
        final byte[] temp = keyState;
        keyState = newKeyState;
        newKeyState = temp;

        // The fresh buffer keeps keys that are still down as down with a zero count, so a held key
        // is not counted as pressed again next frame.
        for (int i = 0; i < 64; i++) {
            // start the next frame with only the down state
            newKeyState[i] = (byte) (keyState[i]&KEY_DOWN_FLAG);
            // A key pressed and released within one frame still reads as held for this frame, so
            // short taps are not lost to isKeyHeld.
            if ((keyState[i]&KEY_COUNT_MASK) != 0) {
                keyState[i] |= KEY_DOWN_FLAG;
            }
        }
        keysChangedLastFrame = keyChanged;
        keyChanged = false;
        pressedMask = 1;
        heldMask = 1;
    }
}

/**
 * Configured bounds; clampFrameTimes derives minFrame and maxFrame from them.
 */
private int minFrameConfig, maxFrameConfig;
private int minFrame, maxFrame;
private static long now() {
    return System.currentTimeMillis();
}

private void updateTiming() {
    long msNow = now();            
    // After a pause or a hidden frame, the time since lastTickTime is not measured: frameTime
    // restarts at minFrame and the lag balance is cleared.
    if (resetTiming) {
        resetTiming = false;
        frameTime = minFrame;
        lagBalance = 0;
        
        if (profiling) {
        }
    } else {
        // measuredInterval is the elapsed time raised to at least minFrame. The delta below is
        // therefore how far a fast frame came in under minFrame, and zero for slower frames.
        final int msFrameTime = (int) (msNow - lastTickTime);
        int elapsed = msFrameTime;
        int measuredInterval = msFrameTime;
        if (msFrameTime < minFrame) {
            measuredInterval = minFrame;
        }

        if (profiling)
        {
            /** the last measured frame interval */
            frameStats[FRAME_STATS_LAST_FRAME_INTERVAL_INDEX] = elapsed;
        }

        if (elapsed < 0) {
            elapsed = 0;
        }
        
        // drift from the desired frame time, capped to +/- 250 ms per frame
        int screenRefreshDelta = measuredInterval - elapsed;
        if (screenRefreshDelta > 250) {
            screenRefreshDelta = 250;
        } else if (screenRefreshDelta < -250) {
            screenRefreshDelta = -250;
        }
        
        //constrain the drift of lagBalance to stay within +/- 500 ms
        lagBalance += screenRefreshDelta;
        if (lagBalance > 500) {
            lagBalance = 500;
        } else if (lagBalance < -500) {
            lagBalance = -500;
        }
        
        // Once more than 40 ms of shortfall have built up, part of it is slept away. With minFrame
        // 10 and 4 ms frames, each frame adds 6, and the seventh makes 42. Adding the 4 ms frame
        // gives 46, the sleep is 5 ms, and the time measured since the last tick is then
        // subtracted from the balance.
        if (lagBalance > 40) {
            // sleep off an eighth of the accumulated balance
            lagBalance -= -elapsed;
            sleep(lagBalance / 8);

            final int adjustedMeasuredInterval = Math.max((int) ((msNow = now()) - lastTickTime), 0);
            if (profiling)
            {
                int correctionMS = lagBalance / 8;
                final int measuredSleepInterval = frameStats[FRAME_STATS_LAST_FRAME_INTERVAL_INDEX] + correctionMS;
                if (adjustedMeasuredInterval >= measuredSleepInterval)
                {
                    //we slept too much
                    frameStats[FRAME_STATS_ERROR_INDEX] = adjustedMeasuredInterval - measuredSleepInterval;
                    frameStats[FRAME_STATS_DEFICIT_INDEX] = 0;
                }
                else
                {
                    //we did not sleep enough
                    frameStats[FRAME_STATS_ERROR_INDEX] = 0;
                    frameStats[FRAME_STATS_DEFICIT_INDEX] = measuredSleepInterval - adjustedMeasuredInterval;
                    correctionMS -= measuredSleepInterval - adjustedMeasuredInterval;
                }
                frameStats[FRAME_STATS_CORRECTION_COMPENSATION_MS_INDEX] = correctionMS;
            }
            lagBalance += -adjustedMeasuredInterval;
        }
        else
        {
            if (profiling)
            {
                frameStats[FRAME_STATS_CORRECTION_COMPENSATION_MS_INDEX] = 0;
                frameStats[FRAME_STATS_ERROR_INDEX] = 0;
                frameStats[FRAME_STATS_DEFICIT_INDEX] = 0;
            }
        }

        // frameTime is the measured interval, at least minFrame and capped at maxFrame, so a 250
        // ms stall yields 100 with the defaults.
        if (measuredInterval > maxFrame) {
            frameTime = maxFrame;
        } else {
            frameTime = measuredInterval;
        }

        if (profiling)
        {
            frameStats[FRAME_STATS_FRAME_TIME_USED_INDEX] = frameTime;
        }
    }
    // msNow is read again after a sleep, so the slept time counts toward this frame, not the next.
    lastTickTime = msNow;
}

public static String debugInfo = null;
public final void paint(final Graphics g) {
    super.paint(g); // MicroEmulator shows flushGraphics() through paint()
}
private void drawFrame(final Graphics g) {
    // Without a Graphics, only a repaint is requested for the next pass.
    if (g == null) {
        requestRepaint();
        return;
    }

    final int width = getScreenWidth();
    final int height = getScreenHeight();
    if (!paintText(g)) { // the text log replaces the game view while it is shown
        return;
    }
    // When the view differs from the screen, black bars fill the margins on full redraws, and the
    // origin moves to the view's corner. A 200x300 view on 240x320 has offsets 20 and 10, bars of
    // 10 at the top and bottom, and bars of 20 at each side.
    boolean offsetOnly = (width != viewWidth || height != viewHeight);
    if (offsetOnly) {
        if (needsRedraw) {
            final int marginY = ((height-viewHeight+1)>>>1);
            g.setColor(0xff000000);
            if (marginY > 0) {
                if (offsetY > 0) {
                    g.fillRect(0, 0, width, offsetY);
                }
                g.fillRect(0, height-marginY, width, marginY);
            }
            final int marginX = ((width-viewWidth+1)>>>1);
            if (marginX > 0) {
                if (offsetX > 0) {
                    g.fillRect(0, offsetY, offsetX, viewHeight);
                }
                g.fillRect(width-marginX, offsetY, marginX, viewHeight);
            }
        }
        g.translate(offsetX, offsetY);
    }
    // renderScene draws in view coordinates clipped to the view, and errors from it end the game
    // through reportCrash.
    clipToView(g);
    try {
        this.renderScene(g);
    } catch (final Throwable t) {
        reportCrash(t, "paintGameView()");
    }
}

public final void reportCrash(final Throwable t, final String where) {
    // Logs to the console, prefixes a timestamp and stores the report in the text log, where run
    // shows it on the next start. It then replaces the display with a TextBox and shuts down.
    System.out.println("debugApplicationCrash\n");
    System.out.println(t);
    t.printStackTrace();

    StringBuffer errorInfo = new StringBuffer(128);
    errorInfo.append("During ").append(where);
    if (debugInfo != null) {
        errorInfo.append('/').append(debugInfo);
    }
    errorInfo.append(", error:").append(t.getMessage()).append(
                "\nFreeMem: ").append((Runtime.getRuntime().freeMemory()/1024)).append("kb").append(
                "\n").append(t.toString());

    final Calendar today = Calendar.getInstance();
    StringBuffer buffer = new StringBuffer();
    // Calendar months are zero-based, hence the + 1.
    buffer.append(today.get(Calendar.MONTH) + 1).append("/");
    buffer.append(today.get(Calendar.DAY_OF_MONTH)).append("/");
    buffer.append(today.get(Calendar.YEAR)).append(" ");
    buffer.append(today.get(Calendar.HOUR_OF_DAY)).append(":");
    buffer.append(today.get(Calendar.MINUTE)).append(":");
    buffer.append(today.get(Calendar.SECOND)).append(".");
    buffer.append(today.get(Calendar.MILLISECOND));
   
    errorInfo.insert(0, buffer.toString() + " ");
    saveText(errorInfo.toString());
    
    final TextBox screen = new TextBox("FATAL ERROR", errorInfo.toString(), 16384, 0);
    Display.getDisplay(midlet).setCurrent(screen);
    shutdown();
}

public int viewWidth, viewHeight;
private int offsetX, offsetY;
private boolean isViewSet;
public final void setViewSize(int width, int height) {
    isViewSet = true;
    requestRepaint(); // view size can result from placing menus on the screen
    int screenWidth = getScreenWidth();
    int screenHeight = getScreenHeight();
    // Non-positive sizes mean the full screen dimension.
    if (width <= 0) {
        width = screenWidth;
    }
    if (height <= 0) {
        height = screenHeight;
    }
    this.viewWidth = width;
    this.viewHeight = height;
    // The offsets centre the view. A negative difference is raised by one before the shift so it
    // rounds toward zero: -3 becomes -1 rather than -2.
    offsetX = screenWidth-width;
    offsetY = screenHeight-height;
    if (offsetX < 0) {
        offsetX++;
    }
    if (offsetY < 0) {
        offsetY++;
    }
    offsetX >>= 1;
    offsetY >>= 1;
}
public final void clipToView(final Graphics g) {
    g.setClip(0, 0, viewWidth, viewHeight);
}
public static int getScreenWidth() {
    // Fixed screen size of 240x320, independent of the canvas size the device reports.
    return 240;
}
public static int getScreenHeight() {
    return 320;
}

public final void requestRepaint() {
    // run picks this up and copies it into needsRedraw before the next drawFrame.
    this.repaintRequested = true;
}

public void sizeChanged(final int w, final int h) {
    requestRepaint();
}

public void onLifecycle(final int message) {
    // Death runs shutdown and tells the MIDlet to end; an engine that has already exited ignores
    // it.
    if (message == EVENT_DEATH) {
        if (state == EXITED) {
            return;
        }
        shutdown();
        midlet.notifyDestroyed();
    }
    // Init, pause and show force a full redraw, restart timing so the gap is not treated as lag,
    // and drop key state that may be stale.
    if (message == EVENT_INIT || message == EVENT_PAUSE || message == EVENT_SHOW) {
        repaintRequested = true;
        resetTiming = true;
        resetKeys();
    }
}
private void shutdown() {
    // Setting EXITED stops run after its current stage, and clearing gameThread makes
    // processPauseResume return.
    state = EXITED;
    gameThread = null;
    
    Resources.release();
    if (this.scene != null) {
        this.scene.free();
    }
}

public static GameEngine instance;
/**
 * Canvas callbacks on the UI thread; they only queue events for the game thread.
 */
public final void hideNotify() {
    handleVisibility(EVENT_PAUSE);
}
public final void showNotify() {
    handleVisibility(EVENT_SHOW);
    // The first showNotify comes before run has set RUNNING, so its event is dropped and it only
    // releases run's wait on started.
    started = true;
}

private volatile long eventTime; // synchronize on gameThread when setting me
private volatile int pendingEvent; // synchronize on gameThread when reading me
public final void handleVisibility(final int message) {
    if (state == EXITED) {
        return; // Ignore everything after shutdown.
    }
    if (message == EVENT_DEATH) {
        onLifecycle(message);
    } else {
        // Pause and show are stored as the single latest pending event with its time, replacing
        // any earlier one, and are recorded only while RUNNING.
        if (message == EVENT_PAUSE || message == EVENT_SHOW) {
            if (state == RUNNING) {
                if (gameThread == null) {                    
                    pendingEvent = message;
                    eventTime = System.currentTimeMillis();
                } else {
                    synchronized (gameThread) {                
                        pendingEvent = message;
                        eventTime = System.currentTimeMillis();
                    }                
                }
            }
        } else {
            onLifecycle(message);
        }
    }
}
private int lastVisibility;
private void processPauseResume() {
    //============= Pause/Resume =================================
    while (pendingEvent != -1) {
        if (lastVisibility != EVENT_PAUSE) {
            if (scene != null) {
                scene.refresh();
            }
            if (!paused) {
                // paused guards the saving of initialized into wasInterrupted, so repeated pauses
                // before a restore keep the first saved value.
                paused = true;
                requestInit();
                wasInterrupted = initialized;
                initialized = false;
            }
            onLifecycle(EVENT_PAUSE);
            lastVisibility = EVENT_PAUSE;
        }
        final Thread thread = gameThread;
        if (thread == null) {
            return;
        }
        synchronized (thread) {
            // A pause is consumed here, while a show stays pending for the loops below.
            if (pendingEvent == EVENT_PAUSE) {
                pendingEvent = -1;
            }
        }
        // Blocks the game thread, polling every 50 ms, while a show is pending but the canvas is
        // hidden.
        while (pendingEvent == EVENT_SHOW && !isShown()) {
            sleep(50); // wait until the canvas is shown
        }
        while (pendingEvent == EVENT_SHOW && isShown()) {
            final int delta = (int) (System.currentTimeMillis() - eventTime); 
            // resume only after being shown for 750 ms
            if (delta < 750) {
                sleep(250);
                continue;
            }
            // The event is checked again under the lock because a newer one may have replaced it
            // during the sleep; the loop then continues with that newer event.
            synchronized (thread) {
                if (pendingEvent != EVENT_SHOW) {
                    continue;
                }
                pendingEvent = -1;
            }
            // The resume finishes in updateRestore. Starting restoreTime at the poll interval
            // makes its first readiness check happen on the next frame.
            restorePending = true;
            restoreTime = RESTORE_POLL_MS;
            if (scene != null) {
                scene.refresh();
            }
            onLifecycle(EVENT_SHOW);
            lastVisibility = EVENT_SHOW;
        }
    }
}

private long restoreTime;
private final void updateRestore() {
    if (restorePending && scene != null) {
        // Adds each frame's time and checks scene readiness at most every 500 ms; until the scene
        // is ready, the game stays paused.
        if ((restoreTime += frameTime) >= RESTORE_POLL_MS) {
            restoreTime = 0;
            if (!scene.isReady()) {
                return;
            }
            restorePending = false;
            paused = false;
            scene.refresh();
            // Restores the initialized value saved when the pause began, then signals
            // EVENT_RESTORE.
            initialized = wasInterrupted;
            onLifecycle(EVENT_RESTORE);
        }
    }
}

public final void run() {
    // Spins until the canvas has been shown once.
    while (!started) {
        sleep(50);
    }
    try {
        if (!isViewSet) {
            setViewSize(-1, -1);
        }
        state = RUNNING;
        this.onLifecycle(EVENT_INIT);
        while (state != EXITED) {
            processPauseResume();
            if (this.isShown()) {
                // lastTickTime is zero only before the first timed frame, so a saved log, such as
                // a crash report, is shown at startup.
                if (this.lastTickTime == 0 && hasSavedText()) {
                    showText();
                }
                // Timing runs before updateRestore, which adds the fresh frameTime.
                updateTiming();
                updateRestore(); 
                if (updateText()) {                    
                    runPending();
                    this.updateGame();
                }
                // state is checked again after each stage, since a stage may have shut the engine
                // down.
                if (state == EXITED) {
                    return;
                }
                if (scene != null
                    && this.isShown()) {
                    scene.run();
                }
                if (state == EXITED) {
                    return;
                }
                if (this.isShown()) {
                    needsRedraw = repaintRequested;
                    repaintRequested = false;
                    drawFrame(getGraphics());
                    flushGraphics();
                }
            } else {
                // While hidden, the loop idles in 100 ms steps and resets timing so the hidden
                // time is not treated as one long frame.
                sleep(100);
                resetTiming = true;
            }
            // Yields so the UI thread can deliver key and paint events.
            Thread.yield();
        }
    } catch (final Throwable t) {
        // Any uncaught error from the loop is reported and ends the engine.
        reportCrash(t, "tickGameLogic()");
    }
    if (state == EXITED) {
        instance = null;
    }
}

public abstract void updateGame();

private static final int MIN_FRAME_MS_LOWER_LIMIT = 0;

private void clampFrameTimes()
{
    // Orders the configured bounds and keeps the minimum at least 0 and the maximum at least 1:
    // configured 100 and 10 give 10 and 100.
    minFrame = Math.min(minFrameConfig, maxFrameConfig);
    minFrame = Math.max(minFrame, MIN_FRAME_MS_LOWER_LIMIT);

    maxFrame = Math.max(minFrameConfig, maxFrameConfig);
    maxFrame = Math.max(maxFrame, MIN_FRAME_MS_LOWER_LIMIT + 1);
}

/*=========================================
 * Indexes into the profiling statistics*/
private static final int FRAME_STATS_DEFICIT_INDEX = 3;
private static final int FRAME_STATS_ERROR_INDEX = FRAME_STATS_DEFICIT_INDEX + 1;
private static final int FRAME_STATS_LAST_FRAME_INTERVAL_INDEX = 1;
private static final int FRAME_STATS_FRAME_TIME_USED_INDEX = 5;
private static final int FRAME_STATS_CORRECTION_COMPENSATION_MS_INDEX = 2;

/**
 * Written only when profiling is on, at the indexes above.
 */
private int[] frameStats;
/**
 * The frame time in milliseconds that the game should use to calculate the next step in gameplay,
 * between minFrame and maxFrame.
 */
public int frameTime;
private boolean profiling;
/**
 * Set by onLifecycle and run; makes the next updateTiming skip measuring.
 */
private boolean resetTiming;
/**
 * Written by requestRepaint from any thread; run moves it into needsRedraw once per frame.
 */
private volatile boolean repaintRequested;

/**
 * True from the first pause until updateRestore finds the scene ready.
 */
public boolean paused;
private boolean initRequested;
/**
 * wasInterrupted carries initialized across a pause and restore.
 */
public boolean wasInterrupted, initialized;
/**
 * Set when a show resumes, and cleared by updateRestore once the scene is ready.
 */
private boolean restorePending;
/**
 * Milliseconds by which frames came in under minFrame, clamped to +/- 500, minus the time slept
 * off.
 */
private int lagBalance;

/**
 * Tells paintText to reload and re-wrap the log.
 */
private boolean textDirty;
/** when set, a non-empty saved log is shown on the first frame */
private boolean autoShowText = true;

}
