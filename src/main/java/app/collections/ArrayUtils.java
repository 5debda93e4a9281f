/*
 * Two helpers for sorted long arrays: a growth size that is a power of two of at least 4, and a
 * binary search over only the used prefix. A miss is returned as the bitwise complement of the
 * insertion point, so a result >= 0 is a hit and < 0 is a miss.
 */
package app.collections;

/**
 * Array helpers for LongSparseMap.
 */
class ArrayUtils {
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    /**
     * A capacity of at least need: the next power of two, and at least 4, so that repeated growth
     * stays cheap.
     */
    static int idealArraySize(int need) {
        int size = 4;
        // The 1 << 30 cap stops the shift before int overflows, and Math.max then returns need
        // itself. For example, need 5 grows 4 to 8 and returns 8.
        while (size < need && size < (1 << 30)) {
            size <<= 1;
        }
        return Math.max(size, need);
    }

    /**
     * Searches array[0..size), sorted ascending. Returns the index of value, or ~insertionPoint
     * when it is absent.
     */
    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps mid correct even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // ~lo is negative even for insertion point 0 (~0 = -1), so a miss never looks like a hit.
        return ~lo;
    }
}
