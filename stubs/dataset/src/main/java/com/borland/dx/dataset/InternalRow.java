// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A row the store reads into its own buffer (MatrixData.getInternalReadRow). */
public class InternalRow extends ReadRow {
  private final Variant[] values;

  public InternalRow(Column[] columns, Variant[] values) {
    this.columns = columns;
    this.values = values;
  }

  Variant value(int ordinal) {
    return values[ordinal];
  }
}
