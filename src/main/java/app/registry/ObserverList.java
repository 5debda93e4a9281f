/*
 * Collects listeners in the order added and hands back the backing list itself, so later add calls
 * show up in a list already returned.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import app.codec.Listener;

public final class ObserverList {
  private final List<Listener> observers = new ArrayList<>();

  public synchronized void add(Listener listener) {
    observers.add(listener);
  }

  public synchronized List<Listener> getListeners() {
    return observers;
  }
}
