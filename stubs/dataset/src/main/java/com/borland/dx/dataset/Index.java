// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A row order: positions 0..lastRow() mapped to the internal row ids of the data. */
public abstract class Index {
  /** The internal row found by the last findClosest. */
  public abstract long getInternalRow();

  public abstract void setInsertPos(int position);

  /** The last position, -1 when the index is empty. */
  public abstract int lastRow();

  /** The position of internalRow, or of the row closest to it. */
  public abstract int findClosest(long internalRow);

  public abstract int findClosest(long internalRow, int start);

  /** The internal row id at position. */
  public abstract long internalRow(int position);
}
