// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * An index the store keeps over its data, as MatrixData.openIndex returns it. A data set reads
 * its row order through the Index methods; the store maintains the index through the rest.
 */
public abstract class DirectIndex extends Index implements DataIndex {
  /** The data this index orders. */
  public abstract MatrixData getData();

  /** Tells the index that its data changed; kind is the store's change code. */
  public abstract void note(int kind);

  public abstract RowFilterListener getRowFilterListener();

  public abstract boolean hasRowFilterListener(RowFilterListener filter);

  public abstract int getInvisibleMask();

  public abstract int getVisibleMask();

  public abstract SortDescriptor getSort();

  /** Drops the index from the store. */
  public abstract void dropIndex();

  public abstract boolean isIndexMaintained();

  public abstract boolean isMaintained();

  public abstract boolean isInverted();

  /** Marks the index for update when one of its keys is among the changed values. */
  public abstract boolean markForUpdate(RowVariant[] changed);

  /** Throws when values would duplicate a key of a unique index. */
  public abstract void uniqueCheck(long internalRow, RowVariant[] values, boolean needState);

  public abstract void prepareDelete();

  public abstract void prepareUpdate();

  public abstract void prepareUpdate(long internalRow);

  public abstract void prepareInsert();

  /** Adds internalRow; false when a unique index already holds its key. */
  public abstract boolean addStore(long internalRow);

  public abstract void deleteStore(long internalRow);

  public abstract void updateStore(long internalRow);

  public abstract void loadStore(long internalRow);

  public abstract void delete(long internalRow);

  public abstract void resetPendingDeletes(boolean cascade);

  public abstract boolean resetPendingDelete(long internalRow, boolean cascade);

  public abstract void resetPending(boolean cascade);

  public abstract boolean resetPending(long internalRow, boolean cascade);

  public abstract void markStatus(int start, int end, boolean all);

  public abstract void sort();

  /**
   * The position of the first row whose columns equal values (a full row, by ordinal), or -1.
   */
  public abstract int locate(int columnCount, Column[] columns, RowVariant[] values, int options);

  /** Locates with the values loaded by loadSearchValues. */
  public abstract int locate(int options, int sourceOrdinal);

  public abstract void loadSearchValues(Column[] columns, RowVariant[] values);

  /** Releases what the index holds for its data set; the index stays in the store. */
  public abstract void close();
}
