// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A row that breaks a rule of its data set, such as a unique index. */
public class ValidationException extends DataSetException {
  public ValidationException(int errorCode, String message) {
    super(errorCode, message);
  }

  public static void duplicateKey(DataSet dataSet, SortDescriptor sort) {
    String name = sort.getIndexName() != null ? sort.getIndexName()
        : String.join(", ", sort.getKeys() != null ? sort.getKeys() : new String[0]);
    throw new ValidationException(DUPLICATE_KEY, "Duplicate key value in unique index " + name);
  }
}
