// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * Rows in the order of an index: a current row over the MatrixData of a StorageDataSet and the
 * DirectIndex opened on it. Values read and set are those of the current row; set values are
 * written back by post(), which moving to another row or closing also does.
 */
public abstract class DataSet extends ReadWriteRow {
  static final int NOT_OPEN = 102;
  static final int NO_ROW = 103;

  MatrixData data;        // null while closed
  DirectIndex index;      // the row order; null while closed
  SortDescriptor sort;
  int row;                // from -1 (before the first row) to the row count (after the last)
  private int loaded = -1;  // the position rowValues holds, -1 for none
  private long rowId;
  private RowVariant[] rowValues;
  private boolean editing;

  /** The data set that holds the rows: this one, or the one a view shows. */
  public abstract StorageDataSet getStorageDataSet();

  public abstract void open();

  public abstract void close();

  public boolean isOpen() {
    return data != null;
  }

  /** The order of the rows; null is the order of the store. */
  public SortDescriptor getSort() {
    return sort;
  }

  final Object lock() {
    if (data == null) {
      throw new DataSetException(NOT_OPEN, "The data set is not open");
    }
    return data.getDataMonitor();
  }

  final void opened(MatrixData md, DirectIndex ix) {
    data = md;
    index = ix;
    row = 0;
    editing = false;
    loaded = -1;
  }

  final void detach() {
    data = null;
    index = null;
    editing = false;
    loaded = -1;
  }

  /** Forgets the values read, so they are read again. */
  final void refresh() {
    editing = false;
    loaded = -1;
  }

  public int getRowCount() {
    if (index == null) {
      return 0;
    }
    synchronized (lock()) {
      return index.lastRow() + 1;
    }
  }

  public int getRow() {
    return row;
  }

  /** The store's id of the current row. */
  public long getInternalRow() {
    synchronized (lock()) {
      return index.internalRow(row);
    }
  }

  /**
   * True on a row. Its values are read here, with the count and under the data's monitor, so they
   * stay readable when another thread (the directory's cleaner) removes the row after.
   */
  public boolean inBounds() {
    if (index == null) {
      return false;
    }
    synchronized (lock()) {
      return row >= 0 && row < getRowCount() && current() != null;
    }
  }

  /** Moves to position (kept within -1 and the row count); false when no row is there. */
  public boolean goToRow(int position) {
    post();
    int count = getRowCount();
    row = Math.max(-1, Math.min(position, count));
    loaded = -1;
    return row >= 0 && row < count;
  }

  public boolean first() {
    return goToRow(0);
  }

  public boolean last() {
    return goToRow(getRowCount() - 1);
  }

  /** Moves on; after the last row the data set is out of bounds and next returns false. */
  public boolean next() {
    return goToRow(row + 1);
  }

  public boolean prior() {
    return goToRow(row - 1);
  }

  /**
   * Moves to the first row whose values equal those that values has (its columns whose value is
   * not unassigned); options (Locate) go to the index unchanged. False, without moving, when none
   * does.
   */
  public boolean locate(ReadRow values, int options) {
    post();
    Column[] keys = new Column[values.columns.length];
    RowVariant[] key = newRow(columns.length);
    int count = 0;
    for (int i = 0; i < keys.length; i++) {
      if (!values.value(i).isUnassignedNull()) {
        int ordinal = ordinalOf(values.columns[i].getColumnName());
        keys[count++] = columns[ordinal];
        key[ordinal].setVariant(values.value(i));
      }
    }
    int found;
    synchronized (lock()) {
      found = index.locate(count, keys, key, options);
    }
    if (found < 0) {
      return false;
    }
    row = found;
    loaded = -1;
    return true;
  }

  /** The values of the current row, read from the data when not yet read. */
  final RowVariant[] current() {
    if (loaded != row || rowValues == null) {
      if (row < 0 || row >= getRowCount()) {
        throw new DataSetException(NO_ROW, "There is no current row");
      }
      RowVariant[] values = rowValues != null && rowValues.length == columns.length
          ? rowValues : newRow(columns.length);
      synchronized (lock()) {
        rowId = index.internalRow(row);
        data.getRowData(rowId, values);
      }
      for (RowVariant v : values) {
        v.changed = false;
      }
      rowValues = values;
      loaded = row;
      editing = false;
    }
    return rowValues;
  }

  Variant value(int ordinal) {
    return current()[ordinal];
  }

  RowVariant writable(int ordinal) {
    RowVariant[] values = current();
    editing = true;
    return values[ordinal];
  }

  /** Writes the values set on the current row to the data. */
  public void post() {
    if (editing) {
      editing = false;
      synchronized (lock()) {
        data.updateRow(rowId, rowValues, rowValues, null);
      }
      loaded = -1;
    }
  }

  /** Drops the values set on the current row. */
  public void cancel() {
    refresh();
  }

  /**
   * Deletes the current row; the row after it becomes current (the last one at the end). A store
   * that is read-only for the data set refuses it.
   */
  public void deleteRow() {
    current();
    StorageDataSet storage = getStorageDataSet();
    if (storage.internals.isReadOnly()) {
      DataSetException.readOnlyStore(storage.getStoreName());
    }
    editing = false;
    synchronized (lock()) {
      data.deleteRow(rowId);
    }
    loaded = -1;
    int count = getRowCount();
    if (row >= count) {
      row = Math.max(0, count - 1);
    }
  }
}
