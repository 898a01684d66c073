package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * An index nested-loop join: for each row of master the range of slave (an index cursor) whose
 * keys equal the master's columns slaveIndexes is read. A row holds the master's columns, then
 * the slave's.
 */
class SqlIndexJoinCursor extends SqlCrossProductCursor
{
  private final Cursor master;
  private final SqlIndexCursor slave;
  private final int[] slaveIndexes;
  private final Variant[] keyValues;

  SqlIndexJoinCursor(Cursor master, SqlIndexCursor slave, int[] slaveIndexes)
  {
    super(new Cursor[] {master, slave});
    this.master = master;
    this.slave = slave;
    this.slaveIndexes = slaveIndexes;
    // the lower bound from place 0, the upper one from place n: both the master's values
    keyValues = new Variant[2 * slaveIndexes.length];
  }

  /** Ranges the slave on the keys of the master's row; false when none match. */
  private final boolean rangeSlave()
  {
    int n = slaveIndexes.length;
    for (int i = 0; i < n; i++)
    {
      Variant v = master.getValue(slaveIndexes[i]);
      if (v.isNull())
      {
        // This also means a master row with any null key yields no joined rows.
        return false;   // a null key matches no row
      }
      keyValues[i] = v;
      keyValues[n + i] = v;
    }
    // Both bounds come from the same n values, so the range is exactly the slave rows whose keys
    // equal the master's.
    slave.resetRange(keyValues, n, n);
    return slave.first();
  }

  public boolean first()
  {
    newGen();
    if (!master.first())
    {
      return false;
    }
    // The master's first row may match nothing; then the later master rows are tried in turn.
    return rangeSlave() || nextMaster();
  }

  private final boolean nextMaster()
  {
    while (master.next())
    {
      if (rangeSlave())
      {
        return true;
      }
    }
    return false;
  }

  public boolean next()
  {
    newGen();
    // The rest of the slave's range comes first, then the next master row that has a match.
    if (slave.next())
    {
      return true;
    }
    return nextMaster();
  }

  public int getRowCount()
  {
    // Gives the master's row count, not the count of joined rows.
    return master.getRowCount();
  }
}
