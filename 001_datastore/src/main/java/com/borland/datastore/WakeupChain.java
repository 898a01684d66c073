package com.borland.datastore;

/**
 * One entry of the AutoShutdownThread chain: a target that shuts down once its timeout has passed
 * since it was linked in.
 */
class WakeupChain {
  WakeupChain next;
  StoreListener waker;
  long timeout;
  long startTime;
  /**
   * fired keeps an entry that is still linked from being shut down a second time.
   */
  boolean fired;
  private static final long POLL_DELAY = 100L;

  WakeupChain(StoreListener waker, long timeout) {
    this.waker = waker;
    this.timeout = timeout;
    // The timeout counts from when the entry is made. For example, with startTime 1000 and timeout
    // 500, at 1600 left is -100 and the entry fires.
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Called by the timer on the head of its chain: shuts down every entry whose timeout has passed
   * (once each) and returns the milliseconds until the next one is due. With none left to wait for
   * it returns a short poll interval, so the timer sees the entries the shutdowns removed.
   */
  long computeDelay() {
    long now = System.currentTimeMillis();
    long delay = Long.MAX_VALUE;
    for (WakeupChain entry = this; entry != null; entry = entry.next) {
      if (entry.fired) {
        continue;
      }
      long left = entry.startTime + entry.timeout - now;
      if (left <= 0) {
        entry.fired = true;
        // The shutdown runs inside the loop, so it may unlink entries. The loop carries on from
        // this entry's next.
        entry.waker.autoShutdown();
      } else if (left < delay) {
        delay = left;
      }
    }
    // With nothing left to wait for, the timer polls again after 100 ms.
    return delay == Long.MAX_VALUE ? POLL_DELAY : delay;
  }

  /**
   * The entry becomes the new head, and the caller has to keep the returned value.
   */
  static WakeupChain prepend(WakeupChain head, WakeupChain entry) {
    entry.next = head;
    return entry;
  }

  /** Unlinks every entry whose target is or finds the given listener; returns the new head. */
  static WakeupChain remove(WakeupChain head, StoreListener listener) {
    WakeupChain result = head;
    WakeupChain prev = null;
    for (WakeupChain tmp = head; tmp != null; tmp = tmp.next) {
      if (tmp.waker == listener || tmp.waker.findListener(listener)) {
        if (prev == null) {
          result = tmp.next;
        } else {
          prev.next = tmp.next;
        }
      } else {
        // prev moves only past entries that are kept, so consecutive matches are all unlinked.
        prev = tmp;
      }
    }
    return result;
  }
}
