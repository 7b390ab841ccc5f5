/**
 * Chain node pairing an int key with its value for IntHashTable.
 */
public final class HashEntry {
    public int key;
    public Object value;
    public HashEntry next;
}
