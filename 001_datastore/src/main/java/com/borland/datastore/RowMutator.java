/*
 * Applies row changes from a master index set to a second index held by the IndexCursor base:
 * prepareDelete or prepareInsert first positions or fills indexCursor from the master cursor, then
 * addStore, deleteStore or delete act on rowIndex.
 */
package com.borland.datastore;

class RowMutator extends IndexCursor {
  IndexSet indexSet;
  private int storeKind;

  /**
   * Prepare row data for deletion
   */
  public final void prepareDelete() {
    indexCursor.moveTo(indexSet.cursor.readLong(0), 0);
  }

  /**
   * Prepare row data for insertion
   */
  public final void prepareInsert() {
    indexCursor.copyFrom(indexSet.cursor, true);

    // Flag bit 1 is added only for store kind -16382, keeping the other flag bits.
    if (storeKind == -16382) {
      indexCursor.setFlags((short) (indexCursor.getFlags() | 1));
    }
  }

  public boolean addStore(long internalRow) {
    rowIndex.beginEdit(indexCursor, false);
    return true;
  }

  public void deleteStore(long internalRow) {
    super.index.recordState.dirty = true;
    rowIndex.advance();
  }

  public void delete(long internalRow) {
    super.index.recordState.dirty = true;
    indexCursor.moveTo(internalRow, 0);
    rowIndex.advance();
  }

  RowMutator(IndexSet master, IndexSet rows, int kind, int shadowIndex, int shadowCursor) {
    super(rows, shadowIndex, shadowCursor);
    indexSet = master;
    storeKind = kind;
  }
}
