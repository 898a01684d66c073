package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Groups the rows of a cursor sorted on its group columns (its first groupColumns columns): one
 * row per group (scalar mode: one row over all rows). For each row of a group accumulate() is
 * called; at the start of a group resetAccumulators(), at its end calc() computes the output row
 * through calc(int, Variant). sameColumnData tells accumulate() whether the row holds the same
 * group values and first aggregate value as the row before it (a DISTINCT aggregate skips it).
 */
public abstract class SqlGroupCursor extends Cursor
{
  protected Cursor cursor;
  protected boolean sameColumnData;

  private SqlHelp context;
  private int groupColumns;
  private int[] definedOrdinals;
  private int aggregateCount;
  private Column[] groupColumnsOut;
  private boolean skipFirst;
  private boolean scalar;
  private boolean onRow;          // the source is on a row not yet grouped
  private Variant[] groupValues;  // the source row that started the group
  private Variant[] previous;     // the compared columns of the row before
  private Variant[] rowValues;    // the output row

  protected SqlGroupCursor()
  {
  }

  protected void init(SqlHelp context, Cursor source, int groupColumns, int[] definedCursorOrdinals,
      int aggregateCount, Column[] columns, boolean skipFirst, boolean isScalarAggregate)
  {
    this.context = context;
    this.cursor = source;
    this.groupColumns = groupColumns;
    this.definedOrdinals = definedCursorOrdinals;
    this.aggregateCount = aggregateCount;
    this.groupColumnsOut = columns;
    this.skipFirst = skipFirst;
    this.scalar = isScalarAggregate;
    rowValues = new Variant[columns.length];
    for (int i = 0; i < rowValues.length; i++)
    {
      rowValues[i] = new Variant();
    }
    int sourceCount = source.getColumnCount();
    groupValues = new Variant[sourceCount];
    for (int i = 0; i < sourceCount; i++)
    {
      groupValues[i] = new Variant();
      groupValues[i].setUnassignedNull();
    }
    // Only the compared columns are kept, capped at the source's width. For example, 2 group
    // columns with aggregates give 3 slots; scalar mode with aggregates gives 1.
    previous = new Variant[Math.min(comparedCount(), sourceCount)];
    for (int i = 0; i < previous.length; i++)
    {
      previous[i] = new Variant();
    }
  }

  /** The group columns, then the first aggregate's column. */
  private final int comparedCount()
  {
    // In scalar mode the group columns are not compared, as every row is in the one group.
    return (scalar ? 0 : groupColumns) + (aggregateCount > 0 ? 1 : 0);
  }

  protected abstract void calc(int ordinal, Variant v);

  protected abstract void accumulate();

  protected abstract void resetAccumulators();

  public Column[] getColumns()
  {
    return groupColumnsOut;
  }

  public boolean first()
  {
    // onRow records that the source stands on a row no group has read yet.
    onRow = cursor.first();
    if (!onRow)
    {
      return false;
    }
    return nextGroup();
  }

  public boolean next()
  {
    // Each group ends with the source on the first row of the next group, or with onRow false once
    // the source has ended.
    if (!onRow)
    {
      return false;
    }
    return nextGroup();
  }

  /** Reads the group the source is on, leaving the source on the first row after it. */
  private final boolean nextGroup()
  {
    newGen();
    resetAccumulators();
    // The group values are copied, since the source moves on before calc() reads them.
    for (int i = 0; i < groupValues.length; i++)
    {
      groupValues[i].setVariant(cursor.getValue(i));
    }
    // The first row of a group never counts as the same as the row before it.
    sameColumnData = false;
    remember();
    accumulate();
    while (true)
    {
      if (!cursor.next())
      {
        onRow = false;
        break;
      }
      // In scalar mode no row ends the group, so it runs to the end of the source.
      if (!scalar && !sameGroup())
      {
        break;
      }
      // Compared before remember() overwrites previous with this row.
      sameColumnData = sameAsPrevious();
      remember();
      accumulate();
    }
    // The row that ended the group stays current in the source and starts the next group.
    calc();
    return true;
  }

  private final boolean sameGroup()
  {
    for (int i = 0; i < groupColumns; i++)
    {
      if (!equal(groupValues[i], cursor.getValue(i)))
      {
        return false;
      }
    }
    return true;
  }

  private final boolean sameAsPrevious()
  {
    for (int i = 0; i < previous.length; i++)
    {
      if (!equal(previous[i], cursor.getValue(i)))
      {
        return false;
      }
    }
    return true;
  }

  private final void remember()
  {
    for (int i = 0; i < previous.length; i++)
    {
      previous[i].setVariant(cursor.getValue(i));
    }
  }

  static final boolean equal(Variant a, Variant b)
  {
    // Two nulls are equal; a null and a value never are.
    if (a.isNull() || b.isNull())
    {
      return a.isNull() && b.isNull();
    }
    return a.compareTo(b) == 0;
  }

  /** Computes the output row of the current group. */
  protected void calc()
  {
    int groupOut = scalar ? 0 : groupColumns;
    for (int i = 0; i < rowValues.length; i++)
    {
      // definedOrdinals maps an output column to the source column it copies; a missing entry or
      // -1 means not defined.
      int ordinal = definedOrdinals != null && i < definedOrdinals.length ? definedOrdinals[i] : -1;
      if (ordinal >= 0 && ordinal < groupValues.length)
      {
        rowValues[i].setVariant(groupValues[ordinal]);
      }
      else if (i < groupOut && i < groupValues.length)
      {
        rowValues[i].setVariant(groupValues[i]);
      }
      else
      {
        // Every other column is computed for the group.
        rowValues[i].setUnassignedNull();
        calc(i, rowValues[i]);
      }
    }
  }

  public Variant getValue(int ordinal)
  {
    // Handed out in a new Variant, so it outlives the next group's calc().
    Variant v = new Variant();
    v.setVariant(rowValues[ordinal]);
    return v;
  }

  public int getRowCount()
  {
    // Outside scalar mode this is the source's row count, which the number of groups cannot
    // exceed.
    return scalar ? 1 : cursor.getRowCount();
  }

  public void close()
  {
  }
}
