package com.borland.datastore;

/**
 * A reentrant, first come first served gate of connections: one connection (the source) is inside
 * at a time, the others wait in lock() up to their lock wait time.
 */
class ThreadQueue {
  private DataStoreConnection source;
  private int count;
  private int waiters;
  boolean delayed;

  /**
   * Enters the queue. Returns null once entered, or the connection inside when the wait time
   * (milliseconds, 0 = no limit) ran out.
   */
  final synchronized Object lock(DataStoreConnection connection, long waitTime) {
    if (source == null || source == connection) {
      source = connection;
      ++count;
      return null;
    }
    // A wait time of 0 means no limit: the deadline is Long.MAX_VALUE, so left never reaches 0 and
    // wait(0) waits until notified.
    long deadline = waitTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + waitTime;
    ++waiters;
    try {
      // The loop re-checks after every wakeup. notifyAll wakes every waiter, and only the one that
      // finds source null gets in.
      while (source != null && source != connection) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return source;
        }
        try {
          wait(waitTime == 0 ? 0 : left);
        } catch (InterruptedException e) {
          return source;
        }
      }
    } finally {
      --waiters;
    }
    // This is reached only when the gate is free, so the first waiter to wake and see source null
    // takes it.
    source = connection;
    ++count;
    return null;
  }

  /** Leaves the queue once; released leaves it completely. */
  final synchronized void unlock(DataStoreConnection connection, boolean released) {
    // An unlock from a connection that is not inside is ignored, so a late or duplicate unlock
    // cannot open the gate for another connection.
    if (source != connection) {
      return;
    }
    // released drops all nested entries at once. Otherwise the gate opens only when the count of
    // this connection's lock calls falls to 0.
    if (released || --count <= 0) {
      count = 0;
      source = null;
      notifyAll();
    }
  }

  final synchronized int getCount() {
    return count;
  }

  final synchronized DataStoreConnection getSource() {
    return source;
  }
}
