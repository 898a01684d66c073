package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * A cursor over the rows of a source cursor whose columns are either passed through from the
 * source (an ordinal >= 0) or computed (ordinal -1) by calc(int, Variant) for each row. The
 * computed values of the current row are made by calc().
 */
public abstract class SqlCalcCursor extends Cursor
{
  /**
   * Null means every column of this cursor is computed.
   */
  protected Cursor source;
  private int[] sourceOrdinals;
  private Variant[] calcValues;
  private int tempColumnCount;
  private Column[] calcColumns;
  private boolean neverPersist;
  DataStoreConnection connection;

  public SqlCalcCursor()
  {
  }

  /**
   * source may be null (every column computed); sourceOrdinals[i] is the source column of column
   * i, or -1 for a computed one; tempColumnCount counts the computed columns.
   */
  public void init(DataStoreConnection con, Cursor source, int[] sourceOrdinals, int tempColumnCount,
      Column[] columns, boolean neverPersist)
  {
    this.connection = con;
    this.source = source;
    this.sourceOrdinals = sourceOrdinals;
    this.tempColumnCount = tempColumnCount;
    this.calcColumns = columns;
    this.neverPersist = neverPersist;
    // Without sourceOrdinals the column count sets the number of value slots; with no columns
    // either there are none.
    int n = sourceOrdinals != null ? sourceOrdinals.length : columns == null ? 0 : columns.length;
    calcValues = new Variant[n];
    for (int i = 0; i < n; i++)
    {
      calcValues[i] = new Variant();
    }
  }

  /** Computes the value of column i of the current row into v. */
  public abstract void calc(int i, Variant v);

  /** Computes the computed columns of the current row. */
  public void calc()
  {
    for (int i = 0; i < calcValues.length; i++)
    {
      if (isCalculated(i))
      {
        // Cleared first, so a calc(int, Variant) that assigns nothing leaves an unassigned null
        // rather than the previous row's value.
        calcValues[i].setUnassignedNull();
        calc(i, calcValues[i]);
      }
    }
  }

  private final boolean isCalculated(int i)
  {
    // A null source makes every column computed, even one with an ordinal, as there is nothing to
    // read it from.
    return sourceOrdinals == null || sourceOrdinals[i] < 0 || source == null;
  }

  public Variant getValue(int ordinal)
  {
    if (!isCalculated(ordinal))
    {
      return source.getValue(sourceOrdinals[ordinal]);
    }
    // Handed out in a new Variant, so the caller does not hold the slot calc() refills on the next
    // row.
    Variant v = new Variant();
    v.setVariant(calcValues[ordinal]);
    return v;
  }

  public void provideFieldBytes(int column, int length)
  {
    // A computed column has no field bytes, so the call is ignored for it.
    if (!isCalculated(column))
    {
      source.provideFieldBytes(sourceOrdinals[column], length);
    }
  }

  public boolean first()
  {
    if (source == null || !source.first())
    {
      return false;
    }
    // With no computed columns, moving costs nothing beyond moving the source.
    if (tempColumnCount > 0)
    {
      calc();
    }
    return true;
  }

  public boolean next()
  {
    if (source == null || !source.next())
    {
      return false;
    }
    if (tempColumnCount > 0)
    {
      calc();
    }
    return true;
  }

  public Column[] getColumns()
  {
    return calcColumns;
  }

  public int getColumnCount()
  {
    Column[] cols = getColumns();
    return cols == null ? 0 : cols.length;
  }

  public int getRowCount()
  {
    return source == null ? -1 : source.getRowCount();
  }

  public long getThisInternalRow(int table)
  {
    return source == null ? -1L : source.getThisInternalRow(table);
  }

  RowCursor getTableCursor()
  {
    return source == null ? null : source.getTableCursor();
  }

  /** The source stays open: the tables of a statement are closed by their owner (sql.TableObj). */
  public void close()
  {
    super.close();
  }
}
