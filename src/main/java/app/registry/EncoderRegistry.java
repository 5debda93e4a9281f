/*
 * Keeps class-to-decoder registrations in order. find returns the decoder of the first one whose
 * class is the requested class or a supertype of it, or null when none fits.
 */
package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.codec.Decoder;

public class EncoderRegistry {
  private final List<EncoderEntry<?>> entries = new ArrayList<>();

  public synchronized <Z> void register(@NonNull Class<Z> dataClass, @NonNull Decoder<Z> decoder) {
    entries.add(new EncoderEntry<>(dataClass, decoder));
  }

  @SuppressWarnings({"unchecked"})
  public synchronized <Z> Decoder<Z> find(@NonNull Class<Z> dataClass) {
    // Order settles overlaps: after registering Object and then String, find(String.class) returns
    // the Object decoder.
    int size = entries.size();
    Decoder<Z> result = null;
    for (int i = 0; i < size; i++) {
      EncoderEntry<?> entry = entries.get(i);
      if (entry.matches(dataClass)) {
        result = (Decoder<Z>) entry.decoder;
        break;
      }
    }

    return result;
  }

  private static final class EncoderEntry<T> {
    private final Class<T> dataClass;
    final Decoder<T> decoder;

    EncoderEntry(@NonNull Class<T> dataClass, @NonNull Decoder<T> decoder) {
      this.dataClass = dataClass;
      this.decoder = decoder;
    }

    boolean matches(@NonNull Class<?> other) {
      return dataClass.isAssignableFrom(other);
    }
  }
}
