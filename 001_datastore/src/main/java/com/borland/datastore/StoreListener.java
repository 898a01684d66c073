package com.borland.datastore;

/**
 * A store waiting for a delayed shutdown. BufferCache keeps these in the chain of its
 * AutoShutdownThread (addEntry/removeEntry/lookupEntry).
 */
interface StoreListener {

  /** Shuts the store down when its delay has passed. */
  void autoShutdown();

  /** True when this entry stands for the given listener. */
  boolean findListener(StoreListener listener);

  /** Called when the store is used again before its delay has passed. */
  void wakeUp();
}
