package com.borland.datastore;

import com.borland.dx.dataset.Column;

/**
 * A further index of a table kept as its own row store, opened as the data of a data set whose
 * columns are columns (IndexSet.getSingleIndex and getOrAddIndexDef).
 */
class IndexDef extends TableData {
  Column[] columns;

  /** flags are those the row store was created with (IndexSet keeps them with the store). */
  IndexDef(StoreSession store, DataStoreConnection connection, Column[] columns, int flags,
      String storeName, RowIndex rowIndex) {
    super(store, storeName, connection);
    // The connection is also kept as storeConnection, beside what super records.
    this.storeConnection = connection;
    this.columns = columns;
    initColumns(columns);
    setRowIndex(rowIndex);
  }

  /**
   * Closes the indexes and lets the row store go; the definition stays findable by its columns.
   */
  void reset() {
    // The index is taken before super.reset(), so its store is released with what rowIndex held
    // before the reset.
    RowIndex index = rowIndex;
    super.reset();
    if (index != null)
      index.releaseStore();
  }
}
