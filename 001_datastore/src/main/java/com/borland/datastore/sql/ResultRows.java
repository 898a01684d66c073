package com.borland.datastore.sql;

import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.util.List;

/**
 * The rows of an executed SELECT, held in memory: the first columnCount values of each row
 * (the hidden ORDER BY items past them are not shown).
 */
class ResultRows extends SqlCalcCursor {

  private Column[] resultColumns;
  private List<Variant[]> rows;
  private int columnCount;
  private int current = -1;

  ResultRows(Column[] columns, List<Variant[]> rows, int columnCount) {
    this.resultColumns = columns;
    this.rows = rows;
    this.columnCount = columnCount;
  }

  public String name() {
    return "ResultRows";
  }

  public boolean first() {
    if (rows == null)
      return false;
    current = 0;
    return current < rows.size();
  }

  public boolean next() {
    if (rows == null)
      return false;
    if (current < rows.size())
      current++;
    return current < rows.size();
  }

  public Variant getValue(int ordinal) {
    // a copy, so a reader converting the value in place does not change the row
    Variant v = new Variant();
    if (rows == null || current < 0 || current >= rows.size() || ordinal < 0 || ordinal >= columnCount)
      v.setAssignedNull();
    else
      v.setVariant(rows.get(current)[ordinal]);
    return v;
  }

  public Column[] getColumns() {
    return resultColumns;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public int getRowCount() {
    return rows == null ? 0 : rows.size();
  }

  public long getThisInternalRow(int table) {
    return current;
  }

  public void calc(int i, Variant v) {
    v.setVariant(getValue(i));
  }

  public void close() {
    rows = null;
    current = -1;
  }
}
