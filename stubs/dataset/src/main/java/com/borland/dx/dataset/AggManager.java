// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * The aggregates of a StorageDataSet that has a CalcAggFieldsListener, handed to the store at
 * open and close. The listener interface defines no callback, so this library keeps no
 * aggregate values: rows added are only seen, and loading brackets a bulk load.
 */
public class AggManager {
  private boolean loading;

  AggManager() {
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public boolean isLoading() {
    return loading;
  }

  /** A row was added to the data under internalRow. */
  public void add(ReadRow row, long internalRow) {
  }
}
