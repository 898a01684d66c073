// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import java.util.Locale;

/**
 * The rows of a StorageDataSet as its store keeps them; StoreInternals.open returns one. The
 * library calls, in this order: openData(ds, true), setColumns(ds, columns) and openIndex(ds,
 * true) when a data set opens; the row calls while it is open, holding getDataMonitor(); and
 * closeDataSet when it closes. Rows are named by the long internal row ids the indexes give.
 * The static methods let the store reach a data set's own state.
 */
public abstract class MatrixData implements IndexData {

  // ---- back-doors into a data set, for the store

  /** The data set's current MatrixData, or null while it is closed. */
  public static MatrixData getData(StorageDataSet dataSet) {
    return dataSet.data;
  }

  public static void setStorageDataSet(DataSetView view, StorageDataSet dataSet) {
    view.setStorageDataSet(dataSet);
  }

  /** Sets the table name without telling the store. */
  public static void setTableName(StorageDataSet dataSet, String tableName) {
    dataSet.tableName = tableName;
  }

  /** -1: as the store has it, 0: not resolvable, 1: resolvable. */
  public static void setResolvable(StorageDataSet dataSet, int resolvable) {
    dataSet.resolvable = resolvable;
  }

  /** Puts the calculated columns of row into the array getCalcFieldsValues returns. */
  public static void calcFields(StorageDataSet dataSet, DataRow row) {
    Variant[] calc = dataSet.calcValues();
    if (calc != null) {
      for (int i = 0; i < calc.length; i++) {
        if (calc[i] != null) {
          calc[i].setVariant(row.value(i));
        }
      }
    }
  }

  /** Null when the data set has no aggregate listener. */
  public static AggManager getAggManager(StorageDataSet dataSet) {
    return dataSet.aggManager();
  }

  /** By ordinal, a value for each calculated column; null when there is none. */
  public static Variant[] getCalcFieldsValues(StorageDataSet dataSet) {
    return dataSet.calcValues();
  }

  /**
   * The store closed (or is closing) the data set's storage: the data set becomes closed
   * without calling back into its MatrixData. mode and dropLock are the store's own business.
   */
  public static void closeStorage(StorageDataSet dataSet, int mode, boolean dropLock) {
    dataSet.storageClosed(true);
  }

  /** The rows changed outside the data set: it reads them again. */
  public static void processDataChanged(StorageDataSet dataSet) {
    dataSet.dataChanged();
  }

  /** Store and table names compare without case. */
  public static boolean identifierEquals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  // ---- what the store implements

  /** The data under any wrapper. */
  public abstract MatrixData getData();

  public abstract IndexData getIndexData();

  /** The object the library synchronizes on around its calls. */
  public abstract Object getDataMonitor();

  /** Called first when a data set opens on this data. */
  public abstract void openData(StorageDataSet dataSet, boolean open);

  /**
   * Gives the data the data set's columns; a store whose stored columns differ prepares a
   * restructure (getNeedsRestructure). The library does not use the result.
   */
  public abstract MatrixData setColumns(StorageDataSet dataSet, Column[] columns);

  /**
   * Closes the data for dataSet; the result comes back to StoreInternals.open as previousData.
   * The library passes its column count, its AggManager, no fetch view, -1 and true.
   */
  public abstract MatrixData closeDataSet(StorageDataSet dataSet, int firstEmptyColumn,
                                          AggManager aggManager, StorageDataSet fetchView,
                                          int rowCount, boolean useStore);

  public abstract void addDataSet(DataSet view);

  public abstract void removeDataSet(DataSet view);

  public abstract boolean isEmpty();

  public abstract int getRowCount();

  /**
   * The index ordering dataSet's rows by its getSort() (null: the natural order), built when
   * allIndex is true and none exists yet.
   */
  public abstract DirectIndex openIndex(DataSet dataSet, boolean allIndex);

  public abstract void dropIndex(DataSet dataSet);

  public abstract void dropAllIndexes();

