package app.codec;

/**
 * Converts a value of type T into type R. ConverterRegistry only stores and returns these.
 */
public interface Converter<T, R> {}
