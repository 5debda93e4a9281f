/*
 * A key holding up to three classes, compared by identity. A two-class key has a null third, so it
 * equals only other two-class keys with the same pair. Reusing one instance through set() avoids
 * an allocation per lookup.
 */
package app.key;

/**
 * A map key made of two or three classes. It is mutable through set, so one spare instance can
 * serve many lookups; keys stored in a map must not be changed afterwards.
 */
public class ClassKey {
  private Class<?> first;
  private Class<?> second;
  private Class<?> third;

  public ClassKey() {}

  public ClassKey(Class<?> first, Class<?> second) {
    set(first, second);
  }

  public ClassKey(Class<?> first, Class<?> second, Class<?> third) {
    set(first, second, third);
  }

  public void set(Class<?> first, Class<?> second) {
    set(first, second, null);
  }

  public void set(Class<?> first, Class<?> second, Class<?> third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassKey)) {
      return false;
    }
    ClassKey other = (ClassKey) o;
    // Compares with == because each Class object is unique per class loader, which also makes null
    // compare equal to null.
    return first == other.first && second == other.second && third == other.third;
  }

  @Override
  public int hashCode() {
    // Null classes hash as 0, matching equals. For example, (A, B) and (A, B, null) give the same
    // hash and are equal.
    int result = first != null ? first.hashCode() : 0;
    result = 31 * result + (second != null ? second.hashCode() : 0);
    result = 31 * result + (third != null ? third.hashCode() : 0);
    return result;
  }
}
