package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * The cross product of N cursors, in nested loops (the last cursor moves fastest). A row holds the
 * columns of cursors[0], then those of cursors[1], and so on. The join cursors of the SQL engine
 * extend it; the outer joins put their own row values (SqlHelp.setJoinValues), which getValue then
 * returns.
 */
public class SqlCrossProductCursor extends Cursor
{
  public Cursor[] cursors;
  private int[] columnBase;   // ordinal of the first column of each cursor

  public SqlCrossProductCursor()
  {
  }

  public SqlCrossProductCursor(Cursor[] cursors)
  {
    init(cursors);
  }

  public void init(Cursor[] cursors)
  {
    this.cursors = cursors;
    // One extra slot holds the total, so columnBase[k + 1] - columnBase[k] is the width of cursor
    // k.
    columnBase = new int[cursors.length + 1];
    int n = 0;
    for (int i = 0; i < cursors.length; i++)
    {
      columnBase[i] = n;
      Column[] cols = cursors[i].getColumns();
      n += cols == null ? 0 : cols.length;
    }
    columnBase[cursors.length] = n;
    columns = new Column[n];
    for (int i = 0; i < cursors.length; i++)
    {
      Column[] cols = cursors[i].getColumns();
      if (cols != null)
      {
        System.arraycopy(cols, 0, columns, columnBase[i], cols.length);
      }
    }
  }

  /** The cursor holding column ordinal of a row. */
  final int cursorOf(int ordinal)
  {
    // Scans down from the last cursor. For example, widths 3, 2, 4 give columnBase {0, 3, 5, 9},
    // and ordinal 4 is column 1 of cursor 1. Cursors with no columns share a base; the scan picks
    // the last of them.
    int k = cursors.length - 1;
    while (k > 0 && columnBase[k] > ordinal)
    {
      k--;
    }
    return k;
  }

  public boolean first()
  {
    newGen();
    for (int i = 0; i < cursors.length; i++)
    {
      if (!cursors[i].first())
      {
        return false;
      }
    }
    // With no cursors there is no row.
    return cursors.length > 0;
  }

  public boolean next()
  {
    newGen();
    // Works like an odometer: the last cursor moves, and when it runs out the one before it moves
    // and every later one starts over. An empty restarted cursor ends the product.
    for (int i = cursors.length - 1; i >= 0; i--)
    {
      if (cursors[i].next())
      {
        // the cursors after it start over
        for (int j = i + 1; j < cursors.length; j++)
        {
          if (!cursors[j].first())
          {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  public Variant getValue(int ordinal)
  {
    // A value an outer join put for this row wins over the cursors' own.
    Variant held = heldValue(ordinal);
    if (held != null)
    {
      return held;
    }
    int k = cursorOf(ordinal);
    return cursors[k].getValue(ordinal - columnBase[k]);
  }

  public void provideFieldBytes(int column, int length)
  {
    int k = cursorOf(column);
    cursors[k].provideFieldBytes(column - columnBase[k], length);
  }

  public long getThisInternalRow(int table)
  {
    // table picks a cursor by index; each cursor is asked for its own table 0.
    return cursors[table].getThisInternalRow(0);
  }

  public int getRowCount()
  {
    int count = 1;
    for (int i = 0; i < cursors.length; i++)
    {
      // An empty cursor makes the product 0.
      count *= cursors[i].getRowCount();
    }
    return count;
  }

  /** The input cursors stay open: their owners (the statement's tables) close them. */
  public void close()
  {
  }
}
