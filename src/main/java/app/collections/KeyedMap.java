package app.collections;

import androidx.collection.ArrayMap;

/**
 * A map that finds keys by equals and hashCode.
 */
public class KeyedMap<K, V> extends ArrayMap<K, V> {}
