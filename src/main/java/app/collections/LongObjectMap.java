/*
 * Maps primitive long keys to objects using two parallel arrays kept sorted by key, so lookups
 * binary-search the first size slots. Deletion only marks a slot with a shared sentinel and sets a
 * garbage flag. compact later squeezes those slots out, and size() and the index accessors run it
 * first so that positions count live entries only. put appends in constant time when the key is
 * above the largest stored key, and otherwise falls back to insert, which shifts the tail to keep
 * the order. Both grow the arrays through the helper's ideal size when they are full.
 */
package app.collections;

public class LongObjectMap<E> implements Cloneable {
    /**
     * Sentinel stored in values to mark a deleted slot; it is compared by identity, so no caller
     * value, null included, can be mistaken for it.
     */
    private static final Object DELETED = new Object();

    /**
     * True while some slot below size may hold DELETED; only compact and clear reset it.
     */
    private boolean garbage = false;
    private long[] keys;
    private Object[] values;
    /**
     * Count of used slots, deleted ones included, until compact runs.
     */
    private int size;

    public LongObjectMap() {
        this(10);
    }

    /**
     * Slides each live pair down over deleted slots in one pass, keeping key order: values [a,
     * DELETED, b] with size 3 become [a, b, null] with size 2. Vacated value slots are nulled so
     * they keep no references; keys past size are left as they were.
     */
    private void compact() {
        int n = size;
        long[] k = keys;
        Object[] v = values;

        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = v[i];

            if (val != DELETED) {
                if (i != o) {
                    k[o] = k[i];
                    v[o] = val;
                    v[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        size = o;
    }

    public void put(long key, E value) {
        int i = size;
        // Fast path: an empty map, or a key above the current largest key, can be appended without
        // a search.
        if (i == 0 || key > keys[i - 1]) {
            // When the arrays are full, dropping deleted slots first may free room and avoid
            // growing.
            if (garbage && i >= keys.length) {
                compact();
                // compact lowers size, so the append position must be read again.
                i = size;
            }

            if (i >= keys.length) {
                int n = MapHelpers.idealSize(i + 1);
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                // Copies the whole old capacity; slots past size are ignored anyway.
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            keys[i] = key;
            values[i] = value;
            size = i + 1;
        } else
            insert(key, value);
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;

        // Nulls only the used slots so their values can be collected; capacity and stale keys
        // stay, hidden by size 0.
        for (int i = 0; i < n; i++)
            values[i] = null;

        size = 0;
        garbage = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LongObjectMap<E> clone() {
        try {
            LongObjectMap<E> clone = (LongObjectMap<E>) super.clone();
            // super.clone shares the array references, so each array is cloned to keep later
            // writes apart; the stored values themselves are shared.
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    public E get(long key) {
        return getOrDefault(key, null);
    }

    @SuppressWarnings("unchecked")
    public E getOrDefault(long key, E result) {
        // Deleted slots still hold their key, so a hit must also be checked against DELETED.
        int index = MapHelpers.binarySearch(keys, size, key);

        if (index >= 0 && (values[index] != DELETED))
            return (E) values[index];
        else
            return result;
    }

    public long keyAt(int index) {
        // Compacts first so index runs over live entries only, from 0 to size() - 1.
        if (garbage)
            compact();

        return keys[index];
    }

    public LongObjectMap(int initialCapacity) {
        // A zero capacity shares the helper's empty arrays; the first put then grows them.
        if (initialCapacity == 0) {
            keys = MapHelpers.EMPTY_LONGS;
            values = MapHelpers.EMPTY_OBJECTS;
        } else {
            int n = MapHelpers.idealSize(initialCapacity);
            keys = new long[n];
            values = new Object[n];
        }
    }

    public void insert(long key, E value) {
        // A negative result holds the insertion point as its bitwise complement, which ~i recovers
        // below.
        int i = MapHelpers.binarySearch(keys, size, key);

        // A found key is overwritten in place, which also revives it if it was deleted.
        if (i >= 0)
            values[i] = value;
        else {
            i = ~i;

            // If the slot where the key belongs is a deleted one, it is reused without shifting;
            // order still holds because the new key lies between that slot's neighbours.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (garbage && size >= keys.length) {
                compact();
                // Compaction moves entries, so the insertion point is searched again.
                i = ~MapHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = MapHelpers.idealSize(size + 1);
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i: inserting 4 into keys [1, 5, 9] gives i
            // = 1 and moves 5 and 9 up.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    @Deprecated
    public void remove(long key) {
        delete(key);
    }

    /**
     * Only marks the slot; size is unchanged until compact. A missing or already deleted key
     * leaves the flag as it was.
     */
    public void delete(long key) {
        int i = MapHelpers.binarySearch(keys, size, key);

        if (i >= 0 && values[i] != DELETED) {
            values[i] = DELETED;
            garbage = true;
        }
    }

    /**
     * Works on the raw slot without compacting first; the index matches what keyAt and valueAt
     * give, because they compact before returning.
     */
    public void removeAt(int index) {
        if (values[index] != DELETED) {
            values[index] = DELETED;
            garbage = true;
        }
    }

    public void setValueAt(int index, E value) {
        if (garbage)
            compact();

        values[index] = value;
    }

    public int size() {
        if (garbage)
            compact();

        return size;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (garbage)
            compact();

        return (E) values[index];
    }

    @Override
    public String toString() {
        if (size() <= 0)
            return "{}";

        // Capacity is only a starting guess; the size() call above has already compacted, so size
        // counts live entries.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');

        for (int i = 0; i < size; i++) {
            if (i > 0)
                buffer.append(", ");

            buffer.append(keyAt(i));
            buffer.append('=');

            Object value = valueAt(i);

            // A map holding itself prints a placeholder instead of recursing without end.
            if (value != this)
                buffer.append(value);
            else
                buffer.append("(this Map)");
        }

        buffer.append('}');
        return buffer.toString();
    }
}
