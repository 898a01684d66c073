package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A sort-merge equi-join of two cursors: the rows of left and right whose key columns are equal
 * (left column leftKeys[i] with right column rightKeys[i]; a null key matches nothing). A side
 * whose sort flag is set is sorted on its keys first; otherwise it must come sorted on them. A run
 * of right rows with one key is read again for each left row with that key. A row holds the left
 * columns, then the right ones.
 */
class SqlMergeJoinCursor extends SqlCrossProductCursor
{
  private Cursor left;
  private Cursor right;
  private final int dups;
  private final int[] leftKeys;
  private final int[] rightKeys;
  private final Variant[] runKey;
  private int rightPos;      // position of right's current row
  private int runStart;      // position of the first right row of the current run

  SqlMergeJoinCursor(Cursor left, Cursor right, int dups, boolean leftSort, boolean rightSort, int[] leftKeys,
      int[] rightKeys)
  {
    this.dups = dups;
    this.leftKeys = leftKeys;
    this.rightKeys = rightKeys;
    // Both sides must rise in key order, because seekMatch always moves the side with the smaller
    // key.
    this.left = leftSort ? SortCursor.sortOn(left, leftKeys) : left;
    this.right = rightSort ? SortCursor.sortOn(right, rightKeys) : right;
    init(new Cursor[] {this.left, this.right});
    // Holds the left key of the current run, which next() uses to decide whether the run is read
    // again.
    runKey = new Variant[leftKeys.length];
  }

  /** left key vs right key; a null left key counts as smallest, a null right key too. */
  private final int compareKeys()
  {
    for (int i = 0; i < leftKeys.length; i++)
    {
      int c = left.getValue(leftKeys[i]).compareTo(right.getValue(rightKeys[i]));
      if (c != 0)
      {
        return c;
      }
    }
    return 0;
  }

  private final boolean hasNull(Cursor c, int[] keys)
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (c.getValue(keys[i]).isNull())
      {
        return true;
      }
    }
    return false;
  }

  /** Moves both sides until their keys match; starts a run there. */
  private final boolean seekMatch()
  {
    while (true)
    {
      // A null key matches nothing, so that row is skipped on either side.
      if (hasNull(left, leftKeys))
      {
        if (!left.next())
        {
          return false;
        }
        continue;
      }
      if (hasNull(right, rightKeys))
      {
        if (!right.next())
        {
          return false;
        }
        // rightPos follows every move of right, so a run's start can be found again with
        // findPosition.
        rightPos++;
        continue;
      }
      int c = compareKeys();
      if (c == 0)
      {
        // The run starts at the first right row with this key, because the right side moved no
        // further than the first row not below the left key.
        runStart = rightPos;
        for (int i = 0; i < leftKeys.length; i++)
        {
          runKey[i] = left.getValue(leftKeys[i]);
        }
        return true;
      }
      // The side with the smaller key moves; when either side ends, there is no further match.
      if (c < 0)
      {
        if (!left.next())
        {
          return false;
        }
      }
      else
      {
        if (!right.next())
        {
          return false;
        }
        rightPos++;
      }
    }
  }

  public boolean first()
  {
    newGen();
    // Positions count from 0 at right's first row.
    rightPos = 0;
    if (!left.first() || !right.first())
    {
      return false;
    }
    return seekMatch();
  }

  public boolean next()
  {
    newGen();
    // The next right row with the same key pairs with the current left row.
    boolean rightOn = right.next();
    if (rightOn)
    {
      rightPos++;
      if (compareKeys() == 0)
      {
        return true;
      }
    }
    // The run is over for this left row, so the left side moves on.
    if (!left.next())
    {
      return false;
    }
    // the next left row with the same key reads the run again
    boolean same = true;
    for (int i = 0; i < leftKeys.length && same; i++)
    {
      Variant v = left.getValue(leftKeys[i]);
      same = !v.isNull() && v.compareTo(runKey[i]) == 0;
    }
    if (same)
    {
      // The next left row has the run's key, so right is rewound to the run's first row.
      right.findPosition(runStart);
      rightPos = runStart;
      return true;
    }
    // With right ended, no later left row can match unless it repeats the run's key.
    if (!rightOn)
    {
      return false;
    }
    // Right already stands on the first row past the run, so the search goes on from there.
    return seekMatch();
  }

  public int getRowCount()
  {
    // The larger side's count is used, not the count of joined rows.
    return Math.max(left.getRowCount(), right.getRowCount());
  }
}
