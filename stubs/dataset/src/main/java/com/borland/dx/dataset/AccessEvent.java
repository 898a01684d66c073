// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import com.borland.jb.util.Dispatch;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Tells AccessListeners that access to a data set's storage changed. The store reads id 2 with
 * reason 7 as "the storage went away: release it".
 */
public class AccessEvent extends EventObject implements Dispatch {
  private final int id;
  private final int reason;

  public AccessEvent(Object source, int id, int reason) {
    super(source);
    this.id = id;
    this.reason = reason;
  }

  public int getID() { return id; }

  public int getReason() { return reason; }

  public void dispatch(EventListener listener) {
    ((AccessListener) listener).accessChange(this);
  }
}
