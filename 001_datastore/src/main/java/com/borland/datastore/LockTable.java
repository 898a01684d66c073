/*
 * Holds a doubly linked queue of lock entries for one table, caching the highest lockType in the
 * queue and the connection that owns it. findOrAdd and append add entries; unlink and releaseAll
 * remove them and rebuild the cache. isCompatible and holdsLock check the cache before they scan,
 * and grantNext wakes one waiter. findDeadlock and findDeadlockChain call each other across the
 * tables that waiting connections are blocked on, bounded by a depth limit.
 */
package com.borland.datastore;

import java.io.PrintWriter;

class LockTable {

  // Lock entries held or requested on this table, in queue order
  LockTx head;
  /**
   * Tail of the queue, so append runs in constant time.
   */
  private LockTx lastTx;
  /**
   * maxLockLevel is the largest lockType by plain numeric comparison, and lockOwner owns the entry
   * that set it; both are zero and null on an empty queue.
   */
  private int maxLockLevel;
  DataStoreConnection lockOwner;

  final synchronized void dump(PrintWriter pw) {
    LockTx tx = head;
    int count = 0;
    // Locking pw keeps the lines of one dump together when several tables dump to the same writer.
    synchronized(pw) {
    for (; tx != null; tx = tx.next) {
      String name;
      switch (tx.lockType) {
        case 879: name = "OSLOCK"; break;
        case 2055: name = "WLOCK";break;
        case 1071: name = "SLOCK"; break;
        case 8195: name = "XLOCK"; break;
        default: name = "UNKNOWN:  "+ Integer.toHexString(tx.lockType);
      }
      pw.println(new StringBuffer("  ").append(name).append((tx.waiting ? ".  Waiting:  " : ".  Granted:  ")).
                 append(TxContext.describeConnection(tx.owner)));
    }
    }
  }


  final synchronized void reportLock(DataStoreConnection con, String operation) {
    LockTx tx = head;
    for (; tx != null; tx = tx.next) {
      // Logging needs con's entry to be the head and its type to contain every bit of 0x807, which
      // WLOCK (2055) does and XLOCK (8195 = 0x2003) does not.
      if ((tx.owner == con) && (tx == head) &&
          ((tx.lockType & 0x807) == 2055)) {
        con.lockLog.log(operation);
      }
    }
  }

  // Wakes the first waiting entry, not yet woken, that the given table can grant.
  final void grantNext(LockTable above) {
    LockTx start = head;
    for (; start != null; start = start.next) {
      // A null head on the table above grants anything; only the first match is woken, and waiting
      // is cleared under the entry's monitor before notify so the waiter sees it.
      if (start.waiting && (above.head == null || above.isCompatible(start.owner, start.lockType))) {
        synchronized (start) {
          start.waiting = false;
          start.notify();
        }
        break;
      }
    }
  }

  final void releaseAll(DataStoreConnection con) {
    LockTx tx = head, next;
    // next is read before unlink, which clears it.
    for (; tx != null; tx = next) {
      next = tx.next;
      if (tx.owner == con)
        unlink(tx);
    }
  }

  /**
   * Removes the given entry from this table's chain and recomputes the
   * highest held lock level and its owner.
   */
  final void unlink(LockTx tx) {
    if (tx == head) {
      if ((head = tx.next) == null) {
	lastTx = null;
      }
      else {
	head.prev = null;
      }
    } else if (lastTx == tx) {
      if ((lastTx = tx.prev) == null) head = null;
      lastTx.next = null;
    } else {
      tx.next.prev = tx.prev;
      tx.prev.next = tx.next;
    }
    if (head != null) {
      DataStoreConnection owner = null;
      // The cache is rebuilt only when the removed entry's owner held the maximum; otherwise the
      // old maximum stays.
      if (tx.owner == lockOwner) {
	maxLockLevel = 0;
	for (LockTx check = head;
	     check != null;
	     check = check.next) {
	  int checkAgainst = check.lockType;
	  if (maxLockLevel < checkAgainst) {
	    maxLockLevel = checkAgainst;
	    owner = check.owner;
	  }
	}
	lockOwner = owner;
      }
    } else {
      maxLockLevel = 0;
      lockOwner = null;
    }
    // The entry is fully detached and its type cleared, so it can be appended again later.
    tx.next = null;
    tx.prev = null;
    tx.linked = false;
    tx.lockType = 0;
  }

  final LockTx findOrAdd(LockTx tx, int mode) {
    LockTx lockEntry = head;

    // The cache is updated before the search, so it covers a mode that then matches an existing
    // entry.
    if (lockEntry == null || mode > maxLockLevel) {
      maxLockLevel = mode;
      lockOwner = tx.owner;
    }
    for (; lockEntry != null; lockEntry = lockEntry.next) {
      if ((lockEntry.owner == tx.owner) &&
      (lockEntry.lockType == mode)) {
        break;
      }
    }
    // A matching owner and mode reuses that entry and the passed tx is not linked.
    if (lockEntry == null) {
      lockEntry = tx;
      append(lockEntry, mode);
    } // else already have wrapper, no need to extend queues.
    return lockEntry;
  }

