/*
 * Tracks the locks on one table or file stream: table-level LockTx requests in a granted list and
 * a waiting list, plus row locks in a small hash table. acquireLock grants a request compatible
 * with both lists; otherwise it commits an owner that can commit early, or queues the request and
 * blocks in waitForLock. releaseConnection unlinks a connection's grants and wakes its row
 * waiters. Row locks are released lazily: wakeWaiters bumps the connection's lockVersion, which
 * makes every row lock stamped with the old version stale, and stale records are recycled through
 * a free list. Lists change under this object's monitor, while row and table lock waits block on
 * the waiter's own record outside it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

class TxContext implements Serializable {

  String tableName;
  int tableFlags;
  int tableId;
  int rowCount;
  boolean valid;
  DataStoreConnection connection;

  private boolean exclusive;
  private int grantedCount;
  private int waitingCount;
  private DataStoreConnection streamOwner;

  FileStreamTable lockHolder;

  TxContext parentStream;

  LockTable grantedLocks = new LockTable();
  LockTable waitingLocks = new LockTable();

  DataStoreConnection lockOwner;

  private ThreadQueue threadQueue = new ThreadQueue();
  IndexSet indexSet;

  /**
   * Stores the new mode on the index and, for any mode other than 1, also pushes it into the
   * connection's table cache when the connection owns the index or holds a granted lock at least
   * as strong as mode 16643.
   */
  final void updateLockMode(DataStoreConnection connection, IndexSet index,
                            int newMode) {
    index.setLockMode(newMode);

    if (newMode != 1 &&
        (index.owner == connection
         || findLockByMode(connection, 16643) != null)) {
      connection.tableCache.updateLockMode(connection, index.descriptor.handle, newMode);
    }
  }

  /**
   * Prints granted and waiting table locks, then every live row lock; queued row waiters are
   * printed only when at least one live row lock was found. The stream's monitor is held so one
   * dump's lines stay together for writers that also synchronize on it.
   */
  final synchronized void dumpLocks(PrintWriter stream) {
    boolean rowLocksExist = false;

    RowLock rLock;
    synchronized (stream) {
      writeLockList(stream, "Granted locks for ", grantedLocks);
      writeLockList(stream, "Waiting locks for ", waitingLocks);
      stream.println();

      if (rowLocks != null) {
        for (int i = 0; i < rowLocks.length; i++) {
          rLock = rowLocks[i];
          while (rLock != null) {
            // A stale record belongs to a connection whose row locks wakeWaiters already released,
            // so it is skipped.
            if (rLock.ownerVersion == rLock.requester.lockVersion) {
              rowLocksExist = true;
              stream.println("  Row lock for row:  " + rLock.rowId +
                                ".  Owner:  " +
                                rLock.requester.
                                getUserName());
            }
            rLock = rLock.next;
          }
        }
      }
      if (rowLocksExist) {
        stream.println();
        rLock = waitHead;
        while (rLock != null) {
          stream.println("  Row lock for row:  " + rLock.rowId +
                            ".  Waiter:  " +
                            rLock.requester.
                            getUserName());
          rLock = rLock.next;
        }
        if (waitHead != null) {
          stream.println();
        }
      }
    }
  }


  /**
   * The flush is needed because a PrintWriter built on a stream this way does not auto-flush, so
   * the dump would otherwise stay buffered.
   */
  final void dumpLocksToStream(PrintStream stream) {
    PrintWriter writer = new PrintWriter(stream);
    dumpLocks(writer);
    writer.flush();
  }

  private final void writeLockList(PrintWriter stream, String heading, LockTable
                                   list) {
    // Bit 1 of tableFlags picks the label, e.g. "Granted locks for Table stream:  orders 7".
    stream.println(heading + (isTableStream() ? "Table stream:  " : "File stream:  ") +
                   tableName + " " + tableId);
    list.dump(stream);
  }

  private final void dumpLocksIfDebug(DataStoreConnection connection) {
    // Dumps only when the connection's debugLocks is set and a driver log writer exists.
    if (connection.debugLocks) {
      PrintWriter writer = DriverLog.currentLogWriter();
      if (writer != null) {
        dumpLocks(writer);
      }
    }
  }


  /**
   * Wakes the connections waiting for row locks owned by the specified connection.
   *
   * @param connection DataStoreConnection
   */

  final void wakeWaiters(DataStoreConnection connection) {
    RowLock lockInfo;

    lockInfo = waitHead;
    // A connection that never took a row lock has nothing to release. Each release counts toward
    // unusedCount, and after more than 20 of them allocRowLock sweeps every slot for stale
    // records.
    if (connection.holdsRowLocks) {
      unusedCount++;

      synchronized (this) {
        // Bumping lockVersion releases all of this connection's row locks at once: each was
        // stamped with the old value, so lockRow, purgeRowLocks and dumpLocks now treat them as
        // stale.
        connection.lockVersion++;
        if (connection.hasRowWaiters) {
          for (lockInfo = waitHead; lockInfo != null; lockInfo = lockInfo.next) {
            if (lockInfo.owner == connection) {
              // pending is cleared under the waiter's own monitor, the one lockRow checks it
              // under, so a wake that arrives before the waiter blocks is not lost.
              synchronized (lockInfo) {
                lockInfo.pending = false;
                lockInfo.notify();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Row-lock hash table: slotCount buckets (29 once initRowTable runs) of RowLock chains, bucket
   * chosen by rowId % slotCount.
   */
  private int slotCount;
  private RowLock[] rowLocks;
  /**
   * Recycled RowLock records chained through next.
   */
  private RowLock freeRowLocks;
  /**
   * Releases by wakeWaiters since the last full purge in allocRowLock.
   */
  private int unusedCount;
  /**
   * Queue of blocked row-lock requests; waiters for the same row are kept adjacent in arrival
   * order.
   */
  private RowLock waitHead;
  private RowLock waitTail;

  /**
   * Called under this monitor from lockRow. A recycled record has next cleared but keeps its other
   * fields from earlier use, so callers set requester and rowId themselves.
   */
  private final RowLock allocRowLock() {
    if (unusedCount > 20) {
      for (int i = 0; i < slotCount; i++) {
        if (rowLocks[i] != null) {
          purgeRowLocks(i);
        }
      }
      unusedCount = 0;
    }
    if (freeRowLocks != null) {
      RowLock lockInfo = freeRowLocks;
      freeRowLocks = freeRowLocks.next;
      lockInfo.next = null;
      return lockInfo;
    }
    else {
      return new RowLock();
    }

  }

  // Moves row locks whose owner version is stale to the free list.
  private final void purgeRowLocks(int slot) {
    RowLock current = rowLocks[slot];
    RowLock previous = null;
    int count = 0;
    while (current != null) {
      count++;
      // After an unlink, previous stays put so the entry that moved up is examined next; clearing
      // requester drops the reference to the released connection.
      if (current.ownerVersion != current.requester.lockVersion) {
        current.requester = null;
        if (previous == null) {
          rowLocks[slot] = current.next;
          current.next = freeRowLocks;
          freeRowLocks = current;
          current = rowLocks[slot];
        }
        else {
          previous.next = current.next;
          current.next = freeRowLocks;
          freeRowLocks = current;
          current = previous.next;
        }
      }
      else {
        previous = current;
        current = current.next;
      }
    }
  }

  /**
   * Unlinks a waiter from the queue, moving waitTail back when the tail is removed, then clears
   * the waiter's owner and sets hasRowWaiters on the waiter's own connection.
   */
  private final void removeWaiter(RowLock lockInfo) {
    if (waitHead != lockInfo) {
      RowLock current = waitHead;
      while (current.next != null) {
        if (current.next == lockInfo) {
          current.next = lockInfo.next;
          if (lockInfo.next == null) {
            waitTail = current;
          }
          break;
        }
        current = current.next;
      }
    }
    else {
      waitHead = lockInfo.next;
      if (waitHead == null) {
        waitTail = null;
      }
    }
    lockInfo.owner = null;
    lockInfo.requester.hasRowWaiters = true;
  }

  // Inserts a waiter after the waiters for the same row.
  private final void addWaiter(RowLock lockInfo) {
    RowLock current;
    if (waitHead == null) {
      waitHead = lockInfo;
    }
    else {
      current = waitHead;
      // Stops at the last entry of the run for the same row, or at the tail if the row has no
      // waiters; e.g. with queue r5, r5, r9, a new r5 stops at the second r5 and is inserted
      // before r9.
      while (current.next != null && (current.rowId != lockInfo.rowId ||
                                      current.next.rowId == lockInfo.rowId)) {
        current = current.next;
      }

      // Queued behind another waiter for the row, the new waiter's owner becomes that waiter's
      // requester.
      if (current.rowId == lockInfo.rowId) {
        lockInfo.owner = current.requester;
      }
      RowLock next = current.next;
      current.next = lockInfo;
      lockInfo.next = next;
    }
    if (lockInfo.next == null) {
      waitTail = lockInfo;
    }
  }

  /**
   * Grants connection a lock on the row, re-entrantly, or blocks until it is free. Without
   * selectForUpdate any conflict throws a row-lock timeout at once. With it, a conflict found
   * again after waiting throws when a lock wait time is set, while a zero wait time waits and
   * retries indefinitely.
   */
  final void lockRow(DataStoreConnection connection,
                     long rowNumber, boolean selectForUpdate) {

    RowLock lockInfo = null;
    int attempts = 0;
    int slot;
    // The row number is truncated to int and hashed modulo the slot count; e.g. row 100 with 29
    // slots lands in slot 13.
    int rowId = (int) rowNumber;
    int retryCount = 0;

    RowLock current;

    // Checked without the monitor; initRowTable rechecks under it so the table is created once.
    if (slotCount == 0) {
      initRowTable();
    }
    slot = rowId % slotCount;
    while (true) {
      retryCount++;

      synchronized (this) {

        current = rowLocks[slot];
        while (current != null) {

          // A stale record triggers a purge of the whole chain and a rescan from its new head.
          if (current.ownerVersion != current.requester.lockVersion) {
            purgeRowLocks(slot);
            current = rowLocks[slot];
            continue;
          }

          if (current.rowId != rowId) {
            current = current.next;
            continue;
          }

          // The connection already holds this row's lock, so the call succeeds without adding a
          // second record.
          if (connection == current.requester) {
            return;
          }
          // Only the first pass creates and queues a waiter; later passes reuse the record already
          // in the queue.
          if (lockInfo == null) {
            lockInfo = allocRowLock();
            lockInfo.requester = connection;
            lockInfo.rowId = rowId;
            lockInfo.owner = current.requester;
            addWaiter(lockInfo);
          }
          break;
        }

        // With no live holder, the row is still unavailable if another connection is first in the
        // queue for it, which keeps earlier waiters ahead of this one.
        if (current == null) {
          RowLock waiter = waitHead;
          while (waiter != null) {
            if (waiter.rowId != rowId) {
              waiter = waiter.next;
              continue;
            }
            if (waiter.requester == connection) {
              waiter = null;
            }
            break;
          }

          if (lockInfo == null) {
            lockInfo = allocRowLock();
            lockInfo.requester = connection;
            lockInfo.rowId = rowId;
          }
          else {
            // A returning waiter leaves the queue before it is granted or re-queued behind the
            // first waiter.
            removeWaiter(lockInfo);
          }
          if (waiter == null) {
            connection.holdsRowLocks = true;
            // Stamping the current lockVersion means the next wakeWaiters for this connection
            // releases this lock.
            lockInfo.ownerVersion = connection.lockVersion;
            lockInfo.next = rowLocks[slot];
            rowLocks[slot] = lockInfo;
            return;
          }
          lockInfo.owner = waiter.requester;
          waiter.requester.hasRowWaiters = true;
          lockInfo.pending = true;
          addWaiter(lockInfo);
          // current now names the blocking waiter, whose user is reported if the request times
          // out.
          current = waiter;
        }
        else {

          current.requester.hasRowWaiters = true;
          lockInfo.pending = true;
        }

        // ++attempts runs only for selectForUpdate requests, so the first conflict waits and a
        // later one times out when a wait time is set.
        if (!selectForUpdate || (++attempts > 1 && connection.getLockWaitTime() != 0)) {
          removeWaiter(lockInfo);
          dumpLocksIfDebug(connection);
          TxException.throwRowLockTimeout(connection.getUserName(), tableName,
                                          current.requester.getUserName(), this, rowNumber);
        }
      }
      // The wait happens outside the table monitor so the holder can run wakeWaiters; a zero wait
      // time waits until notified, otherwise at most that many milliseconds, after which the loop
      // rechecks the row.
      long lockWaitTime = connection.getLockWaitTime();
      // the waiter may already have been woken, in which case it does not wait
      synchronized (lockInfo) {
        if (lockInfo.pending) {
          try {
            if (lockWaitTime == 0) {
              lockInfo.wait();
            }
            else {
              lockInfo.wait(lockWaitTime);
            }
            // Cleared here too so a timed-out wait does not leave the record marked pending for
            // the next pass.
            lockInfo.pending = false;
          }
          catch (InterruptedException ignored) {}
        }
      }
    }
  }

  /**
   * Lazily creates the 29-bucket row table; synchronized so concurrent first calls from lockRow
   * create it only once.
   */
  final synchronized void initRowTable() {
    if (this.slotCount == 0) {
      slotCount = 29;
      rowLocks = new RowLock[slotCount];
    }
  }

  /**
   * When requests are waiting, forgets the last releasing owner and lets waitingLocks.grantNext
   * act on the granted list under the monitor.
   */
  final void clearGrants() {
    if (waitingLocks.head != null) {
      lockOwner = null;
      synchronized (this) {
        waitingLocks.grantNext(grantedLocks);
      }
    }
  }

  /**
   * Releases the locks held by the specified connection.
   *
   * @param connection DataStoreConnection The specified connection.
   * @param fromStream boolean
   * @return boolean whether locks are still waiting
   */
  final synchronized boolean releaseConnection(DataStoreConnection connection,
                                               boolean fromStream) {
    LockTx grantLock = null, next;
    boolean stillWaiting = false;

    // On a table stream, row locks are released first by bumping the connection's lockVersion.
    if (isTableStream()) {
      wakeWaiters(connection);
    }
    grantLock = grantedLocks.head;

    while (grantLock != null) {
      if (grantLock.owner == connection) {

        // Ownership markers for the connection are cleared: the index set's owner on a table
        // stream, the stream holder on a file stream.
        if (isTableStream()) {
          if (indexSet != null) {
            if (indexSet.owner == connection) {
              indexSet.setOwner(null);
            }
          }
          else {
            IndexSet index = grantLock.owner.tableCache.findIndex(tableName);
            if (index != null) {
              if (index.owner == connection) {
                index.setOwner(null);
              }
            }
          }
        }
        else if (lockHolder != null) {
          lockHolder.connection = null;
        }
        else {
          IndexRef holder = grantLock.owner.tableCache.findStreamHolder(tableName);
          if (holder != null && holder.connection == grantLock.owner) {
            holder.connection = null;
          }
        }

        int mode = grantLock.lockType;

        boolean needsTrigger = (grantLock == grantedLocks.head);
        // next is taken before any unlink so the walk continues past a removed lock.
        next = grantLock.next;

        // An auto lock stays auto only while the table cache finds no auto lock for its store
        // name.
        if (grantLock.autoLock) {
          grantLock.autoLock = connection.tableCache.findAutoLock(connection,
                                                      grantLock.storeName) == null;
        }
        // A granted lock of mode 879 survives a release that does not come from the stream unless
        // it is an auto lock; locks of every other mode are removed.
        if (mode != 879 || fromStream || grantLock.autoLock) {
          if (waitingLocks.head != null) {
            // Remembers the releasing owner while others are waiting; clearGrants resets it.
            lockOwner = grantLock.owner;
          }
          grantedLocks.unlink(grantLock);
        }

        grantLock = next;

      }
      else {
        grantLock = grantLock.next;
      }
    }

    // The connection's own queued requests are dropped, and the result reports whether other
    // requests still wait.
    waitingLocks.releaseAll(connection);

    stillWaiting = this.waitingLocks.head != null;

    // A connection holding the thread queue also gives it up, which clears the index set's owner.
    if (threadQueue.getSource() == connection) {
      unlockQueue(connection, true);
    }
    return stillWaiting;
  }

  /**
   * Reports the granted locks of the connection on a table stream.
   * @param connection DataStoreConnection
   */
  final synchronized void reportLock(DataStoreConnection connection) {
    if (isTableStream()) {
      grantedLocks.reportLock(connection, tableName);
    }
  }

  final void unlockQueue(DataStoreConnection connection, boolean released) {
    // The index set's owner is cleared on a full release, or when the queue count is 1.
    if (indexSet != null && (released || threadQueue.getCount() == 1)) {
      indexSet.setOwner(null);
    }
    threadQueue.unlock(connection, released);
  }

  final void setQueueFlag(DataStoreConnection connection, boolean delayed) {
    threadQueue.delayed = delayed;
  }

  final void acquireQueue(DataStoreConnection connection) {
    Object owner;

    // Waits up to the connection's lock wait time; a non-null result is the connection still
    // holding the queue, reported in the lock timeout. On success the connection claims the index
    // set if nobody owns it.
    owner = threadQueue.lock(connection, connection.getLockWaitTime());
    if (owner != null) {
      dumpLocksIfDebug(connection);
      TxException.throwLockTimeout(describeConnection(connection), tableName,
                                   describeConnection((DataStoreConnection) owner));
    }
    if (indexSet != null) {
      if (indexSet.owner == null) {
        indexSet.setOwner(connection);
      }
    }
  }

  private final boolean isCompatibleWith(TxContext table, boolean wait) {
    return true;
  }

  private final boolean canUpgrade() {
    return true;
  }

  private final void waitForLock(LockTx lockInfo) {
    long lockWaitTime;
    DataStoreConnection requester;

    requester = lockInfo.owner;
    // Called after acquireLock queued lockInfo; a deadlock between the requester and the granted
    // locks throws, naming both sides, instead of blocking.
    LockTx conflict = grantedLocks.findDeadlock(requester,
                                                 grantedLocks, lockInfo.storeName, 50);
    if (conflict != null) {
      TxException.throwDeadlock(describeConnection(requester),
                                lockInfo.storeName, describeConnection(conflict.owner),
                                conflict.storeName);
    }

    try {
      lockWaitTime = requester.getLockWaitTime();
      // The waiting context and lock are published on the requester only for the wait and cleared
      // in finally, even on timeout, interrupt or exception.
      requester.waitingContext = this;
      requester.waitingLock = lockInfo;
      // A request that grantNext has already woken (waiting cleared) does not block.
      synchronized (lockInfo) {
        if (lockInfo.waiting) {
          if (lockWaitTime == 0) {
            lockInfo.wait();
          }
          else {
            lockInfo.wait(lockWaitTime);
          }
        }
      }
    }
    catch (InterruptedException e) {
      // An interrupt ends the wait with a DataSetException chain instead of a silent retry.
      DataSetException.throwExceptionChain(e);
    }
    finally {
      requester.waitingContext = null;
      requester.waitingLock = null;
    }
  }

  static final String describeConnection(DataStoreConnection connection) {
    // Formats a connection as its hex hash code and user name, e.g. hash 255 with user "sa" gives
    // "ff:sa"; null stays null.
    return connection == null ? null : Integer.toHexString(connection.hashCode()) + ":" + connection.getUserName();
  }

  /**
   * Loops until requestedLock is granted in mode, returns null for a noWait request that would
   * have to queue, or throws on timeout or deadlock. Each decision is made under the monitor,
   * while committing another owner and waiting happen outside it.
   */
  final LockTx acquireLock(DataStoreConnection requester,
                            LockTx requestedLock, int mode) {
    DataStoreConnection ownerToCommit;
    LockTx queuedLock;
    int count;

    count = 0;
    queuedLock = null;
    ownerToCommit = null;
    requester.prepareLock();
    requestedLock.owner = requester;

    while (true) {
      if (ownerToCommit != null) { // commit the owner so that its locks are released
        ownerToCommit.commit();
        ownerToCommit = null;
      }
      synchronized (this) {
        // A request queued on an earlier pass is taken off the waiting list so it is judged
        // afresh.
        if (queuedLock != null) {
          this.waitingLocks.unlink(queuedLock);
        }
        else {
          requestedLock.autoLock = false;
        }
        // The request must be compatible with every grant. Against waiters, a first-time request
        // must also be compatible or already hold the mode, while one that has already waited
        // (count > 0) may pass queued requests.
        if ( (this.grantedLocks.head == null
              || this.grantedLocks.isCompatible(requester, mode))
            && (this.waitingLocks.head == null || count > 0
                || this.waitingLocks.isCompatible(requester, mode)
                || this.grantedLocks.holdsLock(requester, mode))) {
          return grantedLocks.findOrAdd(requestedLock, mode);
        }
        // The second failure times out when a wait time is set and a grant exists; with wait time
        // 0 the request keeps waiting.
        if (++count > 1 && requester.getLockWaitTime() != 0 && grantedLocks.head != null) {
          dumpLocksIfDebug(requester);
          TxException.throwLockTimeout(describeConnection(requester),
                                       requestedLock.storeName,
                                       describeConnection(grantedLocks.lockOwner));
        }
        // Queues when neither side can commit early (the requester cannot, and the granted list's
        // lockOwner is absent or cannot) or either has pending work; otherwise that owner is
        // committed on the next pass to free its locks.
        if ( (!requester.canCommitEarly &&
            (grantedLocks.head == null
             || ! grantedLocks.lockOwner.canCommitEarly))
           || ( grantedLocks.lockOwner.pendingCount != 0
              || requester.pendingCount != 0)) {
          if (requestedLock.noWait) {
            return null;
          }
          // waiting is set before the request joins the list, so grantNext can clear it before
          // waitForLock checks it.
          requestedLock.waiting = true;
          this.waitingLocks.append(requestedLock, mode);
          queuedLock = requestedLock;
        }
        else {
          ownerToCommit = this.grantedLocks.lockOwner;
          continue;
        }
      }
      this.waitForLock(queuedLock);
    }
  }

  /**
   * Finds a lock that conflicts with the specified lock of the connection.
   * @param connection DataStoreConnection The connection or null.
   * @param lock LockTx The lock.
   * @return LockTx
   */
  final synchronized LockTx findConflict(DataStoreConnection connection,
                                          LockTx lock) {
    // Granted locks are searched first, so a granted conflict wins when both lists hold one.
    LockTx candidate = grantedLocks.findConflict(connection,
                                                  lock);
    if (candidate == null) {
      candidate = waitingLocks.findConflict(connection,
                                            lock);
    }
    return candidate;
  }

  /**
   * Finds a granted lock of the connection with at least the specified mode.
   * @param connection DataStoreConnection
   * @param testMode int
   * @return LockTx
   */
  final synchronized LockTx findLockByMode(DataStoreConnection connection, int testMode) {
    return grantedLocks.findTxAtLeast(connection, testMode);
  }

  final boolean isTableStream() {
    // Only bit 1 is tested here, while matches and matchesLock compare the whole tableFlags value
    // exactly.
    return (tableFlags & 1) != 0;
  }

  final boolean matches(String tableName, int type, int id) {
    // Table names compare with MatrixData.identifierEquals; flags and ids compare by value.
    return this.tableFlags == type &&
        MatrixData.identifierEquals(this.tableName, tableName) &&
        this.tableId == id;
  }

  final boolean matchesLock(LockTx locktx) {
    return this.tableFlags == locktx.tableFlags &&
        MatrixData.identifierEquals(this.tableName, locktx.storeName) &&
        this.tableId == locktx.tableId;
  }


  TxContext() {
  }
}
