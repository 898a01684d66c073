package com.borland.datastore;

/**
 * Applies index changes for rows, copying them from the master index set.
 */
class RowMutator extends IndexMutator {
  IndexSet indexSet;
  private int storeKind;

  /**
   * Prepare row data for deletion
   */
  public final void prepareDelete() {
    cursor.moveTo(indexSet.cursor.readLong(0), 0);
  }

  /**
   * Prepare row data for insertion
   */
  public final void prepareInsert() {
    cursor.copyFrom(indexSet.cursor, true);

    // Rows added to the store of kind -16382 get flag bit 1.
    if (storeKind == -16382) {
      cursor.setFlags((short) (cursor.getFlags() | 1));
    }
  }

  public boolean addStore(long tableID) {
    rowIndex.insert(cursor, false);
    return true;
  }

  public void deleteStore(long tableID) {
    // Marks the index as changed before flushing, so the change is saved.
    super.index.status.changed = true;
    rowIndex.flush();
  }

  public void delete(long tableID) {
    super.index.status.changed = true;
    cursor.moveTo(tableID, 0);
    rowIndex.flush();
  }

  RowMutator(IndexSet master, IndexSet rows, int kind, int shadowIndex, int shadowCursor) {
    super(rows, shadowIndex, shadowCursor);
    indexSet = master;
    storeKind = kind;
  }
}
