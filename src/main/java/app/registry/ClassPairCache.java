/*
 * Caches class lists keyed by a resource and transcode class pair, under a lock, reusing one
 * lookup key.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.key.ClassKey;

public class ClassPairCache {
  private final AtomicReference<ClassKey> keyRef = new AtomicReference<>();
  private final ArrayMap<ClassKey, List<Class<?>>> cache = new ArrayMap<>();

  public List<Class<?>> getClasses(@NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass) {
    // getAndSet(null) gives each caller its own key; a concurrent caller that finds none allocates
    // one, and the key is returned to keyRef after the lookup.
    ClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new ClassKey(resourceClass, transcodeClass);
    } else {
      key.set(resourceClass, transcodeClass);
    }
    List<Class<?>> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    keyRef.set(key);
    return result;
  }

  public void put(
      @NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass, List<Class<?>> transcodeClasses) {
    synchronized (cache) {
      // Stores under a new key, never the shared lookup key, since later lookups mutate that one.
      cache.put(new ClassKey(resourceClass, transcodeClass), transcodeClasses);
    }
  }
}
