// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.jb.util;

import java.util.EventListener;

/**
 * A list of listeners shared by everyone holding it: add and remove change it in place, and
 * dispatch hands an event to each listener in the order added.
 */
public class EventMulticaster {
  private volatile EventListener[] listeners = new EventListener[0];

  /** Adds listener to multicaster, creating one when it is null; returns the multicaster. */
  public static EventMulticaster add(EventMulticaster multicaster, EventListener listener) {
    if (multicaster == null) {
      multicaster = new EventMulticaster();
    }
    synchronized (multicaster) {
      if (!multicaster.find(listener)) {
        EventListener[] grown = new EventListener[multicaster.listeners.length + 1];
        System.arraycopy(multicaster.listeners, 0, grown, 0, multicaster.listeners.length);
        grown[grown.length - 1] = listener;
        multicaster.listeners = grown;
      }
    }
    return multicaster;
  }

  /** Removes listener, if present; returns the multicaster. */
  public static EventMulticaster remove(EventMulticaster multicaster, EventListener listener) {
    if (multicaster != null) {
      synchronized (multicaster) {
        EventListener[] old = multicaster.listeners;
        for (int i = 0; i < old.length; i++) {
          if (old[i] == listener) {
            EventListener[] shrunk = new EventListener[old.length - 1];
            System.arraycopy(old, 0, shrunk, 0, i);
            System.arraycopy(old, i + 1, shrunk, i, shrunk.length - i);
            multicaster.listeners = shrunk;
            break;
          }
        }
      }
    }
    return multicaster;
  }

  public boolean find(EventListener listener) {
    for (EventListener l : listeners) {
      if (l == listener) {
        return true;
      }
    }
    return false;
  }

  public void dispatch(Dispatch event) {
    for (EventListener l : listeners) {
      event.dispatch(l);
    }
  }
}
