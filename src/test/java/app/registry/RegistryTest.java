/*
 * Checks the lookup rules of the registries and caches in app.registry, using placeholder codecs
 * with no behaviour so that only identity and order are compared. Converter lookup matches on
 * source and target class and orders results by key, then by registration. Encoder and decoder
 * lookup returns a single entry or null. The caches must tell a plain miss apart from a cached
 * answer, including a cached absence of any path.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.codec.Converter;
import app.codec.Decoder;
import app.codec.Encoder;
import app.codec.Listener;
import app.load.DecodePath;
import app.load.LoadPath;

public class RegistryTest {
  /**
   * The empty anonymous subclass gives each call a distinct instance without its own equals, so
   * the list comparisons below compare converters by identity.
   */
  private static <T, R> Converter<T, R> converter() {
    return new Converter<T, R>() {};
  }

  @Test
  public void convertersFollowKeyOrderThenRegistrationOrder() {
    ConverterRegistry registry = new ConverterRegistry();
    Converter<Object, Integer> objectToInt = converter();
    Converter<String, Long> stringToLong = converter();
    Converter<CharSequence, Integer> charsToInt = converter();
    Converter<Integer, String> intToString = converter();
    registry.register("a", objectToInt, Object.class, Integer.class);
    registry.register("b", stringToLong, String.class, Long.class);
    // A second converter under key "a", registered after one under "b", shows that results are
    // grouped by key rather than by overall registration sequence.
    registry.register("a", charsToInt, CharSequence.class, Integer.class);
    registry.register("b", intToString, Integer.class, String.class);

    // The entry source must accept String and its target must fit Number.
    assertEquals(Arrays.asList(objectToInt, charsToInt, stringToLong), registry.find(String.class, Number.class));
    // Each output type appears once: Integer comes from two converters but is listed only once, at
    // the position of its first match.
    assertEquals(Arrays.asList(Integer.class, Long.class), registry.findOutputTypes(String.class, Number.class));
    // No entry's source accepts Long, because intToString needs an Integer, so the result is an
    // empty list rather than null.
    assertTrue(registry.find(Long.class, String.class).isEmpty());

    // Key "c" has no entries and is passed over. "b" moves first, and "a", absent from the list,
    // follows after the listed keys.
    registry.setKeyOrder(Arrays.asList("c", "b"));
    assertEquals(Arrays.asList(stringToLong, objectToInt, charsToInt), registry.find(String.class, Number.class));
    assertEquals(Arrays.asList(Long.class, Integer.class), registry.findOutputTypes(String.class, Number.class));
  }

  @Test
  public void encodersAndDecodersTakeFirstAssignableEntry() {
    EncoderRegistry decoders = new EncoderRegistry();
    Decoder<CharSequence> chars = new Decoder<CharSequence>() {};
    decoders.register(CharSequence.class, chars);
    decoders.register(String.class, new Decoder<String>() {});
    // The CharSequence entry was registered first and accepts String, so it wins over the later
    // exact String entry; lookup stops at the first assignable entry instead of seeking the
    // closest type.
    assertSame(chars, decoders.find(String.class));
    // No registered type is assignable from Integer, so find reports the miss as null.
    assertNull(decoders.find(Integer.class));

    TypeRegistry encoders = new TypeRegistry();
    Encoder<Number> numbers = new Encoder<Number>() {};
    encoders.register(Number.class, numbers);
    assertSame(numbers, encoders.find(Integer.class));
    // Assignability runs one way: a Number entry serves Integer, but not Object, which is a
    // supertype of Number.
    assertNull(encoders.find(Object.class));

    ObserverList observers = new ObserverList();
    // The list is taken before the add and still shows the new listener, so getListeners hands out
    // a live view rather than a snapshot.
    List<Listener> live = observers.getListeners();
    Listener listener = new Listener() {};
    observers.add(listener);
    assertEquals(Collections.singletonList(listener), live);
  }

  @Test
  public void classPairCacheReusesLookupKeyWithoutCorruptingStoredKeys() {
    ClassPairCache cache = new ClassPairCache();
    List<Class<?>> list = Collections.singletonList(Integer.class);
    assertNull(cache.getClasses(String.class, Number.class));
    cache.put(String.class, Number.class, list);
    // The stored list comes back as the same instance.
    assertSame(list, cache.getClasses(String.class, Number.class));
    // The key is an ordered pair, so swapping the two classes is a different key.
    assertNull(cache.getClasses(Number.class, String.class));
    assertNull(cache.getClasses(String.class, Object.class));
    // The stored pair must still hit after the two misses in between, so those lookups must not
    // have altered the stored key.
    assertSame(list, cache.getClasses(String.class, Number.class));
  }

  @Test
  public void decodePathCacheTellsMissFromCachedNoPath() {
    DecodePathCache cache = new DecodePathCache();
    // A triple never stored is a plain miss and gives null.
    assertNull(cache.get(String.class, Integer.class, Long.class));

    // Storing null records that no path exists for this triple.
    cache.put(String.class, Integer.class, Long.class, null);
    LoadPath<String, Integer, Long> noPath = cache.get(String.class, Integer.class, Long.class);
    // The get now returns a non-null marker that isEmptyPath recognises, so a known absence can be
    // told apart from a miss and need not be recomputed.
    assertTrue(cache.isEmptyPath(noPath));
    // Only the exact triple is cached; changing the third class is again a miss.
    assertNull(cache.get(String.class, Integer.class, Object.class));

    // A LoadPath holding one DecodePath, with an empty list and null for its remaining arguments,
    // is enough to count as a real path.
    LoadPath<Object, Object, Object> path = new LoadPath<>(Object.class, Object.class, Object.class,
        Collections.singletonList(new DecodePath<>(Object.class, Object.class, Object.class,
            Collections.emptyList(), null, null)), null);
    cache.put(Object.class, Object.class, Object.class, path);
    assertSame(path, cache.get(Object.class, Object.class, Object.class));
    assertFalse(cache.isEmptyPath(path));
    // Storing another triple leaves the earlier no-path marker in place.
    assertTrue(cache.isEmptyPath(cache.get(String.class, Integer.class, Long.class)));
  }
}
