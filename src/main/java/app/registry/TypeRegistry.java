/*
 * Maps classes to encoders in registration order. find returns the encoder of the first entry
 * whose class is the requested class or a supertype of it.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.codec.Encoder;

public class TypeRegistry {
  private final List<TypeEntry<?>> entries = new ArrayList<>();

  public synchronized <T> void register(Class<T> modelClass, Encoder<T> encoder) {
    entries.add(new TypeEntry<>(modelClass, encoder));
  }

  public synchronized <T> Encoder<T> find(@NonNull Class<T> clazz) {
    for (TypeEntry<?> entry : entries) {
      if (entry.matches(clazz)) {
        return (Encoder<T>) entry.encoder;
      }
    }
    // Null also comes back when the first matching entry was registered with a null encoder.
    return null;
  }

  private static final class TypeEntry<T> {
    private final Class<T> type;
    final Encoder<T> encoder;

    TypeEntry(@NonNull Class<T> type, @Nullable Encoder<T> encoder) {
      this.type = type;
      this.encoder = encoder;
    }

    boolean matches(@NonNull Class<?> other) {
      return type.isAssignableFrom(other);
    }
  }
}
