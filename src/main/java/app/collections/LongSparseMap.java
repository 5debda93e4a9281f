package app.collections;

/**
 * Maps long keys to values using parallel arrays sorted by key. Removals leave a tombstone, which
 * is compacted away before index-based access or size reads.
 */
public class LongSparseMap<E> implements Cloneable {
    private int size;
    private long[] keys;
    private Object[] values;
    /**
     * This is compared only by identity, so no stored value can be mistaken for a deletion.
     */
    private static final Object deletedMarker = new Object();
    private boolean needsCompact = false;      /* true if there are deleted items pending compaction */

    public LongSparseMap() {
        this(10);
    }

    public LongSparseMap(int capacity) {
        // A capacity of 0 shares the empty arrays, and the first put grows them.
        if (capacity == 0) {
            keys = ArrayUtils.EMPTY_LONGS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            capacity = ArrayUtils.idealArraySize(capacity);
            keys = new long[capacity];
            values = new Object[capacity];
        }
    }

    /**
     * Keeps the original key order. Afterwards the first size slots hold no tombstones, and
     * vacated value slots are cleared.
     */
    private void compact() {
        int n = size;
        long[] keys = this.keys;
        Object[] values = this.values;
        int nextPos = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != deletedMarker) {
                if (i != nextPos) {
                    keys[nextPos] = keys[i];
                    values[nextPos] = val;
                    values[i] = null;       // release the reference, not needed any more
                }
                nextPos++;
            }
        }
        needsCompact = false;
        size = nextPos;
    }

    /**
     * Keys are left in place. With size at 0 they are never read.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        needsCompact = false;
    }

    @SuppressWarnings("CloneDoesntDeclareCloneNotSupportedException")
    @Override
    public LongSparseMap<E> clone() {
        LongSparseMap<E> clone = null;
        try {
            // A shallow copy: the arrays are duplicated so the two maps change independently, but
            // the value objects are shared.
            clone = (LongSparseMap<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    @Deprecated
    public void delete(long key) {
        remove(key);
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(long key) {
        return get(key, null);
    }

    public E get(long key, E valueIfKeyNotFound) {
        // No compaction here. Tombstoned keys stay in sorted order, so the search still works and
        // a tombstone reads as absent.
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i < 0) {
            return valueIfKeyNotFound;
        } else {
            Object o = values[i];
            if (o == deletedMarker) {
                return valueIfKeyNotFound;
            } else {
                return (E) o;
            }
        }
    }

    /**
     * Compacts first so the returned index lines up with keyAt and valueAt.
     */
    public int indexOfKey(long key) {
        if (needsCompact) {
            compact();
        }
        return ArrayUtils.binarySearch(keys, size, key);
    }

    public long keyAt(int index) {
        if (needsCompact) {
            compact();
        }
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(long key, E value) {
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point.
            i = ~i;
            // Reuse space - instead of a full pack-up, just store into the hole
            if (i < size && values[i] == deletedMarker) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            // Compacts only when the arrays are full. The insertion point is searched again
            // because compaction moves entries.
            if (needsCompact && size >= keys.length) {
                compact();
                i = ~ArrayUtils.binarySearch(keys, size, key);
            }
            int n = size;
            if (n >= keys.length) {
                // Grow the array
                int nn = ArrayUtils.idealArraySize(n + 1);
                long[] nkeys = new long[nn];
                Object[] nvalues = new Object[nn];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one slot to open position i.
            if (size - i != 0) {
                // Shift elements after index
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key) {
        // The entry stays counted in size until the next compaction. Removing an absent or
        // already-removed key changes nothing.
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i >= 0) {
            if (values[i] != deletedMarker) {
                values[i] = deletedMarker;
                needsCompact = true;
            }
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    public void removeAt(int index) {
        // The index is a raw array position and is not compacted first. An index obtained from
        // keyAt or valueAt still matches, since those compact before returning.
        if (values[index] != deletedMarker) {
            values[index] = deletedMarker;
            needsCompact = true;
        }
    }
    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        if (needsCompact) {
            compact();
        }
        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     */
    public E valueAt(int index) {
        if (needsCompact) {
            compact();
        }
        return (E) values[index];
    }

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // size() compacts, so the loop below can read the size field directly. A value that is
        // this map is printed as text to avoid endless recursion.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
