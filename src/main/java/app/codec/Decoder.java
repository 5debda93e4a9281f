package app.codec;

/**
 * Decodes data of type T. EncoderRegistry only stores and returns these.
 */
public interface Decoder<T> {}
