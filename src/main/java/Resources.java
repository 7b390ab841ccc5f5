import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Loads the game's resources, one file per id at the root of the jar. */
public final class Resources {
    public static DataInputStream openStream(int id) {
        // Each id names a file at the jar root, for example id 12 reads "/12".
        InputStream in = Resources.class.getResourceAsStream("/" + id);
        if (in == null) {
            // Callers never get null: a missing file stops with an unchecked error that names the
            // id.
            throw new RuntimeException("missing resource " + id);
        }
        return new DataInputStream(in);
    }

    public static Image loadImage(int id) {
        DataInputStream in = openStream(id);
        try {
            // The stream is closed in finally whether decoding succeeds or fails.
            return Image.createImage(in);
        } catch (IOException e) {
            throw new RuntimeException("image " + id + ": " + e);
        } finally {
            close(in);
        }
    }

    /** Closes a stream that was opened here, if there is one. */
    public static void close(InputStream in) {
        if (in == null) {
            return;
        }
        // A failure to close is ignored, because everything has already been read.
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /** An image id, a count, then per tile its source x, y, width, height and offset x, y. */
    public static Frame[] loadFrames(int id) {
        DataInputStream in = openStream(id);
        try {
            // The image is read from a second resource while this stream stays open.
            Image image = loadImage(in.readShort());
            // Counts are signed shorts, so a count above 32767 reads as negative and the array
            // cannot be made.
            Frame[] frames = new Frame[in.readShort()];
            for (int i = 0; i < frames.length; i++) {
                // Java evaluates the arguments left to right, so the six shorts map in file order:
                // source x, y, width, height, then offset x, y.
                frames[i] = new Frame(image, in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            return frames;
        } catch (IOException e) {
            throw new RuntimeException("frames " + id + ": " + e);
        } finally {
            close(in);
        }
    }

    /** Headers, then cells (data and info), durations, and the boxes of each tile. */
    public static Layer loadAnimationSet(int id) {
        DataInputStream in = openStream(id);
        // If reading fails, the half-filled layer is discarded along with the exception.
        Layer layer = new Layer();
        try {
            layer.frameHeaders = new int[in.readShort()];
            for (int i = 0; i < layer.frameHeaders.length; i++) {
                layer.frameHeaders[i] = in.readInt();
            }
            int cells = in.readShort();
            layer.cellData = new int[cells];
            layer.cellInfo = new byte[cells];
            // Each cell is an int of data followed directly by a byte of info.
            for (int i = 0; i < cells; i++) {
                layer.cellData[i] = in.readInt();
                layer.cellInfo[i] = in.readByte();
            }
            layer.durations = new int[in.readShort()];
            for (int i = 0; i < layer.durations.length; i++) {
                // Durations are signed shorts, so the longest is 32767 ms.
                layer.durations[i] = in.readShort();
            }
            layer.boxes = new short[in.readShort()][];
            for (int i = 0; i < layer.boxes.length; i++) {
                // The per-tile box count is a signed byte: at most 127 boxes of 5 shorts each.
                layer.boxes[i] = new short[in.readByte() * 5];
                for (int j = 0; j < layer.boxes[i].length; j++) {
                    layer.boxes[i][j] = in.readShort();
                }
            }
            return layer;
        } catch (IOException e) {
            throw new RuntimeException("animation set " + id + ": " + e);
        } finally {
            close(in);
        }
    }

    /** Nothing is kept between loads: each screen holds and drops its own resources. */
    public static void release() {
    }
}
