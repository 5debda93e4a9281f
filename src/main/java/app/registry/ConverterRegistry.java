/*
 * Holds converters in named buckets and answers which ones can turn a given source class into a
 * requested class. register appends to a bucket, creating it and recording its name on first use.
 * find and findOutputTypes walk the buckets in the order of the key list. setKeyOrder moves chosen
 * buckets to the front. All public methods lock on the registry instance.
 */
package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.Converter;

public class ConverterRegistry {
  /**
   * Bucket names in search order; it can hold a name placed by setKeyOrder before any converter
   * was registered under it.
   */
  private final List<String> keys = new ArrayList<>();
  private final Map<String, List<ConverterEntry<?, ?>>> handlersByKey = new HashMap<>();

  private synchronized List<ConverterEntry<?, ?>> getOrCreateList(String key) {
    if (!keys.contains(key)) {
      keys.add(key);
    }

    List<ConverterEntry<?, ?>> bucket = handlersByKey.get(key);
    if (bucket == null) {
      bucket = new ArrayList<>();
      handlersByKey.put(key, bucket);
    }
    return bucket;
  }

  public synchronized <T, R> void register(@NonNull String key, @NonNull Converter<T, R> converter, @NonNull Class<T> from, @NonNull Class<R> to) {
    List<ConverterEntry<?, ?>> bucket = getOrCreateList(key);
    bucket.add(new ConverterEntry<>(from, to, converter));
  }

  public synchronized <T, R> List<Converter<T, R>> find(@NonNull Class<T> from, @NonNull Class<R> to) {
    List<Converter<T, R>> handlers = new ArrayList<>();
    for (String key : keys) {
      List<ConverterEntry<?, ?>> bucket = handlersByKey.get(key);
      // A name added only through setKeyOrder has no bucket yet and is skipped.
      if (bucket == null) {
        continue;
      }
      for (ConverterEntry<?, ?> entry : bucket) {
        if (entry.matches(from, to)) {
          handlers.add((Converter<T, R>) entry.converter);
        }
      }
    }
    return handlers;
  }

  public synchronized <T, R> List<Class<R>> findOutputTypes(@NonNull Class<T> from, @NonNull Class<R> to) {
    List<Class<R>> outputTypes = new ArrayList<>();
    for (String key : keys) {
      List<ConverterEntry<?, ?>> bucket = handlersByKey.get(key);
      if (bucket == null) {
        continue;
      }
      for (ConverterEntry<?, ?> entry : bucket) {
        if (!entry.matches(from, to)) {
          continue;
        }
        Class<R> resolved = (Class<R>) entry.targetType;
        if (!outputTypes.contains(resolved)) {
          outputTypes.add(resolved);
        }
      }
    }
    return outputTypes;
  }

  /**
   * Example: keys [a, b, c] with priorityKeys [c, x] become [c, x, a, b].
   */
  public synchronized void setKeyOrder(@NonNull List<String> priorityKeys) {
    List<String> originalOrder = new ArrayList<>(keys);
    keys.clear();
    keys.addAll(priorityKeys);
    for (String key : originalOrder) {
      if (!priorityKeys.contains(key)) {
        keys.add(key);
      }
    }
  }

  private static class ConverterEntry<T, R> {
    private final Class<T> sourceType;
    final Class<R> targetType;
    final Converter<T, R> converter;

    public ConverterEntry(@NonNull Class<T> sourceType, @NonNull Class<R> targetType, @NonNull Converter<T, R> converter) {
      this.sourceType = sourceType;
      this.targetType = targetType;
      this.converter = converter;
    }

    public boolean matches(@NonNull Class<?> from, @NonNull Class<?> to) {
      // A converter matches when it accepts the requested source or a supertype of it, and
      // produces the requested target or a subtype of it. For example, one registered from Object
      // to String matches a request from Integer to CharSequence.
      return sourceType.isAssignableFrom(from) && to.isAssignableFrom(targetType);
    }
  }
}
