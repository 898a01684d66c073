// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** Where a StorageDataSet keeps its rows; the store implements it. */
public interface Store {
  /** Called first when a data set opens; returns the store that serves it (often this). */
  Store opening(StorageDataSet dataSet);

  StoreInternals getStoreInternals();
}
