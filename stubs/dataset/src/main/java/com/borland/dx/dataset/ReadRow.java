// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** Read access to a row: its columns, and its values by ordinal or by column name. */
public abstract class ReadRow {
  static final int UNKNOWN_COLUMN = 101;

  Column[] columns = new Column[0];

  /** The value at ordinal in this row; never null. */
  abstract Variant value(int ordinal);

  public Column[] getColumns() {
    return columns;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public int columnCount() {
    return columns.length;
  }

  public Column getColumn(int ordinal) {
    return columns[ordinal];
  }

  /** The column of that name; throws when there is none. */
  public Column getColumn(String name) {
    return columns[ordinalOf(name)];
  }

  /** The column of that name, or null. */
  public Column hasColumn(String name) {
    int i = find(name);
    return i < 0 ? null : columns[i];
  }

  /** The exact name first, then the name in any case; -1 when absent. */
  final int find(String name) {
    for (int i = 0; i < columns.length; i++) {
      if (name != null && name.equals(columns[i].getColumnName())) {
        return i;
      }
    }
    for (int i = 0; i < columns.length; i++) {
      if (name != null && name.equalsIgnoreCase(columns[i].getColumnName())) {
        return i;
      }
    }
    return -1;
  }

  final int ordinalOf(String name) {
    int i = find(name);
    if (i < 0) {
      throw new DataSetException(UNKNOWN_COLUMN, "No column named " + name);
    }
    return i;
  }

  /** Copies the value at ordinal into value. */
  public void getVariant(int ordinal, Variant value) {
    value.setVariant(value(ordinal));
    // an object too large for its row comes from the store as the stream of its serialized form
    if (value.getType() == Variant.INPUTSTREAM && columns[ordinal].getDataType() == Variant.OBJECT) {
      value.setObject(value.getByteArray(), value.getArrayLength());
    }
  }

  public short getShort(int ordinal) {
    return value(ordinal).getAsShort();
  }

  public String getString(int ordinal) {
    return value(ordinal).getString();
  }

  public short getShort(String name) {
    return getShort(ordinalOf(name));
  }

  public int getInt(String name) {
    return value(ordinalOf(name)).getAsInt();
  }

  public long getLong(String name) {
    return value(ordinalOf(name)).getAsLong();
  }

  public String getString(String name) {
    return getString(ordinalOf(name));
  }

  static RowVariant[] newRow(int length) {
    RowVariant[] row = new RowVariant[length];
    for (int i = 0; i < length; i++) {
      row[i] = new RowVariant();
    }
    return row;
  }
}
