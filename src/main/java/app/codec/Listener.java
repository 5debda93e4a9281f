package app.codec;

/**
 * An observer kept by ObserverList.
 */
public interface Listener {}
