package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class IndexCursor extends BTreeIndex {

  IndexSet index;         // The owner of this index instance
  private int lastRowIndex, lastLocate, locateIndex;
  private long lastKey;
  Object lock;

  // This will find the position of the specified key.

  int findPosition(SearchKey refKey) {
    return super.searchKey.search(refKey.gatherRow(), 0, refKey.size());
  }

  // Release this active select.

  public void close() {
    if (super.treeCursor != null) {
      super.treeCursor.release();
    }
  }

  // Locate a row using the loaded search values

  public final int locate(int options, int sourceOrdinal) {

    int compoundOrdinal = -1;

    // A partial locate also passes the compound index ordinal of its partial column; otherwise -1
    // is passed.
    if (locatePartialIndex > -1)
      compoundOrdinal = index.mapColumn(locateColumns[locatePartialIndex].getOrdinal());

    // The search moves the shared tree cursor, so it runs under the lock as the other moves do.
    synchronized (lock) {
      // Search for the column ordinal.
      super.searchKey.setLocate(sourceOrdinal, compoundOrdinal);

      // Start the search
      return super.treeCursor.locate(super.searchKey, options, sourceOrdinal, this);
    }
  }

  // This will reset the partial and case insensitive locate options

  final void resetLocate() {
    locatePartialIndex = -1;
    locateCaseInsensitive = false;
  }

  // Load values for the locate search. This will convert the
  // incoming row to the current format.

  public final void loadSearchValues(Column columns[], RowVariant values[]) {

    RowVariant r[];

    r = values;
    // Search values are remapped to the stored column layout when this index has a column mapping.
    if (index.columnMapping != null)
      r = index.mapVariants(values);
    super.loadSearchValues(columns, r);
    super.searchKey.load(super.searchColumns, super.searchValues, super.searchColumns.length, false);
  }

  // The standard find closest action, starting from the current position.
  // Returns the position that was found.

  public final int findClosest(long hint) {
    // All tree cursor moves are made under the owning IndexSet lock, since the cursor position is
    // shared state.
    synchronized (lock) {
      findClosest(hint, super.treeCursor.position);
      return super.treeCursor.position;
    }
  }

  // The standard find closest action. The internal row that was found is
  // stored and the position is returned.

  public final int findClosest(long hint, int start) {
    synchronized (lock) {
      super.treeCursor.findClosest(hint, start);
      internalRow = super.treeCursor.internalRow;
      return super.treeCursor.position;
    }
  }

  public final void setStatus(long hint, int status) {
    super.treeCursor.setStatus(hint, status);
  }

  public int getStatus(long hint) {
    synchronized (lock) {
      // If there isn't a limit in place then everything is visible.
      if (super.treeCursor.getLimit() < 1)
        return 0;
      // Try to find the specified record
      super.treeCursor.find(hint);
      return super.statusKey.status();
    }
  }

  // Load an internal row based on its position from an index.

  public final long internalRow(int position) {
    synchronized (lock) {
      super.treeCursor.moveTo(position);
      internalRow = super.treeCursor.internalRow;
      return internalRow;
    }
  }

  IndexCursor(IndexSet indexSet, int visibleMask, int invisibleMask) {
    super(indexSet, visibleMask, invisibleMask);
    lock = indexSet;
    index = indexSet;
    lastLocate = -1;
    lastRowIndex = -1;
  }
}
