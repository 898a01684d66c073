// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** A row whose values can also be set. */
public abstract class ReadWriteRow extends ReadRow {
  /** Sets the value at ordinal to a copy of value. */
  public void setVariant(int ordinal, Variant value) {
    RowVariant target = writable(ordinal);
    target.setVariant(value);
    target.changed = true;
  }

  /** The value at ordinal, ready to be changed. */
  abstract RowVariant writable(int ordinal);
}