  public abstract void addIndex(DirectIndex index, int descendCount);

  public abstract DirectIndex[] getIndices();

  public abstract boolean indexExists(SortDescriptor sort, RowFilterListener filter);

  /** The library passes 0 for both masks: the data set's own view. */
  public abstract boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
                                    int invisibleMask, int pendingMask);

  public abstract void freeFetchIndex();

  /**
   * Adds a row; values is the whole row by ordinal, each value with changed set. statusBits 4
   * asks a resolvable table to track the insert. Returns the new internal row id.
   */
  public abstract long insertRow(ReadRow row, RowVariant[] values, int statusBits);

  /**
   * Writes the row again; the library passes the whole row by ordinal (changed set on the
   * modified values) as both updateVariants and calcs, and null calcColumns.
   */
  public abstract void updateRow(long internalRow, Variant[] updateVariants, RowVariant[] calcs,
                                 Column[] calcColumns);

  public abstract void updateStoreRow(long internalRow, RowVariant[] calcs, Column[] calcColumns);

  public abstract void deleteRow(long internalRow);

  public abstract void emptyRow(long internalRow);

  public abstract long replaceLoadedRow(long internalRow, ReadWriteRow row, RowVariant[] calcs,
                                        int statusBits);

  /** Reads the whole row into values, by ordinal. */
  public abstract void getRowData(long internalRow, Variant[] values);

  public abstract void getVariant(long internalRow, int ordinal, Variant value);

  public abstract void getOriginalVariant(long internalRow, int ordinal, Variant value);

  public abstract void getOriginalRow(long internalRow, Variant[] values);

  public abstract void resetPendingStatus(boolean cascade);

  public abstract void resetPendingStatus(long internalRow, boolean cascade);

  public abstract InternalRow getInternalReadRow(StorageDataSet dataSet);

  public abstract void clearInternalReadRow();

  public abstract void getUpdatedRows(StorageDataSet update, DataSetView select);

  public abstract void getDeletedRows(StorageDataSet update, DataSetView select);

  public abstract void getInsertedRows(StorageDataSet update, DataSetView select);

  public abstract void getDeletedRows(DataSet deleteSelect);

  public abstract void getModifiedRows(DataSet view, DataSet update, DataSet original);

  public abstract int getUpdatedRowCount();

  public abstract int getDeletedRowCount();

  public abstract int getInsertedRowCount();

  /** Status bits: 1 deleted, 2 updated, 4 inserted, 8 loaded. */
  public abstract void setStatus(long internalRow, int status);

  public abstract int getStatus(long internalRow);

  public abstract int getOriginalRowId(long internalRow);

  public abstract void setResolved(long internalRow, boolean resolved);

  public abstract void setCalcNames(String calcFieldsName, String calcAggFieldsName);

  public abstract String getCalcFieldsName();

  public abstract String getCalcAggFieldsName();

  public abstract void notifyRecalc(StorageDataSet dataSet);

  public abstract boolean needsRecalc(StorageDataSet dataSet);

  public abstract void recalc(StorageDataSet dataSet, AggManager aggManager);

  public abstract boolean canCalc();

  public abstract void setLoadCancel(StorageDataSet dataSet, LoadCancel loadCancel);

  public abstract void cancelOperation();

  // ---- restructure: prepareRestructure, then the column changes; then restructure (the rows are
  // copied into the new layout) or, when the data set closes instead, commitRestructure.

  public abstract boolean getNeedsRestructure();

  public abstract void prepareRestructure(StorageDataSet dataSet);

  public abstract void commitRestructure(StorageDataSet dataSet);

  public abstract MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calc,
                                         CalcAggFieldsListener calcAgg);

  public abstract void moveColumn(int from, int to);

  public abstract void changeColumn(int ordinal, Column oldColumn, Column newColumn);

  public abstract void dropColumn(int ordinal);

  public abstract void addColumn(Column column);

  public abstract boolean validColumnType(Column column);

  public abstract boolean copyStreams();
}
