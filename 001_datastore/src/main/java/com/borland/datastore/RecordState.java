package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

class RecordState {

  int position;
  boolean dirty;
  boolean deleted;
  IndexSet owner;
  RowVariant values[];      // storage for values
  int version;
  byte data[];              // binary data of row
  short headerSize;
  short columnCount;

  /**
   * Creates the state and attaches it to the specified row cursor.
   */
  public RecordState(RowCursor cursor, int fieldCount, IndexSet indexSet) {
    cursor.recordState = this;
    // The row buffer matches the length of the cursor's row data at creation time only.
    data = new byte[cursor.getRowData().length];
    owner = indexSet;
  }
}
