package com.borland.datastore;

/**
 * The lock context of one table or stream as the lock-taking wrappers (LockedMatrixData, LockedIndex, LockedFileStream, LockedBlobStream) use
 * it: enter/leave the thread queue of its TxContext, take table locks, lock rows.
 */
class LockContext {
  final TxContext context;
  IndexSet indexSet;
  boolean closingDataSet;
  Object stream;

  LockContext(TxContext context) {
    this.context = context;
  }

  final void enter(DataStoreConnection connection) {
    context.acquireQueue(connection);
  }

  final void leave(DataStoreConnection connection, boolean released) {
    context.unlockQueue(connection, released);
  }

  /**
   * Takes the lock at the level; a lock already linked at another level is requeued. Returns the
   * lock, granted unless it was a noWait request that would have to wait.
   */
  final LockRequest lock(DataStoreConnection connection, LockRequest lock, int level) {
    synchronized (context) {
      // Unlinked under the context's monitor first, so one request is never in the granted list
      // twice when it is requeued.
      if (lock.linked) {
        context.grantedLocks.unlink(lock);
      }
    }
    lock.owner = connection;
    LockTx granted = context.acquireLock(connection, lock, level);
    lock.granted = granted != null;
    lock.released = false;
    // An ungranted request is left at level 0.
    lock.level = granted != null ? level : 0;
    return lock;
  }

  /**
   * Locks the row. The caller (LockedMatrixData) is in the table's thread queue: a row that is free is locked in
   * it, so no other connection reads a row just inserted before it is locked; a row another
   * connection holds is waited for outside it, so that connection goes on in the table and ends
   * its transaction. On a failed wait the queue is not entered again; the caller's leave then
   * finds it held by another connection or by none.
   */
  final void lockRow(DataStoreConnection connection, long rowId, boolean selectForUpdate) {
    try {
      // First try without waiting, still inside the queue, so a free row is locked before another
      // connection reads it.
      context.lockRow(connection, rowId, false);
      return;
    } catch (TxException held) {
      // Only a select-for-update that timed out on a held row goes on to wait; other failures
      // propagate.
      if (!selectForUpdate || held.getErrorCode() != TxException.ROW_LOCK_TIMEOUT) {
        throw held;
      }
    }
    // Waits outside the queue so the holding connection can finish, then enters again.
    context.unlockQueue(connection, false);
    context.lockRow(connection, rowId, selectForUpdate);
    context.acquireQueue(connection);
  }
}
