package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;

import java.util.Vector;

/**
 * Mediates between a DataStoreConnection and our
 * higher-level table references, handling mundane
 * functions like opening and closing streams, and
 * table construction/restructure/destruction.
 *
 */
class TableManager {

  DataStoreConnection db;

  TableObj firstTable;

  final void lockTable(InternedString table) {
    db.lockTableStream(table.toString());
  }

  private final TableDataSet openDataSet(String name) {

    openConnection();

    TableDataSet m = new TableDataSet();
    m.setStore(db);
    m.setStoreName(name);
    // The -1 argument is passed as given for this table.
    MatrixData.setResolvable(m, -1);
    m.open();

    return m;
  }

  static final Object createSortDescriptor(InternedString name, boolean isPrimary, boolean unique,
                                       boolean caseInsensitive, ValueBuffer cols, ValueBuffer descending) {

    // A primary index sets option bits 0xe (which include unique); unique adds 2 and case
    // insensitive adds 1. The per-key descending flags go as the boolean array.
    int options = isPrimary ? 0xe : 0;

    if (caseInsensitive) {
      options |= 1;
    }

    if (unique) {
      options |= 2;
    }

    return new SortDescriptor(
        name == null ? null : name.toString(),
        cols == null ? null : cols.getStrings(),
        descending == null ? null : descending.getBooleans(),
        null, options
        );
  }

  /**
   * Drop an index of a table
   */
  final void dropIndex(InternedString index, InternedString table) {
    String tableStr = table.toString();
    String nameStr = index.toString();

    if (!tableExists(tableStr)) {
      QueryError.throwUnknownTable(0, tableStr);
    }

    if (!SqlHelp.dropIndex(db, tableStr, nameStr)) {
      QueryError.throwUnknownIndex(0, nameStr, tableStr);
    }
  }

  final void createIndex(InternedString table, Object sortDesc) {

    String tableStr = table.toString();
    SortDescriptor sorter = (SortDescriptor) sortDesc;

    checkColumns(tableStr, sorter.getKeys());

    if (hasIndex(tableStr, sorter.getIndexName())) {
      QueryError.throwIndexExists(sorter.getIndexName(), tableStr);
    }

    TableDataSet m = new TableDataSet();
    m.setStoreName(tableStr);
    m.setStore(db);
    MatrixData.setResolvable(m, -1);
    m.open();

    try {
      SqlHelp.createIndex(db, m, sorter);
    } finally {
      m.close();
    }
  }

  final void dropTable(InternedString table) {

    String name = table.toString();

    if (!tableExists(name)) {
      QueryError.throwUnknownTable(0, name);
    }

    // Opening the table first both checks the connection and opens the stream, so it can be closed
    // before deletion.
    openDataSet(name);

    db.closeStream(name);

    db.deleteStream(name);
  }

  /**
   * Drops the given indexes, clears the defaults of
   * 'dropDefaults', drops and adds columns and
   * copies the defaults of 'setDefaults', then restructures.
   */
  final void restructureTable(InternedString table, Column[] addColumns,
                              Vector dropColumns, Vector dropDefaults,
                              Column[] setDefaults, Vector addConstraints,
                              Vector dropConstraints) {
    TableDataSet m = new TableDataSet();
    m.setStoreName(table.toString());
    m.setStore(db);

    // Opened so the structure is loaded, and the changes below are made on the open data set,
    // which is what makes the store restructure the table.
    m.open();
    try {

      int i, c;

      // Steps run in order: indexes dropped, defaults cleared, columns dropped, columns added,
      // then changed defaults copied.
      if ( (c = dropConstraints.size()) > 0) {
        i = 0;
        do {
          m.dropIndex( (SortDescriptor) dropConstraints.elementAt(i), null);
        } while (++i != c);
      }

      if ( (c = dropDefaults.size()) > 0) {
        i = 0;
        do {
          Column column =
              m.getColumn(
              (String)
              dropDefaults.elementAt(i));
          // Columns are changed through a clone so the stored column stays unchanged until
          // changeColumn.
          Column copy = (Column) column.clone();
          copy.setDefault(null);
          m.changeColumn(column.getOrdinal(), copy);
        } while (++i != c);
      }

      if ( (c = dropColumns.size()) > 0) {
        i = 0;
        do {
          m.dropColumn( (String) dropColumns.elementAt(i));
        } while (++i != c);
      }

      c = 0;

      if (addColumns != null) {

        while (c != addColumns.length) {
          m.addColumn(addColumns[c++]);
        }
      }

      if (setDefaults != null) {

        for (c = 0; c != setDefaults.length; c++) {

          Column newColumn = setDefaults[c];
          Column old = m.getColumn(newColumn.getColumnName());
          Column newOld = (Column) old.clone();

          newOld.setDefault(newColumn.getDefault());
          m.changeColumn(old.getOrdinal(), newOld);
        }
      }

      m.open();
      // The restructure runs only if the changes above marked it as needed.
      if (m.getNeedsRestructure()) {
        m.restructure();
      }

    } finally {
      m.close();
    }
  }

  final void createTable(InternedString table, Object cols, Vector indexDescs) {

    String name = table.toString();

    if (tableExists(name)) {
      QueryError.throwTableExists(name);
    }

    Column[] columns = (Column[]) cols;

    TableDataSet m = new TableDataSet();
    m.setStoreName(name);
    m.setStore(db);
    m.setColumns(columns);
    // The new table is not resolvable; indexes are added through setSort while it is open.
    m.setResolvable(false);
    m.open();

    try {
      if (indexDescs != null) {

        for (int i = 0; i < indexDescs.size(); i++) {
          m.setSort( (SortDescriptor) indexDescs.elementAt(i));
        }
      }
    } finally {
      m.close();
    }
  }

