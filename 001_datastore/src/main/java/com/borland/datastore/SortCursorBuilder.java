package com.borland.datastore;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Builds a sorted index of a table: a new index store is made for the sort, and the key of every
 * row of the table is entered in it, so the B-tree orders them. SegmentCursor reads sorted runs
 * kept in files through nextBlock()/currentBlock.
 */
class SortCursorBuilder
{
  /** The directory type of a sorted index store. */
  static final int SORT_INDEX = -16377;

  FileBlockReader currentBlock;
  private volatile boolean cancelled;
  private IndexSet table;

  /** A builder of indexes of the table table. */
  SortCursorBuilder(IndexSet table)
  {
    this.table = table;
  }

  BTreeIndex build(DataStoreConnection connection, StoreSession store, StorageDataSet dataSet, SortDescriptor sort,
      RowFilterListener filter, DataRow scratch, RowVariant[] values, int visibleMask, int invisibleMask)
  {
    // The index gets its own store, created with the directory type SORT_INDEX.
    RowIndex keys = TableData.createIndex(store, connection, table.schema, sort, filter, visibleMask, invisibleMask,
        SORT_INDEX, table.session);
    SortedIndex index = new SortedIndex(table.schema, table, keys, null, filter, sort, visibleMask, invisibleMask);
    RowIndex rows = table.rowIndex;
    RowCursor cursor = rows.getAuxCursor();
    int count = rows.getRecordCount();
    java.util.ArrayList<Long> duplicates = new java.util.ArrayList<Long>();
    for (int pos = 0; pos < count; pos++)
    {
      // cancelLoad may run on another thread; the volatile flag is seen here once per row.
      if (cancelled)
      {
        DataStoreException.loadCanceled();
      }
      rows.seekRow(pos);
      long id = cursor.rowIdAt(pos);
      // A refused row (a unique index already holds its key) is kept aside; the build goes on with
      // the rest.
      if (!index.addStore(id))
      {
        duplicates.add(id);
      }
    }
    if (!duplicates.isEmpty())
    {
      // Duplicates are written only after every row was offered, and only if there are any.
      moveDuplicates(connection, dataSet, duplicates);
    }
    return index;
  }

  /**
   * The rows a unique index refused are listed in the table NAME$DUPS$ (Internals.getDuplicates
   * opens it, deleteDuplicates drops it); they stay in the table, out of the index's view.
   */
  private void moveDuplicates(DataStoreConnection connection, StorageDataSet dataSet, java.util.List<Long> ids)
  {
    com.borland.dx.dataset.TableDataSet dups = new com.borland.dx.dataset.TableDataSet();
    dups.setStore(connection);
    // The table is named after the data set's store, e.g. ORDERS gives ORDERS$DUPS$, and takes
    // cloned columns.
    dups.setStoreName(dataSet.getStoreName() + "$DUPS$");
    dups.setColumns(dataSet.cloneColumns());
    dups.open();
    DataRow row = new DataRow(dups);
    RowVariant[] values = TableData.createVariants(dataSet.getColumns());
    for (long id : ids)
    {
      table.getRowData(id, values);
      for (int i = 0; i < values.length; i++)
      {
        row.setVariant(i, values[i]);
      }
      dups.addRow(row);
    }
    dups.close();
  }

  void cancelLoad()
  {
    cancelled = true;
  }

  /** Moves to the next record of the runs; currentBlock is null after the last. */
  void nextBlock()
  {
    // A run that cannot advance is closed and deleted; the next run is opened and returned without
    // advance being called on it.
    while (currentBlock != null && !currentBlock.advance())
    {
      FileBlockReader done = currentBlock;
      currentBlock = done.next;
      done.closeAndDelete();
      if (currentBlock != null)
      {
        currentBlock.open();
        return;
      }
    }
  }
}
