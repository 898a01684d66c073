/*
 * Keeps a chain of store listeners, each with a timeout, and runs a thread that sleeps for the
 * delay computed from the chain's head. The static add and remove methods take the current timer
 * and return the one to keep: adding to null creates and starts a thread, and removing the last
 * entry returns null.
 */
package com.borland.datastore;

class AutoShutdownThread extends Thread {

  private volatile WakeupChain head;
  AutoShutdownThread(boolean daemon) {
    super("Daemon");
    setDaemon(daemon);
  }

  void purge() {
    for (WakeupChain tmp = head;
         tmp != null;
         tmp = tmp.next) {
    }
  }
  void shutdownAll() {
    for (WakeupChain tmp = head;
         tmp != null;
         tmp = tmp.next) {
      tmp.waker.autoShutdown();
    }
  }

  static StoreListener findOwner(AutoShutdownThread timer, StoreListener autoshutdown) {
    if (timer != null) {
      for (WakeupChain tmp = timer.head;
           tmp != null;
           tmp = tmp.next) {
        if (tmp.waker.findListener(autoshutdown))
          return tmp.waker;
      }
    }
    return null;
  }

  static AutoShutdownThread removeListener(AutoShutdownThread timer, StoreListener autoshutdown) {
    if (timer != null) {
      timer.head = WakeupChain.remove(timer.head, autoshutdown);
      // With the chain empty the caller gets null back, and the run loop ends at its next check.
      if (timer.head == null) timer = null;
    }
    return timer;
  }
  static AutoShutdownThread addListener(AutoShutdownThread timer, StoreListener autoshutdown, long timeout) {
    boolean isAlive = true;
    // The first listener creates a non-daemon thread, started only after the entry is linked so
    // run does not find an empty chain and exit at once.
    if (timer == null) {
      isAlive = false;
      timer = new AutoShutdownThread(false);
    }

    timer.head = WakeupChain.prepend(timer.head, new WakeupChain(autoshutdown, timeout));

    if (!isAlive) {
      timer.start();
    }
    return timer;
  }


  public void run() {
    for (; ; ) {
      try {
        if (head == null) break;
        WakeupChain chain = head;
        if (chain == null) break;
        long delay = chain.computeDelay();
        // A zero delay loops again without sleeping; any Throwable, including an interrupt, is
        // swallowed and the loop goes on.
        if (delay != 0) sleep(delay);
      }
      catch (Throwable t) {}
    }
  }
}
