package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Binds a table of a SQL statement to its Cursor, with optional
 * StorageDataSets, and holds the ColumnObj entries of its columns.
 */
public class TableObj extends ColumnBase implements AccessListener {
  TableObj nextTable;
  String tableName;
  boolean inUse;

  DataStoreConnection connection;

  boolean changed;
  StorageDataSet shadowDataSet;
  StorageDataSet dataSet;
  Cursor cursor;
  public int tableno;

  /**
   * table name
   */
  InternedString label;

  /**
   * column used as row id
   */
  ColumnObj rowIdColumn;

  /**
   * columns of the table
   */
  ColumnObj[] columns;

  /**
   * Assigns each column of the table to the given scope
   *
   * @param qno Scope id
   * @param aliasName Table alias
   */
  final void assignTable(int qno, InternedString aliasName) {

    // Columns are rewritten only when the first column shows a different scope or alias; this
    // assumes all columns share one scope and alias. The alias is compared by reference.
    if (columns.length > 0 && (columns[0].tableno != qno || columns[0].qualifier != aliasName)) {
      for (int i = 0; i < columns.length; i++) {
        ColumnObj col = columns[i];
        col.tableno = qno;
        col.type.flags = qno;
        col.qualifier = aliasName;
      }
    }
  }

  /**
   * On event 2 with reason 7 the cursor is released if no data set is
   * attached; with a data set the table is only marked as changed.
   */
  public void accessChange(AccessEvent ev) {
    if (ev.getID() == 2) {
      if (dataSet == null) {
        if (ev.getReason() == 7) {
          try {
            release();
          }
          catch (DataSetException ex) {}
        }
      }
      else
        changed = true;
    }
  }

  final boolean isChanged() {
    return changed;
  }

  /**
   * An IllegalArgumentException from removing a listener skips the rest of the listener removal
   * but not the cursor close. All references are cleared afterwards, so a second call does
   * nothing.
   */
  final void release() {
    try {
      if (dataSet != null) {
        dataSet.removeAccessListener(this);
        dataSet.close();
      }
      if (shadowDataSet != null)
        shadowDataSet.removeAccessListener(this);
    }
    catch (IllegalArgumentException ex) {}
    if (cursor != null)
      SqlHelp.close(connection, cursor, dataSet);
    cursor = null;
    dataSet = null;
    shadowDataSet = null;
  }

  /**
   * Numbers the columns consecutively after i, starting at i + 1. For example, i = 3 with two
   * columns gives 4 and 5 and returns 5. The row id gets a negative ordinal -(tableno + 1), so it
   * never collides with a positive one.
   */
  final int assignCursorOrdinals(int i) {
    for (int j = 0; j < columns.length; j++) {
      ColumnObj col = columns[j];
      col.cursorOrdinal = ++i;
    }
    if (rowIdColumn != null)
      rowIdColumn.cursorOrdinal = - (rowIdColumn.tableno + 1);
    return i;
  }

  /**
   * Only columns with refCount > 0 are collected, and the row id column comes last.
   */
  final void collectColumns(ColumnObjList out) {
    for (int i = 0; i < columns.length; i++) {
      ColumnObj col = columns[i];
      if (col.refCount > 0)
        out.add(col);
    }
    if (rowIdColumn != null && rowIdColumn.refCount > 0)
      out.add(rowIdColumn);
  }

  /**
   * Clears bindings and reference counts and restores the table's own ordinals before a new scope
   * uses the table.
   */
  final void resetColumns(int tno) {
    for (int i = 0; i < columns.length; i++) {
      ColumnObj col = columns[i];
      col.binding = null;
      col.refCount = 0;
      col.scope = tno;
      col.cursorOrdinal = col.ordinal;
    }
    if (rowIdColumn != null) {
      rowIdColumn.binding = null;
      rowIdColumn.refCount = 0;
      rowIdColumn.scope = tno;
      rowIdColumn.cursorOrdinal = rowIdColumn.ordinal;
    }
  }

  /**
   * The row id column is created lazily on first request and reused after that.
   */
  final ColumnObj getRowIdColumn() {
    if (rowIdColumn == null)
      rowIdColumn = new ColumnObj(super.name, tableno);
    return rowIdColumn;
  }

  public String toString() {
    return label.toString();
  }

  TableObj(DataStoreConnection con, InternedString refName, InternedString label,
           Cursor cursor, StorageDataSet ds, StorageDataSet shadowDs, ColumnObj[] cols, int tno) {
    super.name = refName;
    this.columns = cols;
    this.label = label;
    this.tableno = tno;
    this.cursor = cursor;
    this.dataSet = ds;
    this.shadowDataSet = shadowDs;
    this.connection = con;
    if (ds != null)
      ds.addAccessListener(this);
    if (shadowDs != null)
      shadowDs.addAccessListener(this);
  }
}
