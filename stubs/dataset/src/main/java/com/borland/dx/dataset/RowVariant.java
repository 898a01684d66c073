// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A Variant in a row buffer; changed marks a value that indexes must refresh. */
public class RowVariant extends Variant {
  public boolean changed;

  public RowVariant() {
  }

  public RowVariant(int dataType) {
    super(dataType);
  }
}