  final void checkColumns(String name, String[] sortColumns) {

    StreamProperties p = SqlHelp.getStreamProperties(db, name, (short) 0x8000);
    if (p == null) {
      QueryError.throwUnknownTable(0, name);
    }

    Column[] columns = p.getColumns();

    int i = 0;

    while (i != sortColumns.length) {

      String colName = sortColumns[i];
      int k = 0;

      // Column names are matched exactly and case-sensitively; the first missing one raises an
      // error.
      while (k != columns.length && !colName.equals(columns[k].getColumnName())) {
        k++;
      }

      if (k == columns.length) {
        QueryError.throwUnknownColumn(0, colName);
      }

      i++;
    }
  }

  /**
   * Creates a column of the given data type.
   *
   * @param colName Column name
   * @param type Data type
   * @param jClass Java class for object columns
   * @param precision Precision
   * @param maxInlineValue Max inline size, or the scale for decimal columns
   */
  static Column createColumn(String colName, int type, Object jClass,
                             int precision, int maxInlineValue) {

    Column c = null;
    try {

      c = new Column(colName, colName, type);

      switch (type) {
        case 10: {
          // For decimal columns 'maxInlineValue' is the scale; negative values are clamped to 0.
          if (maxInlineValue < 0) {
            maxInlineValue = 0;
          }
          c.setPrecision(precision);
          c.setScale(maxInlineValue);
          return c;
        }
        case 17: {
          if (jClass != null) {
            c.setJavaClass(jClass.toString());
          }
        }
        // Notice case drop-through
        case 12:
        case 16: {
          c.setPrecision(precision);
          c.setMaxInline(maxInlineValue);
        }
      }

    } catch (DataSetException ex) {
    }

    return c;
  }

  /**
   * Opens a table under 'alias', reusing an open table
   * of the same name when one is not in use.
   */
  final TableObj openTable(SessionContext c, int pos, InternedString label, InternedString alias, int tableno) {

    String tableName = label.toString();

    if (!tableExists(tableName)) {
      QueryError.throwUnknownTable(pos, tableName);
    }

    StorageDataSet dataSet = null;
    Cursor existingCursor = null;
    TableObj found = this.findTable(tableName);
    Cursor cursor;

    // With no open table of this name, a new cursor and data set are opened.
    if (found == null) {

      cursor = SqlHelp.openCursor(db, tableName);
      dataSet = SqlHelp.getDataSetOf(cursor);

    } else {

      // Found an open table that is not in use
      if (!found.inUse) {

        found.inUse = true;
        found.name = alias;

        c.tableScope.insert(found, false);

        found.assignTable(tableno, alias);
        found.tableno = tableno;

        c.columnScope.insertAll(found.columns, true);

        return found;
      }

      existingCursor = found.cursor;
      // The table is in use, so a second cursor is opened over the existing one and its data set
      // is shared.
      cursor = SqlHelp.openCursor(db, tableName, existingCursor);
    }

    Column[] cols = cursor.getColumns();
    ColumnObj[] columnObjs = new ColumnObj[cols.length];

    for (int a = 0; a != columnObjs.length; a++) {
      columnObjs[a] = new ColumnObj(alias, cols[a], a, tableno);
    }

    c.columnScope.insertAll(columnObjs, true);

    TableObj table = new TableObj(
        db, alias, label, cursor, dataSet,
        dataSet == null ? SqlHelp.getDataSetOf(existingCursor) : null, columnObjs, tableno);

    // 'tableName' holds the table name that findTable matches on.
    table.tableName = tableName;
    c.tableScope.insert(table, false);

    this.linkTable(table);

    return table;
  }

  final boolean hasIndex(String table, String index) {
    return SqlHelp.indexExists(db, table, index);
  }

  final boolean tableExists(String name) {
    return SqlHelp.exists(db, name, -32768);
  }

  final void openConnection() {
    try {
      db.open();
    } catch (DataSetException ex) {
      QueryError.throwConnectFailed();
    }
  }

  final void releaseUnused() {

    TableObj t = firstTable;
    TableObj tPrev = null;

    while (t != null) {

      // Tables not in use are released and unlinked; tables in use are kept but marked free for
      // the next pass.
      if (!t.inUse) {

        t.release();
        if (tPrev == null) {
          firstTable = t.nextTable;
        } else {
          tPrev.nextTable = t.nextTable;
        }
      } else {
        tPrev = t;
      }
      // After one pass every remaining table is free, so a second call releases all of them.
      t.inUse = false;

      t = t.nextTable;
    }
  }

  private final void linkTable(TableObj newTable) {

    newTable.inUse = true;

    if (firstTable == null) {
      firstTable = newTable;
    } else {
      TableObj t = firstTable;

      // New tables go at the end of the chain.
      while (t.nextTable != null) {
        t = t.nextTable;
      }

      t.nextTable = newTable;
    }
  }

  /**
   * Looks up an open table by name, preferring
   * one that is not in use.
   */
  private final TableObj findTable(String name) {

    TableObj c = firstTable;
    TableObj result = null;

    while (c != null) {

      if (c.tableName.equals(name)) {

        // An idle table is returned at once; otherwise the first in-use match is the fallback.
        if (c.inUse) {
          if (result == null) {
            result = c;
          }
        } else {
          return c;
        }

      }
      c = c.nextTable;
    }

    return result;
  }

  /**
   * Releases all open tables
   */
  public final void close() {
    // The first call frees in-use tables and the second releases them, so together they release
    // every open table.
    releaseUnused();
    releaseUnused();

    db = null;
  }

  /**
   * Create a TableManager with the specified db
   */
  TableManager(DataStoreConnection db) {
    this.db = db;
  }

}
