package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

/**
 * A sorted index kept as a B-tree (rowIndex) of key records, each ending with the internal row
 * id of its row. treeCursor walks the tree by position, searchKey holds the key being located,
 * indexCursor is the cursor that builds the key of the row being inserted or deleted.
 */
class BTreeIndex extends DirectIndex
{
  IndexSet indexSet;
  RowIndex rowIndex;
  RowIndex keyIndex;
  RowCursor indexCursor;
  RowCursor treeCursor;
  RowCursor searchKey;
  RowCursor statusKey;
  long internalRow;
  int visibleMask;
  int invisibleMask;
  SortDescriptor sort;
  RowFilterListener filter;

  // locate options, set by the data set before a locate
  Column[] locateColumns;
  int locatePartialIndex = -1;
  boolean locateCaseInsensitive;
  Column[] searchColumns;
  RowVariant[] searchValues;

  BTreeIndex(IndexSet indexSet, int visibleMask, int invisibleMask)
  {
    this.indexSet = indexSet;
    this.visibleMask = visibleMask;
    this.invisibleMask = invisibleMask;
    if (indexSet != null && indexSet.rowIndex != null)
    {
      setRowIndex(indexSet.rowIndex);
    }
  }

  /** The B-tree this index walks; its aux cursor is the tree cursor and the key cursor. */
  final void setRowIndex(RowIndex rowIndex)
  {
    this.rowIndex = rowIndex;
    // The three fields share one cursor object, so moving the tree also moves indexCursor and
    // statusKey.
    treeCursor = indexCursor = statusKey = rowIndex.getAuxCursor();
    // A separate cursor over the same column map, so loading a search key leaves the tree position
    // alone.
    searchKey = new RowCursor(treeCursor, treeCursor.columnMap);
  }

  final RowCursor tree()
  {
    // Binds late when the index set got its row index after construction; the result is still null
    // if there is none.
    if (treeCursor == null && indexSet != null && indexSet.rowIndex != null)
    {
      setRowIndex(indexSet.rowIndex);
    }
    return treeCursor;
  }

  /** Compares the key of the current search with the record the page reader is on. */
  int compare(SearchKey key)
  {
    int r = searchKey.search(key.gatherRow(), 0, key.size());
    // Callers learn only match (0) or no match (1); the order of the two keys is not reported.
    return r == 0 ? 0 : 1;
  }

  public void loadSearchValues(Column[] columns, RowVariant[] values)
  {
    searchColumns = columns;
    searchValues = values;
  }

  // ---- Index

  public long getInternalRow()
  {
    return internalRow;
  }

  public void setInsertPos(int position)
  {
  }

  public int lastRow()
  {
    // -1 both when there is no tree and when the tree is empty.
    return rowIndex == null ? -1 : rowIndex.getRecordCount() - 1;
  }

  public int findClosest(long internalRow)
  {
    return findClosest(internalRow, 0);
  }

  public int findClosest(long internalRow, int start)
  {
    tree().findClosest(internalRow, start);
    // Remembered so that getInternalRow answers for the row just found.
    this.internalRow = treeCursor.internalRow;
    return treeCursor.position;
  }

  public long internalRow(int position)
  {
    // Moves the shared tree cursor as a side effect.
    tree().moveTo(position);
    return internalRow = treeCursor.internalRow;
  }

  // ---- DirectIndex

  public MatrixData getData()
  {
    return indexSet;
  }

  public void note(int kind)
  {
  }

  public RowFilterListener getRowFilterListener()
  {
    return filter;
  }

  public boolean hasRowFilterListener(RowFilterListener filter)
  {
    return this.filter == filter;
  }

  public int getInvisibleMask()
  {
    return invisibleMask;
  }

  public int getVisibleMask()
  {
    return visibleMask;
  }

  public SortDescriptor getSort()
  {
    return sort;
  }

  public void dropIndex()
  {
    if (keyIndex != null)
    {
      // Only keyIndex is closed; the rowIndex of the index set stays open.
      keyIndex.closeCursor();
    }
  }

  public boolean isIndexMaintained()
  {
    return true;
  }

  public boolean isMaintained()
  {
    return true;
  }

  public boolean isInverted()
  {
    return false;
  }

  public boolean markForUpdate(RowVariant[] changed)
  {
    return true;
  }

  public void uniqueCheck(long internalRow, RowVariant[] values, boolean needState)
  {
  }

  public void prepareDelete()
  {
  }

  public void prepareUpdate()
  {
  }

  public void prepareUpdate(long internalRow)
  {
  }

  public void prepareInsert()
  {
  }

  // The natural order is the row store itself: its rows are added and removed by the table.

  public boolean addStore(long internalRow)
  {
    return true;
  }

  public void deleteStore(long internalRow)
  {
  }

  public void updateStore(long internalRow)
  {
  }

  public void loadStore(long internalRow)
  {
    addStore(internalRow);
  }

  public void delete(long internalRow)
  {
    deleteStore(internalRow);
  }

  public void resetPendingDeletes(boolean cascade)
  {
  }

  public boolean resetPendingDelete(long internalRow, boolean cascade)
  {
    return false;
  }

  public void resetPending(boolean cascade)
  {
  }

  public boolean resetPending(long internalRow, boolean cascade)
  {
    return false;
  }

  public void markStatus(int start, int end, boolean all)
  {
  }

  public void sort()
  {
  }

  /**
   * The data set's locate: the options are set, then the search values loaded and located through
   * the tree cursor (IndexCursor.locate).
   */
  public int locate(int columnCount, Column[] columns, RowVariant[] values, int options)
  {
    // Only the first columnCount columns are kept; a count longer than the array pads with nulls.
    locateColumns = java.util.Arrays.copyOf(columns, columnCount);
    // Only the last located column may match partially; a columnCount of 3 gives index 2, and -1
    // means none.
    locatePartialIndex = (options & Locate.PARTIAL) != 0 ? columnCount - 1 : -1;
    locateCaseInsensitive = (options & Locate.CASE_INSENSITIVE) != 0;
    loadSearchValues(locateColumns, values);
    return locate(options, 0);
  }

  public int locate(int options, int sourceOrdinal)
  {
    searchKey.load(searchColumns, searchValues, searchColumns.length, false);
    return tree().locate(searchKey, options, sourceOrdinal, this);
  }

  public void close()
  {
  }
}
