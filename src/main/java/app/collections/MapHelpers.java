/*
 * Support code for a sorted long-keyed map: shared zero-length arrays, a capacity rule that rounds
 * up to a power of two, and a binary search limited to the first size slots of a sorted long
 * array.
 */
package app.collections;

/**
 * Array helpers for LongObjectMap: shared empty arrays, growth size and a binary search over the
 * used part.
 */
final class MapHelpers {
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    // The next power of two that holds need entries, at least 4.
    static int idealSize(int need) {
        // For need 5, highestOneBit(4) is 4, shifted gives 8; for need 4 it gives 4; for need 0 or
        // 1 the shift yields 0, so the minimum of 4 applies.
        return Math.max(4, Integer.highestOneBit(need - 1) << 1);
    }

    // Index of value, or the complement of its insertion point.
    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value)
                lo = mid + 1;
            else if (midVal > value)
                hi = mid - 1;
            else
                return mid;
        }
        // A miss gives a negative result; searching 5 in {1, 3, 7} ends with lo 2 and returns -3.
        return ~lo;
    }
}
