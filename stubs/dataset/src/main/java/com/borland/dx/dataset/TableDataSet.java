// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A StorageDataSet over one table of its store. */
public class TableDataSet extends StorageDataSet {
  public TableDataSet() {
  }
}
