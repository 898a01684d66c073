/*
 * Filters a table cursor by scanning it in its own order and stopping only on rows where every
 * listed field equals its wanted value; first() and next() share that scan, and values, columns,
 * row ids and counts come straight from the master cursor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * The rows of a table cursor whose fields fieldNumbers hold values (values[i] for field
 * fieldNumbers[i]), in the table's order.
 */
class SqlLocateCursor extends Cursor
{
  private final DataStoreConnection connection;
  private final RowCursor master;
  private final int[] fieldNumbers;
  private final RowVariant[] values;

  SqlLocateCursor(DataStoreConnection connection, RowCursor master, int[] fieldNumbers, RowVariant[] values)
  {
    this.connection = connection;
    this.master = master;
    this.fieldNumbers = fieldNumbers;
    this.values = values;
  }

  private final boolean matches()
  {
    for (int i = 0; i < fieldNumbers.length; i++)
    {
      Variant v = master.getValue(fieldNumbers[i]);
      // SqlGroupCursor.equal counts two nulls as equal, so a null in values matches a null field,
      // while a null on one side only fails.
      if (!SqlGroupCursor.equal(v, values[i]))
      {
        return false;
      }
    }
    return true;
  }

  public boolean first()
  {
    newGen();
    if (!master.first())
    {
      return false;
    }
    // When the first row fails, next() continues the scan from it.
    return matches() || next();
  }

  public boolean next()
  {
    newGen();
    while (master.next())
    {
      if (matches())
      {
        return true;
      }
    }
    return false;
  }

  public Variant getValue(int ordinal)
  {
    return master.getValue(ordinal);
  }

  public com.borland.dx.dataset.Column[] getColumns()
  {
    return master.getColumns();
  }

  public void provideFieldBytes(int column, int length)
  {
    master.provideFieldBytes(column, length);
  }

  public long getThisInternalRow(int table)
  {
    return master.getThisInternalRow(table);
  }

  RowCursor getTableCursor()
  {
    return master;
  }

  public int getRowCount()
  {
    // The master's full count, not the number of matching rows.
    return master.getRowCount();
  }
}
