package app.codec;

/**
 * Encodes data of type T. TypeRegistry only stores and returns these.
 */
public interface Encoder<T> {}
