/*
 * Wraps TableData so that calls from the data set layer reach storage only inside the connection's
 * lock context. enterLock raises the shared lock request to lockLevel when needed and enters the
 * context. exitLock leaves the context; finishWrite flushes the connection's write cache first,
 * and most calls that change data end with it. Row changes are bracketed by the connection
 * transaction's beginRow and endRow, and row locks are taken when refreshLock has set a host lock
 * context. Structure changes go through lockRestructure, and indexes opened here are wrapped in
 * LockedIndex objects that share this lock.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class LockedMatrixData extends MatrixData {
  TableData storage;
  IndexSet indexData;
  DataStoreConnection connection;
  /**
   * A request on the index set's resource; it starts at level 1, and refreshLock replaces it with
   * the granted request at lockLevel.
   */
  LockRequest lock;
  LockContext lockContext;
  /**
   * The target level, first taken from the connection for 1071 and changed only through
   * setLockLevel.
   */
  private int lockLevel;
  private boolean closed;
  private LockManager lockManager;
  /**
   * The request for the data set resource: closeDataSet locks it and marks it released, and
   * lockRestructure locks the same resource at 16643.
   */
  LockRequest dataSetLock;

  /**
   * The verifier runs inside the lock, and its result is returned after the lock is left.
   */
  final int runVerifier(StreamVerifier verifier) {
    enterLock();
    int result = verifier.verifyWithRetry();
    exitLock();
    return result;
  }

  public final void getOriginalVariant(long row, int column, Variant v) {
    // Reads that also hold the connection monitor take it before the lock; it is the same object
    // getDataMonitor returns.
    synchronized (connection) {
      enterLock();
      try {
        storage.getOriginalVariant(row, column, v);
      }
      finally {
        exitLock();
      }
    }
  }

  public MatrixData getData() {
    // no need to enter lock
    return storage;
  }

  public final void removeDataSet(DataSet view) {
    enterLock();
    indexData.removeDataSet(view);
    exitLock();
  }

  public final void addDataSet(DataSet view) {
    enterLock();
    indexData.addDataSet(view);
    exitLock();
  }

  /**
   * getIndexData
   *
   * @return IndexData
   */
  public IndexData getIndexData() {
    return indexData;
  }

  /**
   * isEmpty
   *
   * @return boolean
   */
  public boolean isEmpty() {
    enterLock();
    boolean empty = storage.isEmpty();
    // Even this query leaves through finishWrite, flushing the write cache before the lock is
    // left.
    finishWrite();
    return empty;
  }

  public void setCalcNames(String calcFieldsName, String calcAggFieldsName) {
    storage.setCalcNames(calcFieldsName, calcAggFieldsName);
  }

  public String getCalcAggFieldsName() {
    return storage.getCalcAggFieldsName();
  }

  public String getCalcFieldsName() {
    return storage.getCalcFieldsName();
  }

  public void notifyRecalc(StorageDataSet view) {
    enterLock();
    storage.notifyRecalc(view);
    finishWrite();
  }

  public boolean needsRecalc(StorageDataSet view) {
    return storage.needsRecalc(view);
  }

  public DirectIndex openIndex(DataSet ds, boolean allIndex) {
    // Trace: the plain enter holds one entry. If no index exists yet, enterLock adds a second
    // entry, which may raise the lock; the first entry is then left, and the index is opened with
    // the caller's allIndex. Either path holds exactly one entry when finishWrite leaves it.
    lockContext.enter(connection);
    DirectIndex index = storage.openIndex(ds, false);
    if (index == null) {
      enterLock();
      lockContext.leave(connection, false);
      // Opening a new index counts as a structure change for the connection.
      connection.structureChanged = true;
      index = storage.openIndex(ds, allIndex);
    }
    LockedIndex txIndex = new LockedIndex(connection, this, indexData, storage, index, lock);
    finishWrite();
    return txIndex;
  }

  public void dropIndex(DataSet ds) {
    // lockRestructure takes the restructure lock and enters the lock context before the structure
    // change begins.
    lockRestructure();
    connection.beginStructureChange();
    storage.dropIndex(ds);
    finishWrite();
  }

  public void dropAllIndexes() {
    lockRestructure();
    connection.beginStructureChange();
    storage.dropAllIndexes();
    finishWrite();
  }

  public void addIndex(DirectIndex idx, int descendCount) {
    lockRestructure();
    // Adding an index takes the restructure lock but, unlike the drops, does not begin a structure
    // change.
    storage.addIndex(idx, descendCount);
    finishWrite();
  }

  public void deleteRow(long row) {
    enterLock();
    // For a delete, the existing row is locked before the change is logged; inserts lock
    // afterwards because their id comes from storage.
    if (indexData.hostLockContext != null) {
      lockRow(row);
    }
    connection.transaction.beginRow(storage, row, Transaction.DELETED);
    storage.deleteRow(row);
    connection.transaction.endRow(row);
    finishWrite();
  }

  public long insertRow(ReadRow row, RowVariant[] calcs, int updateSet) {
    enterLock();
    try {
      // -1 stands for a row that has no internal id yet; endRow then receives the id that storage
      // assigned.
      connection.transaction.beginRow(storage, -1L, Transaction.INSERTED);
      long internalRow = storage.insertRow(row, calcs, updateSet);
      connection.transaction.endRow(internalRow);
      if (indexData.hostLockContext != null) {
        lockRow(internalRow);
      }
      return internalRow;
    }
    finally {
      finishWrite();
    }
  }

  public void updateRow(long row, Variant[] updateVariants,
                        RowVariant[] calcs, Column[] calcCols) {
    enterLock();
    // The try/finally on insert and update leaves the lock and flushes even if storage throws.
    try {
      connection.transaction.beginRow(storage, row, Transaction.UPDATED);
      storage.updateRow(row, updateVariants, calcs, calcCols);
      connection.transaction.endRow(row);
    }
    finally {
      finishWrite();
    }
  }

  public void emptyRow(long row) {
    enterLock();
    // Emptying a row is logged as a deletion in the transaction.
    connection.transaction.beginRow(storage, row, Transaction.DELETED);
    storage.emptyRow(row);
    connection.transaction.endRow(row);
    finishWrite();
  }

  public long replaceLoadedRow(long row, ReadWriteRow rowView,
                               RowVariant[] calcs, int updateSet) {
    enterLock();
    // Replacing a loaded row goes straight to storage, with no transaction bracket or row lock.
    long internalRow = storage.replaceLoadedRow(row, rowView, calcs,
                                                updateSet);
    finishWrite();
    return internalRow;
  }

  public void resetPendingStatus(boolean cascadeState) {
    enterLock();
    storage.resetPendingStatus(cascadeState);
    finishWrite();
  }

  public void resetPendingStatus(long internalRow,
                                 boolean cascadeState) {
    enterLock();
    storage.resetPendingStatus(internalRow, cascadeState);
    finishWrite();
  }

  public void recalc(StorageDataSet view,
                     AggManager updateAggs) {
    enterLock();
    storage.recalc(view, updateAggs);
    finishWrite();
  }

  public InternalRow getInternalReadRow(StorageDataSet ds) {
    return storage.getInternalReadRow(ds);
  }

  public void clearInternalReadRow() {
    enterLock();
    storage.clearInternalReadRow();
    exitLock();
  }

  public void getUpdatedRows(StorageDataSet update, DataSetView select) {
    enterLock();
    storage.getUpdatedRows(update, select);
    finishWrite();
  }

  public void getDeletedRows(StorageDataSet update, DataSetView select) {
    enterLock();
    storage.getDeletedRows(update, select);
    finishWrite();
  }

  public void getInsertedRows(StorageDataSet update,
                              DataSetView select) {
    enterLock();
    storage.getInsertedRows(update, select);
    finishWrite();
  }

  public int getUpdatedRowCount() {
    enterLock();
    int ans = storage.getUpdatedRowCount();
    finishWrite();
    return ans;
  }

  public int getDeletedRowCount() {
    enterLock();
    int ans = storage.getDeletedRowCount();
    finishWrite();
    return ans;
  }

  public int getInsertedRowCount() {
    enterLock();
    int ans = storage.getInsertedRowCount();
    finishWrite();
    return ans;
  }

  public void freeFetchIndex() {
    enterLock();
    storage.freeFetchIndex();
    finishWrite();
  }

  public DirectIndex[] getIndices() {
    return storage.getIndices();
  }

  public boolean indexExists(SortDescriptor sort,
                             RowFilterListener viewFilter) {
    enterLock();
    boolean exists = storage.indexExists(sort, viewFilter);
    finishWrite();
    return exists;
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale,
                           RowFilterListener viewFilter, int invisibleMask,
                           int pendingMask) {
    enterLock();
    // This drop begins a structure change under a plain enterLock, without the restructure lock.
    connection.beginStructureChange();
    boolean success = storage.dropIndex(sort, locale, viewFilter,
                                        invisibleMask, pendingMask);
    finishWrite();
    return success;
  }

  public boolean canCalc() {
    return storage.canCalc();
  }

  public void setLoadCancel(StorageDataSet view, LoadCancel loadCallback) {
    enterLock();
    storage.setLoadCancel(view, loadCallback);
    exitLock();
  }

  public void cancelOperation() {
    enterLock();
    storage.cancelOperation();
    finishWrite();
  }

  public Object getDataMonitor() {
    // Returns the connection, the same object that the synchronized blocks here and in LockedIndex
    // lock on.
    return connection;
  }

  public final MatrixData setColumns(StorageDataSet set, Column[] columns) {
    enterLock();
    MatrixData values = storage.setColumns(set, columns);
    finishWrite();
    return values;
  }

  public MatrixData closeDataSet(StorageDataSet set, int firstEmptyColumn,
                                 AggManager aggs, StorageDataSet fetchView,
                                 int rowCount, boolean useStore) {
    // The data set lock is taken first if it has not yet been granted.
    MatrixData state;
    if (!dataSetLock.granted) {
      lockContext.lock(connection, dataSetLock, 879);
    }
    // a nested close runs without taking the monitor again
    if (!lockContext.closingDataSet) {
      // The try resets the flag even if the close throws, so a later close is not taken for a
      // nested one.
      try {
        synchronized (storage.monitor) {
          // Entered inside storage's monitor, so setting the flag and closing happen while no
          // other thread runs this block for the same storage; finishWrite leaves the entry after
          // the monitor is released.
          lockContext.enter(connection);
          lockContext.closingDataSet = true;
          state = storage.closeDataSet(set, firstEmptyColumn, aggs,
                                       fetchView, rowCount, useStore);
        }
        finishWrite();
      }
      finally {
        lockContext.closingDataSet = false;
      }
    }
    else {
      // On the nested path there is no enter or flush here, because the outer close holds the
      // entry.
      state = storage.closeDataSet(set, firstEmptyColumn, aggs, fetchView,
                                   rowCount, useStore);
    }
    // Both paths mark the data set lock released after the close.
    dataSetLock.released = true;
    return state;
  }

  public boolean getNeedsRestructure() {
    enterLock();
    boolean value = storage.getNeedsRestructure();
    exitLock();
    return value;
  }

  public void commitRestructure(StorageDataSet set) {
    lockRestructure();
    storage.commitRestructure(set);
    finishWrite();
  }

  public void prepareRestructure(StorageDataSet set) {
    lockRestructure();
    connection.beginStructureChange();
    storage.prepareRestructure(set);
    finishWrite();
  }

  public void moveColumn(int oldpos, int newpos) {
    enterLock();
    storage.moveColumn(oldpos, newpos);
    finishWrite();
  }

  public void changeColumn(int pos, Column oldColumn, Column newColumn) {
    enterLock();
    storage.changeColumn(pos, oldColumn, newColumn);
    finishWrite();
  }

  public void dropColumn(int pos) {
    enterLock();
    storage.dropColumn(pos);
    finishWrite();
  }

  public void addColumn(Column col) {
    enterLock();
    storage.addColumn(col);
    finishWrite();
  }

  public MatrixData restructure(StorageDataSet set, CalcFieldsListener fl,
                                CalcAggFieldsListener afl) {
    lockRestructure();
    MatrixData values = storage.restructure(set, fl, afl);
    finishWrite();
    return values;
  }

  public final boolean validColumnType(Column col) {
    return storage.validColumnType(col);
  }

  public final boolean copyStreams() {
    return false;
  }

  public void setStatus(long rowId, int status) {
    enterLock();
    storage.setStatus(rowId, status);
    finishWrite();
  }

  public int getStatus(long rowId) {
    synchronized (connection) {
      enterLock();
      int status = storage.getStatus(rowId);
      exitLock();
      return status;
    }
  }

  public int getOriginalRowId(long rowId) {
    enterLock();
    int originalRow = storage.getOriginalRowId(rowId);
    exitLock();
    return originalRow;
  }

  public void setResolved(long rowId, boolean resolved) {
    enterLock();
    storage.setResolved(rowId, resolved);
    finishWrite();
  }

  public void getOriginalRow(long rowId, Variant[] values) {
    synchronized (connection) {
      enterLock();
      storage.getOriginalRow(rowId, values);
      exitLock();
    }
  }

  public void getModifiedRows(DataSet viewSelect,
                              DataSet updateSelect,
                              DataSet originalSelect) {
    enterLock();
    storage.getModifiedRows(viewSelect, updateSelect, originalSelect);
    finishWrite();
  }

  public final int getRowCount() {
    synchronized (connection) {
      enterLock();
      int rowCount = storage.getRowCount();
      exitLock();
      return rowCount;
    }
  }

  public void getDeletedRows(DataSet deleteSelect) {
    enterLock();
    storage.getDeletedRows(deleteSelect);
    finishWrite();
  }

  public void getRowData(long rowId, Variant[] values) {
    synchronized (connection) {
      enterLock();
      storage.getRowData(rowId, values);
      // The row is locked after its data is read, while the lock context is still entered.
      if (indexData.hostLockContext != null) {
        lockRow(rowId);
      }
      exitLock();
    }
  }

  public final void getVariant(long rowId, int columnNum, Variant v) {
    synchronized (connection) {
      enterLock();
      storage.getVariant(rowId, columnNum, v);
      exitLock();
    }
  }

  public void openData(StorageDataSet ds, boolean open) {
    enterLock();
    storage.openData(ds, open);
    exitLock();
  }

  public void updateStoreRow(long row, RowVariant[] calcs, Column[] calcCols) {
    enterLock();
    if (indexData.hostLockContext != null) {
      lockRow(row);
    }
    connection.transaction.beginRow(storage, row, Transaction.UPDATED);
    storage.updateStoreRow(row, calcs, calcCols);
    connection.transaction.endRow(row);
    // Ends with exitLock, so unlike updateRow, no write cache flush follows this change.
    exitLock();
  }

  /**
   * Flushing before exitLock keeps the cache flush inside the same lock entry as the change.
   */
  private final void finishWrite() {
    connection.writeCache.flush();
    exitLock();
  }

  final void exitLock() {
    lockContext.leave(connection, false);
  }

  final void enterLock() {
    // Refreshes only when the level differs and the request is ungranted or at level 0. Example: a
    // target of 1071 with a granted 8195 request keeps 8195, while a request at level 0 is
    // relocked at 1071.
    if (lock.level != lockLevel) {
      if (!lock.granted || lock.level == 0) {
        refreshLock();
      }
    }
    lockContext.enter(connection);
  }

  private final void lockRow(long rowId) {
    lockContext.lockRow(connection, rowId, true);
  }

  final void setLockLevel(int level) {
    // Runs under the monitor so that the new level and the relock happen together for this
    // connection.
    synchronized (connection) {
      lockLevel = level;
      refreshLock();
    }
  }

  final void refreshLock() {
    // Example: a request granted at 1071 with a target of 8195 is relocked at 8195 and, with host
    // locking on, clears the host lock context below. A granted level at or above the target is
    // kept.
    if(!lock.granted || lock.level <lockLevel)
    lock = lockContext.lock(connection, lock, lockLevel);

    if (connection.isHostLocking()) {
      // Below 8195 the lock context itself serves as the host lock context, so row locks are
      // taken; at 8195 or above row locks are skipped.
      if (lock.level < 8195) {
        indexData.hostLockContext = lockContext; // intra host locking
      }
      else {
        indexData.hostLockContext = null;
      }
      // The index set's shared state follows the same host lock context.
      indexData.shared.lockContext = indexData.hostLockContext;
    }

  }

  private final void lockRestructure() {
    // Flags the structure change, then locks the data set resource at 16643 with a fresh level-1
    // request before entering the usual lock.
    connection.structureChanged = true;
    LockRequest tx = new LockRequest(dataSetLock.resource, 1);
    lockContext.lock(connection, tx, 16643);
    enterLock();
  }

  LockedMatrixData(DataStoreConnection connection, IndexSet data, TableData storage,
      LockContext lockContext, LockRequest lockTx) {
    this.connection = connection;
    this.storage = storage;
    this.indexData = data;
    this.lockManager = connection.dataStore.lockTable;
    this.lockContext = lockContext;
    this.dataSetLock = lockTx;
    lock = new LockRequest(data.resource, 1);
    lockLevel = connection.getLockLevel(1071);
    // Links the lock context back to this index set.
    lockContext.indexSet = data;
  }

}
