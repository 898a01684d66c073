package com.borland.datastore;

/**
 * A join chain over N cursors in nested loops: c[0] is the master, each later cursor a detail of
 * the row made so far. matchCount[i] join columns link c[i] to the cursors before it; crossJoins
 * holds, for i = 1, 2 ... in turn, matchCount[i] pairs (ordinal in the row of c[0..i-1], ordinal
 * in c[i]). A detail with no join column is a cross join. A row holds the columns of c[0], then
 * c[1] ... and exists only when every pair is equal (a null equals nothing).
 */
class SqlMasterCursor extends SqlCrossProductCursor
{
  private final int[][] pairs;   // pairs[i] = {rowOrdinal, detailOrdinal, ...} of cursor i

  SqlMasterCursor(Cursor[] c, int[] crossJoins, int[] matchCount)
  {
    super(c);
    pairs = new int[c.length][];
    int p = 0;
    for (int i = 0; i < c.length; i++)
    {
      // Cursor 0 and any cursor past matchCount get no pairs, which makes them cross joins.
      // crossJoins is read in order; for example, matchCount {0, 1, 2} gives cursor 1
      // crossJoins[0..1] and cursor 2 crossJoins[2..5].
      int n = i == 0 || matchCount == null || i >= matchCount.length ? 0 : matchCount[i];
      pairs[i] = new int[2 * n];
      for (int k = 0; k < 2 * n; k++)
      {
        pairs[i][k] = crossJoins[p++];
      }
    }
  }

  private final boolean matches(int i)
  {
    int[] pr = pairs[i];
    for (int k = 0; k < pr.length; k += 2)
    {
      // getValue(pr[k]) reads the combined row, so the cursors before i must already be on their
      // rows. A null on the row side fails the pair.
      if (!SqlGroupCursor.equal(getValue(pr[k]), cursors[i].getValue(pr[k + 1]))
          || getValue(pr[k]).isNull())
      {
        return false;
      }
    }
    return true;
  }

  /** The next row of cursor i that matches the row before it. */
  private final boolean step(int i, boolean start)
  {
    boolean on = start ? cursors[i].first() : cursors[i].next();
    while (on && !matches(i))
    {
      on = cursors[i].next();
    }
    return on;
  }

  /** Puts cursors i.. on their first combination matching the row of cursors before i. */
  private final boolean open(int i)
  {
    if (i == cursors.length)
    {
      return true;
    }
    if (!step(i, true))
    {
      return false;
    }
    // Depth first: each matching row of cursor i is tried with the cursors after it. The result is
    // false only when no row of i completes a combination.
    do
    {
      if (open(i + 1))
      {
        return true;
      }
    }
    while (step(i, false));
    return false;
  }

  public boolean first()
  {
    newGen();
    return cursors.length > 0 && open(0);
  }

  public boolean next()
  {
    newGen();
    // Moves the last cursor that can still move, then reopens every cursor after it; cursors that
    // run out hand over to the one before them.
    for (int i = cursors.length - 1; i >= 0; i--)
    {
      while (step(i, false))
      {
        if (open(i + 1))
        {
          return true;
        }
      }
    }
    return false;
  }
}
