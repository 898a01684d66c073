package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * The rows of N cursors one after the other (UNION ALL, or the ranges of an OR over an index);
 * the columns are those of the first cursor.
 */
class SqlUnionCursor extends Cursor
{
  private final Cursor[] cursors;
  private int current;

  SqlUnionCursor(Cursor[] cursors)
  {
    this.cursors = cursors;
    // Needs at least one cursor, and every cursor must give the same ordinals as the first.
    columns = cursors[0].getColumns();
  }

  public boolean first()
  {
    newGen();
    // Empty cursors are skipped. When all are empty, current ends past the last cursor, and next()
    // then returns false.
    for (current = 0; current < cursors.length; current++)
    {
      if (cursors[current].first())
      {
        return true;
      }
    }
    return false;
  }

  public boolean next()
  {
    newGen();
    if (current >= cursors.length)
    {
      return false;
    }
    if (cursors[current].next())
    {
      return true;
    }
    // When the current cursor runs out, the first row of the next cursor with rows follows.
    while (++current < cursors.length)
    {
      if (cursors[current].first())
      {
        return true;
      }
    }
    return false;
  }

  public Variant getValue(int ordinal)
  {
    // current must be on a row: after the last row it is past the end of cursors.
    return cursors[current].getValue(ordinal);
  }

  public void provideFieldBytes(int column, int length)
  {
    cursors[current].provideFieldBytes(column, length);
  }

  public long getThisInternalRow(int table)
  {
    return cursors[current].getThisInternalRow(table);
  }

  public int getRowCount()
  {
    int count = 0;
    for (int i = 0; i < cursors.length; i++)
    {
      count += cursors[i].getRowCount();
    }
    return count;
  }

  /** The input cursors stay open: their owners (the statement's tables) close them. */
  public void close()
  {
  }
}
