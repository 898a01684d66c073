package com.borland.datastore;

/**
 * JVM shutdown hook of the BufferCache: at exit it writes the dirty pages of every open store and
 * shuts the stores waiting for auto shutdown. BufferCache clears cache when it releases the hook.
 */
class ShutdownHookThread extends Thread {
  BufferCache cache;

  ShutdownHookThread(BufferCache cache) {
    super("BufferCache shutdown");
    this.cache = cache;
  }

  /**
   * cache is read once into a local, so a release that clears the field while the hook runs cannot
   * leave a null to call close on.
   */
  public void run() {
    BufferCache current = cache;
    if (current != null) {
      try {
        // Any failure in close is swallowed so it cannot disturb JVM exit.
        current.close();
      } catch (Throwable ignored) {
      }
    }
  }
}
