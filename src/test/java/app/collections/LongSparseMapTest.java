/*
 * Runs the same 5000 random operations from a fixed seed on a LongSparseMap and a TreeMap over
 * keys -100 to 99, comparing lookups and index searches, then checks that a clone survives
 * clearing the original, with keys in ascending order.
 */
package app.collections;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

public class LongSparseMapTest {
  @Test
  public void behavesLikeSortedMapOverRandomOperations() {
    Random random = new Random(42);
    LongSparseMap<String> map = new LongSparseMap<>(0);
    TreeMap<Long, String> expected = new TreeMap<>();
    for (int step = 0; step < 5000; step++) {
      long key = random.nextInt(200) - 100;
      // Cases 0 and 1 both put, so a put is twice as likely as each other operation.
      switch (random.nextInt(6)) {
        case 0:
        case 1:
          map.put(key, "v" + step);
          expected.put(key, "v" + step);
          break;
        case 2:
          map.remove(key);
          expected.remove(key);
          break;
        case 3:
          if (map.size() > 0) {
            int index = random.nextInt(map.size());
            // The key is read through keyAt before removeAt drops the entry.
            expected.remove(map.keyAt(index));
            map.removeAt(index);
          }
          break;
        case 4:
          assertEquals(expected.get(key), map.get(key));
          assertEquals(expected.getOrDefault(key, "none"), map.get(key, "none"));
          break;
        default:
          // indexOfKey follows the binary-search rule: the index if present, else ~insertion
          // point; with keys -5, 3 and 10, key 4 has 2 smaller keys and gives ~2, which is -3.
          int before = expected.headMap(key).size();
          assertEquals(expected.containsKey(key) ? before : ~before, map.indexOfKey(key));
      }
    }
    LongSparseMap<String> copy = map.clone();
    map.clear();
    assertEquals(0, map.size());
    assertEquals(expected.toString(), copy.toString());
    assertEquals(expected.size(), copy.size());
    int i = 0;
    for (Map.Entry<Long, String> entry : expected.entrySet()) {
      assertEquals((long) entry.getKey(), copy.keyAt(i));
      assertEquals(entry.getValue(), copy.valueAt(i++));
    }
  }
}
