/*
 * Wraps a DirectIndex for a LockedMatrixData so that calls which read or change index state run
 * between the matrix's enterLock and exitLock, sharing its lock request and level. Queries on
 * masks, sort, filter listeners and maintenance status go straight to the wrapped index without
 * locking. lastRow, findClosest(long), internalRow and prepareInsert also hold the connection
 * monitor around the lock. markStatus flushes the connection's write cache before leaving the
 * lock.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.Index;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

class LockedIndex extends DirectIndex {
  /**
   * The owner whose enterLock raises the shared lock to the current level before entering the lock
   * context.
   */
  private LockedMatrixData matrix;
  private TableData storage;
  /**
   * The wrapped index; most methods here forward to it unchanged.
   */
  private DirectIndex index;
  private DataStoreConnection connection;
  private LockContext lockContext;
  private LockRequest lock;
  private LockManager lockManager;
  private IndexSet indexData;
  private int lockLevel;

  /**
   * This wrapper always reports itself as not inverted, whatever the wrapped index is.
   */
  public boolean isInverted() {
    return false;
  }

  /**
   * Returns the wrapped index's data, not the matrix, and takes no lock.
   */
  public final MatrixData getData() {
    return index.getData();
  }

  public void note(int count) {
    index.note(count);
  }

  private final void flushWriter() {
    connection.writeCache.flush();
  }

  /**
   * Refreshing the lock is left to the matrix, which owns the request and the level.
   */
  private final void updateLock() {
    matrix.refreshLock();
  }

  public final DirectIndex getIndex() {
    return index;
  }

  /**
   * getRowFilterListener
   *
   * @return RowFilterListener
   * @see DirectIndex#getRowFilterListener()
   */
  public RowFilterListener getRowFilterListener() {
    return index.getRowFilterListener();
  }

  /**
   * getInvisibleMask
   *
   * @return int
   * @see DirectIndex#getInvisibleMask()
   */
  public int getInvisibleMask() {
    return index.getInvisibleMask();
  }

  /**
   * getVisibleMask
   *
   * @return int
   * @see DirectIndex#getVisibleMask()
   */
  public int getVisibleMask() {
    return index.getVisibleMask();
  }

  /**
   * getSort
   *
   * @return SortDescriptor
   * @see DirectIndex#getSort()
   */
  public SortDescriptor getSort() {
    return index.getSort();
  }

  /**
   * getInternalRow
   *
   * @return long
   * @see DirectIndex#getInternalRow()
   */
  public long getInternalRow() {
    // The cast requires the wrapped index to be an Index; any other DirectIndex throws
    // ClassCastException here, as it would in every cast below.
    return ( (Index) index).getInternalRow();
  }

  /**
   * hasRowFilterListener
   *
   * @param test RowFilterListener
   * @return boolean
   * @see DirectIndex#hasRowFilterListener(RowFilterListener)
   */
  public boolean hasRowFilterListener(RowFilterListener test) {
    return index.hasRowFilterListener(test);
  }

  /**
   * dropIndex
   *
   * @see DirectIndex#dropIndex()
   */
  public void dropIndex() {
    // The index is dropped with the lock entered, like the other changes below.
    matrix.enterLock();
    index.dropIndex();
    matrix.exitLock();
  }

  /**
   * isIndexMaintained
   *
   * @return boolean
   * @see DirectIndex#isIndexMaintained()
   */
  public boolean isIndexMaintained() {
    return index.isIndexMaintained();
  }

  /**
   * setInsertPos
   *
   * @param count int
   * @see DirectIndex#setInsertPos(int)
   */
  public void setInsertPos(int count) {
    matrix.enterLock();
    ( (Index) index).setInsertPos(count);
    matrix.exitLock();
  }

  /**
   * markForUpdate
   *
   * @param changed RowVariant[]
   * @return boolean
   * @see DirectIndex#markForUpdate(RowVariant[])
   */
  public boolean markForUpdate(RowVariant[] changed) {
    matrix.enterLock();
    // The try/finally leaves the lock even if the wrapped call throws, and the return value still
    // passes through.
    try {
      return index.markForUpdate(changed);
    }
    finally {
      matrix.exitLock();
    }
  }

  /**
   * uniqueCheck
   *
   * @param row long
   * @param recs RowVariant[]
   * @param needState boolean
   * @see DirectIndex#uniqueCheck(long, RowVariant[], boolean)
   */
  public void uniqueCheck(long row, RowVariant[] recs, boolean needState) {
    matrix.enterLock();
    try {
      index.uniqueCheck(row, recs, needState);
    }
    finally {
      matrix.exitLock();
    }
  }

  /**
   * prepareDelete
   *
   * @see DirectIndex#prepareDelete()
   */
  public void prepareDelete() {
    matrix.enterLock();
    index.prepareDelete();
    matrix.exitLock();
  }

  /**
   * prepareUpdate
   *
   * @see DirectIndex#prepareUpdate()
   */
  public void prepareUpdate() {
    matrix.enterLock();
    index.prepareUpdate();
    matrix.exitLock();
  }

  /**
   * prepareUpdate
   *
   * @param row long
   * @see DirectIndex#prepareUpdate(long)
   */
  public void prepareUpdate(long row) {
    matrix.enterLock();
    index.prepareUpdate(row);
    matrix.exitLock();
  }

  /**
   * prepareInsert
   *
   * @see DirectIndex#prepareInsert()
   */
  public void prepareInsert() {
    // The connection monitor is taken before the lock, the same order the matrix's synchronized
    // getters use.
    synchronized (connection) {
      matrix.enterLock();
      index.prepareInsert();
      matrix.exitLock();
    }
  }

  /**
   * resetPendingDeletes
   *
   * @param cascadeState boolean
   */
  public void resetPendingDeletes(boolean cascadeState) {
    matrix.enterLock();
    index.resetPendingDeletes(cascadeState);
    matrix.exitLock();
  }

  public boolean resetPendingDelete(long row,
                                    boolean cascadeState) {
    matrix.enterLock();
    // The result is kept in a local so that the lock is left before it is returned.
    boolean changed = index.resetPendingDelete(row, cascadeState);
    matrix.exitLock();
    return changed;
  }

  public void resetPending(boolean cascadeState) {
    matrix.enterLock();
    index.resetPending(cascadeState);
    matrix.exitLock();
  }

  public boolean resetPending(long row, boolean cascadeState) {
    matrix.enterLock();
    boolean changed = index.resetPending(row, cascadeState);
    matrix.exitLock();
    return changed;
  }

  public void markStatus(int start, int end, boolean all) {
    matrix.enterLock();
    try {
      index.markStatus(start, end, all);
      // The flush happens inside the lock, before exitLock lets another caller enter.
      flushWriter();
    }
    finally {
      matrix.exitLock();
    }
  }

  public void sort() {
    matrix.enterLock();
    index.sort();
    matrix.exitLock();
  }

  public int locate(int columnCount, Column[] cols, RowVariant[] recs,
                    int options) {
    // Returns the wrapped locate result, with the lock left in finally.
    matrix.enterLock();
    try {
      return index.locate(columnCount, cols, recs, options);
    }
    finally {
      matrix.exitLock();
    }
  }

  public int locate(int row, int columnCount) {
    matrix.enterLock();
    try {
      return index.locate(row, columnCount);
    }
    finally {
      matrix.exitLock();
    }
  }

  public void loadSearchValues(Column[] cols, RowVariant[] recs) {
    matrix.enterLock();
    index.loadSearchValues(cols, recs);
    matrix.exitLock();
  }

  public void close() {
    matrix.enterLock();
    index.close();
    matrix.exitLock();
  }

  public void updateStore(long internalRow) {
    matrix.enterLock();
    index.updateStore(internalRow);
    matrix.exitLock();
  }

  public void loadStore(long internalRow) {
    matrix.enterLock();
    index.loadStore(internalRow);
    matrix.exitLock();
  }

  public boolean addStore(long internalRow) {
    matrix.enterLock();
    boolean result = index.addStore(internalRow);
    matrix.exitLock();
    return result;
  }

  public void deleteStore(long internalRow) {
    matrix.enterLock();
    index.deleteStore(internalRow);
    matrix.exitLock();
  }

  public void delete(long row) {
    matrix.enterLock();
    index.delete(row);
    matrix.exitLock();
  }

  public boolean isMaintained() {
    return index.isMaintained();
  }

  public int lastRow() {
    // Held under the connection monitor as well as the lock, so no other thread on this connection
    // runs between enter and exit.
    synchronized (connection) {
      matrix.enterLock();
      int result = ((Index)index).lastRow();
      matrix.exitLock();
      return result;
    }
  }

  public int findClosest(long row) {
    synchronized (connection) {
      matrix.enterLock();
      int result = ((Index) index).findClosest(row);
      matrix.exitLock();
      return result;
    }
  }

  /**
   * Unlike the one-argument overload, this runs under the matrix lock alone, without the
   * connection monitor.
   */
  public int findClosest(long key, int start) {
    matrix.enterLock();
    int result = ((Index) index).findClosest(key, start);
    matrix.exitLock();
    return result;
  }

  public long internalRow(int row) {
    // Returns the wrapped index's long id for the int position, using the same monitor-then-lock
    // order as lastRow.
    synchronized (connection) {
      matrix.enterLock();
      long id = ( (Index) index).internalRow(row);
      matrix.exitLock();
      return id;
    }
  }

  /**
   * lockTx is kept as the lock request, the lock manager comes from the connection's data store,
   * and the lock level is read once here.
   */
  LockedIndex(DataStoreConnection connection, LockedMatrixData matrix,
      IndexSet indexData, TableData storage,
      DirectIndex index, LockRequest lockTx) {
    this.storage = storage;
    this.matrix = matrix;
    this.indexData = indexData;
    this.connection = connection;
    this.index = index;
    this.lockManager = connection.dataStore.lockTable;
    lock = lockTx;
    lockLevel = connection.getLockLevel(1071);
  }
}
