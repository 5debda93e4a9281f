/*
 * Caches load paths keyed by data, resource and transcode classes. When no path exists, it stores
 * a shared marker path instead. get returns null when nothing is stored, the marker when absence
 * was recorded, or else the path, and isEmptyPath tells the marker apart. Lookups reuse one
 * ClassKey held in an atomic reference, while put always stores a new key.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.decode.DecodeCallbacks;
import app.key.ClassKey;
import app.load.DecodePath;
import app.load.LoadPath;

public class DecodePathCache {
  /**
   * Marker that put stores for a null path, built from Object classes and an empty decoder list;
   * being a real object, it differs from the null that get returns for an unknown key.
   */
  private static final LoadPath<?, ?, ?> NO_PATH_FOUND =
      new LoadPath<>(
          Object.class,
          Object.class,
          Object.class,
          Collections.singletonList(
              new DecodePath<>(
                  Object.class,
                  Object.class,
                  Object.class,
                      Collections.emptyList(), new DecodeCallbacks<>(), null)),
              null);

  private final ArrayMap<ClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
  private final AtomicReference<ClassKey> keyRef = new AtomicReference<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
      @NonNull Class<Data> dataClass,
      @NonNull Class<TResource> resourceClass,
      @NonNull Class<Transcode> transcodeClass) {
    ClassKey key = getKey(dataClass, resourceClass, transcodeClass);
    LoadPath<Data, TResource, Transcode> result;
    synchronized (cache) {
      result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
    }
    keyRef.set(key);
    return result;
  }

  public boolean isEmptyPath(@Nullable LoadPath<?, ?, ?> path) {
    return NO_PATH_FOUND.equals(path);
  }

  /**
   * Store {@code path} associated with dataClass, resourceClass and transcodeClass.
   *
   * @param path The load path to store. If null will store a marker that indicates that there is no
   *     available load path for the classes.
   */
  public void put(
      @NonNull Class<?> dataClass,
      @NonNull Class<?> resourceClass,
      @NonNull Class<?> transcodeClass,
      @Nullable LoadPath<?, ?, ?> path) {
    synchronized (cache) {
      cache.put(
          new ClassKey(dataClass, resourceClass, transcodeClass),
          path == null ? NO_PATH_FOUND : path);
    }
  }

  private ClassKey getKey(
      @NonNull Class<?> dataClass,
      @NonNull Class<?> resourceClass,
      @NonNull Class<?> transcodeClass) {
    // Takes the spare key so a concurrent caller cannot change it mid-lookup; get puts it back
    // after reading the map.
    ClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new ClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }
}
