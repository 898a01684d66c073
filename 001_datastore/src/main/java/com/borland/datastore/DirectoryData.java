package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * The rows of the store's directory (StreamCleaner) as a read-only table: State, DelTime,
 * StoreName, Type, Id, Attribute, the unnamed int, ModTime, Length, BlobLength. index is the
 * directory itself, which StreamVerifier verifies first.
 */
class DirectoryData extends IndexSet {
  /**
   * The directory is also handed to the superclass and used as the row index.
   */
  StreamCleaner index;

  DirectoryData(StoreSession store, StreamCleaner directory, TxSessionHandle session) {
    super(store, session, null, directory);
    this.index = directory;
    setRowIndex(directory);
  }

  /** The columns a data set over the directory has, in the order of the directory's fields. */
  static Column[] createColumns() {
    // The order has to follow the directory's fields, so a new field goes in the same position in
    // both.
    return new Column[] {
      new Column("State", "State", Variant.SHORT),
      new Column("DelTime", "DelTime", Variant.LONG),
      new Column("StoreName", "StoreName", Variant.STRING),
      new Column("Type", "Type", Variant.SHORT),
      new Column("Id", "Id", Variant.INT),
      new Column("Properties", "Properties", Variant.STRING),
      new Column("Reserved", "Reserved", Variant.INT),
      new Column("ModTime", "ModTime", Variant.LONG),
      new Column("Length", "Length", Variant.LONG),
      new Column("BlobLength", "BlobLength", Variant.LONG),
    };
  }

  /**
   * The directory has no schema or stored indexes: only the index of its rows in key order.
   */
  boolean initIfNeeded() {
    // The cursor is built only once; later calls keep it and return false.
    if (statusIndex != null)
      return false;
    statusIndex = new IndexCursor(this, 14, 17);
    return true;
  }

  /**
   * Directory rows are read-only, so resolving is refused, as are updateStoreRow and deleteRow
   * below.
   */
  boolean supportsResolve() {
    return false;
  }

  public void updateStoreRow(long row, RowVariant[] values, Column[] columns) {
    notSupported();
  }

  public void deleteRow(long row) {
    notSupported();
  }
}
