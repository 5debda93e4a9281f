package app.decode;

/**
 * Transcodes a decoded resource of type Z into the same type, unchanged.
 */
public class DecodeCallbacks<Z> {}