  final void append(LockTx tx, int mode) {
    if (lastTx != null) {
      lastTx.next = tx;
      tx.prev = lastTx;
      lastTx = tx;
    }
    else lastTx = head = tx;
    tx.linked = true;
    tx.lockType = mode;
    if (mode > maxLockLevel) {
      maxLockLevel = mode;
      lockOwner = tx.owner;
    }
  }

  // Whether the connection's request can be granted alongside the current entries.
  final boolean isCompatible(DataStoreConnection newGuy, int mode) {
    if (head == null)
      return true;
    // The high byte of the mode gives the bits a held lock must contain: an SLOCK request (1071 =
    // 0x42F) needs bit 4, and a held WLOCK (2055 = 0x807) has it, so the request is granted.
    int required = (mode >>> 8);
    if ((maxLockLevel & required) == required)
      return true;
    // When the cache fails and another connection owns the maximum, the request is refused without
    // a scan.
    if (lockOwner != newGuy)
      return false;

    LockTx entry = head;
    boolean pristine = true;
    // The scan grants when the requester already holds an equal or higher type, or else when every
    // other owner's entry contains the required bits.
    for (; entry != null; entry = entry.next) {
      if ( (entry.owner != newGuy)) {
        if ((entry.lockType & required) != required) {
          pristine = false;
        }
      }
      else
      if (entry.lockType >= mode)     {
        return true;
      }
    }
    return pristine;
  }

  final boolean holdsLock(DataStoreConnection con, int lock) {
    if (head == null)
      return false;
    // The cached owner and maximum settle most checks without walking the queue.
    if ((lockOwner == con && maxLockLevel >= lock)) {
      return true;
    }
    for (LockTx i = head; i != null; i = i.next) {
      if (i.owner == con && i.lockType >= lock)
        return true;
    }
    return false;
  }

  final boolean isCompatibleWith(LockTable parent, boolean atop) {
    return true;
  }

  final boolean canEnter() {
    return true;
  }


  private final LockTx findSelf(LockTx tx) {
    if (tx.linked)
      return tx;
    for (LockTx entry = head; entry != null; entry = entry.next) {
      // Entries with bit 0x100 set in their type are skipped.
      if ((entry.owner == tx.owner) && (entry.lockType & 0x100) == 0)
        return entry;
    }
    return tx;
  }

  final LockTx findConflict(DataStoreConnection newGuy, LockTx tx) {
    if (tx.linked)
      return tx;
    for (LockTx entry = head; entry != null; entry = entry.next) {
      // Only the owner's entry of type 879 (OSLOCK) counts as a conflict.
      if (tx.owner == entry.owner && entry.lockType == 879) {
        return entry;
      }
    }
    return null;
  }

  final LockTx findDeadlock(DataStoreConnection newGuy, LockTable root,
		      String entryId, int lim) {
    LockTx entry = head;
    TxContext trans = null;
    // lim is decremented on each nested call, so the search stops after a fixed depth.
    if (--lim < 0) {
      return null;
    }
    for (; entry != null; entry = entry.next) {
      DataStoreConnection con = entry.owner;
      if (con == null || con == newGuy) {
        continue;
      }
      TxContext check = con.waitingContext;
      // Consecutive entries waiting in the same context are searched once.
      if (check == trans) continue;
      LockTx checkLock = con.waitingLock;
      if (check == null || checkLock == null) {
        continue;
      }
      LockTable table = check.grantedLocks;
      if (table == null) {
        continue;
      }
      trans = check;
      LockTx res = table.findDeadlockChain(newGuy, checkLock, root, entryId, lim);
      if (res != null) {
	LockTx tmp = head;
	// The chain is reported only if entry is still linked here after the nested search.
	while (tmp != null) {
	  if (tmp == entry)
	    return res;
	  tmp = tmp.next;
	}
      }
    }
    return null;
  }

  private final LockTx findDeadlockChain(DataStoreConnection newGuy, LockTx requestor,
				       LockTable root, String entryId, int lim) {
    LockTx curEntry = head;
    for (; curEntry != null; curEntry = curEntry.next) {
      DataStoreConnection cur = curEntry.owner;
      if (cur == newGuy)
      {
	// An entry of newGuy whose type lacks the bits implied by the requestor's type is returned as
	// the end of the cycle.
	int implied = requestor.lockType >>> 8;
	if ((curEntry.lockType & implied) != implied)
	  return curEntry;
      }
      else {
	TxContext nextCon = cur.waitingContext;
	if (nextCon == null) continue;
	LockTable newTable = nextCon.grantedLocks;
	// The search moves to another waiting table only when it is neither this one nor the root,
	// which stops it from looping back.
	if (newTable != this && newTable != null && newTable != root && this != root) {
	  return newTable.findDeadlock(newGuy, root, entryId, lim);
	}
      }
    }
    return null;
  }

  final LockTx findTx(DataStoreConnection con) {
    LockTx lock = head;
    while (lock != null) {
      if (lock.owner == con) {
        return lock;
      }
      lock = lock.next;
    }
    return null;
  }
  final LockTx findTxAtLeast(DataStoreConnection con, int type) {
    LockTx lock = head;
    while (lock != null) {
      if (lock.owner == con && lock.lockType >= type) {
        return lock;
      }
      lock = lock.next;
    }
    return null;
  }
}
