// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** An index seen through its order and its row filter. */
public interface DataIndex {
  RowFilterListener getRowFilterListener();

  SortDescriptor getSort();
}
