package com.borland.datastore;

/**
 * Moves N cursors in step: row k of this cursor is row k of each of them, side by side (the
 * columns of cursors[0], then those of cursors[1] ...). It ends with the shortest of them.
 */
class SqlParallelCursor extends SqlCrossProductCursor
{
  SqlParallelCursor(Cursor[] cursors)
  {
    super(cursors);
  }

  public boolean next()
  {
    newGen();
    // Stops at the first cursor that runs out; the cursors before it have already moved. first()
    // is inherited and puts every cursor on its first row.
    for (int i = 0; i < cursors.length; i++)
    {
      if (!cursors[i].next())
      {
        return false;
      }
    }
    return cursors.length > 0;
  }

  public int getRowCount()
  {
    int count = Integer.MAX_VALUE;
    for (int i = 0; i < cursors.length; i++)
    {
      count = Math.min(count, cursors[i].getRowCount());
    }
    // With no cursors the count is 0, not Integer.MAX_VALUE.
    return cursors.length == 0 ? 0 : count;
  }
}
