/*
 * Holds ColumnObj references in an array that grows on demand, with count marking the used prefix;
 * compact and removeAt null the slots they free past count.
 */
package com.borland.datastore.sql;

/**
 * A growable list of ColumnObj.
 */
class ColumnObjList {

  ColumnObj[] columns;
  int count;

  /**
   * Grows to exactly count + gapLen slots; add passes count, so a full list doubles, and a
   * zero-capacity empty list gets 5 slots.
   */
  private final void ensureCapacity(int gapLen) {

    if (gapLen + count == 0) {
      // Empty list and nothing to add
      gapLen = 5;
    }

    if (gapLen + count > columns.length) {
      ColumnObj[] dst = new ColumnObj[gapLen + count];
      System.arraycopy(columns, 0, dst, 0, count);
      columns = dst;
    }
  }

  final void compact() {

    int a = 0, b = -1;

    while (a != count) {
      if (columns[a] != null) {
        // b starts at -1, so the pre-increment writes the first kept entry to slot 0.
        columns[ ++b] = columns[a];
      }
      a++;
    }

    b += 1;

    a = b;
    while (a < count) {
      columns[a] = null;
      a++;
    }

    count = b;
  }

  final void updateOrdinals(int start) {
    for (int a = 0; a < count; a++) {
      columns[a].updateOrdinal(start, a);
    }
  }

  final int[] getCursorOrdinals() {

    int[] id = new int[count];

    for (int a = 0; a < count; a++) {
      id[a] = columns[a].cursorOrdinal;
    }

    return id;
  }

  /**
   * index must be below count; later entries shift down by one and the freed last slot is nulled.
   */
  final void removeAt(int index) {

    count--;

    if (index < count) {
      System.arraycopy(columns, index + 1, columns, index,
                       (count - index));
    }

    columns[count] = null;
  }

  final void addAll(ColumnObjList c) {
    ensureCapacity(c.count);
    System.arraycopy(c.columns, 0, columns, count, c.count);
    count += c.count;
  }

  final void add(ColumnObj newCol) {
    if (columns.length == count) {
      ensureCapacity(count);
    }
    columns[count++] = newCol;
  }

  /**
   * Creates an empty list with room for 'colCount' columns
   */
  ColumnObjList(int colCount) {
    columns = new ColumnObj[colCount];
    count = 0;
  }
}
