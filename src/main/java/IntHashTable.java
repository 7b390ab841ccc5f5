/**
 * Looks up values by int key in 16 chained buckets, picking a bucket by the sign-cleared key
 * modulo table size, and returns null when the key is absent.
 */
public final class IntHashTable {
    private HashEntry[] buckets = new HashEntry[16];

    public final Object get(int key) {
        HashEntry[] table = this.buckets;
        HashEntry entry = table[(key & 0x7fffffff) % table.length];

        while (entry != null) {
            if (entry.key == key) {
                return entry.value;
            }
            entry = entry.next;
        }

        return null;
    }
}
