// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A row of its own with the columns of a data set, all values null at first. */
public class DataRow extends ReadWriteRow {
  final RowVariant[] values;

  public DataRow(DataSet dataSet) {
    columns = dataSet.getColumns();
    values = newRow(columns.length);
  }

  Variant value(int ordinal) {
    return values[ordinal];
  }

  RowVariant writable(int ordinal) {
    return values[ordinal];
  }
}
