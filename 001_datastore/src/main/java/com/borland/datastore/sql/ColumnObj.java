package com.borland.datastore.sql;

import com.borland.dx.dataset.Column;

/**
 * The symbol of a column of a bound table (a FROM item): its SqlType, its table number, its
 * ordinal in the stored table and its ordinal in the cursor the statement reads.
 */
class ColumnObj extends ColumnBase {

  Column column;      // null for the row id column
  SqlType type;
  int tableno;
  int ordinal;
  int cursorOrdinal;
  int refCount;
  int scope;
  int presence;
  Object binding;
  AST expr;           // a computed column
  boolean inGroupBy;

  /**
   * The row id (INTERNALROW) column of table tableno: type 5, ordinal -(tableno+1).
   */
  ColumnObj(InternedString name, int tableno) {
    this.name = InternedString.internalRow;
    this.qualifier = name;
    this.tableno = tableno;
    this.type = new SqlType(0, 5, 0);
    this.type.setOrigin(tableno);
    // Negative so it never equals a stored column ordinal: table 0 gives -1, table 2 gives -3.
    this.ordinal = -(tableno + 1);
    // cursorOrdinal equals ordinal until updateOrdinal moves it.
    this.cursorOrdinal = ordinal;
  }

  ColumnObj(InternedString tableAlias, Column col, int ordinal, int tableno) {
    this.name = InternedString.intern(col.getColumnName());
    this.qualifier = tableAlias;
    this.column = col;
    this.tableno = tableno;
    this.ordinal = ordinal;
    this.cursorOrdinal = ordinal;
    int typeCode = col.getDataType();
    // Only type 10 carries a scale; a negative column scale is clamped to 0.
    this.type = new SqlType(0, typeCode, typeCode == 10 ? Math.max(col.getScale(), 0) : 0);
    this.type.setOrigin(tableno);
  }

  /**
   * An INSERT that does not list this column still gives it a value: its default.
   */
  final boolean hasImplicitValue() {
    // The row id column has no Column, so it never has an implicit value.
    return column != null && column.getDefault() != null;
  }

  final void updateOrdinal(int start, int index) {
    // Example: start 4, index 2 gives cursor ordinal 6.
    cursorOrdinal = start + index;
  }
}
