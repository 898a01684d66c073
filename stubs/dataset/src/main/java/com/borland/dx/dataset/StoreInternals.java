// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import java.util.Locale;

/**
 * The store's side of opening and managing a StorageDataSet. StorageDataSet.open calls
 * getOpenMonitor, and while holding that monitor attach and then open, whose MatrixData then
 * serves every row of the data set.
 */
public interface StoreInternals {
  boolean isSortable(Column column);

  /** The object the library holds while it opens dataSet. */
  Object getOpenMonitor(StorageDataSet dataSet);

  /**
   * Drops the table of duplicates an earlier unique sort left (there may be none); the library
   * calls it before it opens a unique sort.
   */
  void deleteDuplicates(StorageDataSet dataSet);

  /** The open table of the rows a unique sort found duplicated, or null when there is none. */
  StorageDataSet getDuplicates(StorageDataSet dataSet);

  Locale getLocale();

  boolean isDataStore();

  boolean isReadOnly();

  boolean exists(StorageDataSet dataSet);

  /** Empties the table; returns the data sets whose storage it closed to do so (may be null). */
  StorageDataSet[] empty(StorageDataSet dataSet);

  void rename(String oldName, String newName);

  void updateProperties(StorageDataSet dataSet);

  void attach(StorageDataSet dataSet);

  /**
   * Opens the storage of dataSet. previousData is what the last closeDataSet of this data set
   * returned (or null); checkStamp is -1 for an ordinary open; aggManager is the data set's
   * (or null).
   */
  MatrixData open(StorageDataSet dataSet, MatrixData previousData, int getFlags, int checkStamp,
                  AggManager aggManager, boolean readAllData);

  void open();
}
