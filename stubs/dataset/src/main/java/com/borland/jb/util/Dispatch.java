// An interface of the replacement for the dataset library, written from 001_datastore's calls.
package com.borland.jb.util;

import java.util.EventListener;

/** An event that EventMulticaster.dispatch hands to each listener. */
public interface Dispatch {
  void dispatch(EventListener listener);
}
