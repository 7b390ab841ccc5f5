/*
 * Reads every text of a resource into memory when constructed, from a short count followed by that
 * many UTF strings, and returns them by index. A read failure becomes a RuntimeException naming
 * the resource.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** The game's texts: a count, then each text as UTF. */
public final class StringTable {
    private final String[] texts;

    public StringTable(int resourceId) {
        DataInputStream in = Resources.openStream(resourceId);
        try {
            this.texts = new String[in.readShort()];
            for (int i = 0; i < this.texts.length; i++) {
                this.texts[i] = in.readUTF();
            }
        } catch (IOException e) {
            throw new RuntimeException("strings " + resourceId + ": " + e);
        } finally {
            Resources.close(in);
        }
    }

    public final String get(int index) {
        return this.texts[index];
    }
}
