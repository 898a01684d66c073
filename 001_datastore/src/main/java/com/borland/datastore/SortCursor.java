/*
 * Loads every row of a source cursor into memory, sorts it, and plays it back through the Cursor
 * navigation methods. sort copies each row's projected columns and then its key columns, sorts row
 * indexes with a stable comparator, and drops neighbouring duplicates when distinct is set. For
 * each output row it also keeps the source's internal row id or the row's read position. first,
 * next and findPosition move the single index current, and getValue and getThisInternalRow read at
 * that index.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The rows of a cursor in sorted order (SortBuilder.open). projections[i] is the source column of
 * column i.
 */
class SortCursor extends Cursor
{
  public int[] projections;
  private Variant[][] rows;
  private long[] internalRows;
  /**
   * Starts at -1, before any row, so a read is valid only after positioning; next past the end
   * leaves it at rows.length.
   */
  private int current = -1;

  SortCursor(Column[] columns, int[] projections, Variant[][] rows, long[] internalRows)
  {
    this.columns = columns;
    this.projections = projections;
    this.rows = rows;
    this.internalRows = internalRows;
  }

  /**
   * Reads the rows of src (from its first row): output column i is source column projection[i];
   * they are ordered on the source columns keys (descending where desc[k]), then, if distinct, on
   * all output columns, and rows equal in every output column are kept once. The sort is stable.
   */
  static SortCursor sort(Cursor src, Column[] columns, int[] projection, final int[] keys, final boolean[] desc,
      boolean distinct)
  {
    final int width = projection.length;
    // a row: the output columns, then the key columns
    ArrayList list = new ArrayList();
    ArrayList ids = new ArrayList();
    // With a table source, ids hold its internal row ids; otherwise each row's id is its 0-based
    // read position, so the third row read gets 2.
    boolean table = src.getTableCursor() != null;
    if (src.first())
    {
      do
      {
        // Key values are stored after the output values so comparisons never go back to src; the
        // copies keep them apart from the Variants src returns.
        Variant[] row = new Variant[width + keys.length];
        for (int i = 0; i < width; i++)
        {
          row[i] = copy(src.getValue(projection[i]));
        }
        for (int k = 0; k < keys.length; k++)
        {
          row[width + k] = copy(src.getValue(keys[k]));
        }
        list.add(row);
        ids.add(Long.valueOf(table ? src.getThisInternalRow(0) : list.size() - 1));
      }
      while (src.next());
    }
    final boolean byAll = distinct;
    // The sort runs on indexes, not rows, so order[i] picks both the row in all and its id in ids.
    Integer[] order = new Integer[list.size()];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = Integer.valueOf(i);
    }
    final Variant[][] all = (Variant[][])list.toArray(new Variant[list.size()][]);
    // Arrays.sort on objects is a stable merge sort, so rows that tie on every compared column
    // keep their read order.
    java.util.Arrays.sort(order, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        Variant[] x = all[((Integer)a).intValue()];
        Variant[] y = all[((Integer)b).intValue()];
        for (int k = 0; k < keys.length; k++)
        {
          int c = x[width + k].compareTo(y[width + k]);
          if (c != 0)
          {
            // With desc[k] true, c = 1 becomes -1 and the larger value comes first; a null desc,
            // as from sortOn, keeps every key ascending.
            return desc != null && k < desc.length && desc[k] ? -c : c;
          }
        }
        return byAll ? compareRows(x, y, width) : 0;
      }
    });
    ArrayList sorted = new ArrayList();
    ArrayList sortedIds = new ArrayList();
    Variant[] last = null;
    for (int i = 0; i < order.length; i++)
    {
      Variant[] row = all[order[i].intValue()];
      // A row is compared only with the last row kept, so this relies on the distinct comparator
      // having ordered the output columns after the keys.
      if (distinct && last != null && compareRows(row, last, width) == 0)
      {
        continue;
      }
      last = row;
      // The key columns are dropped here; stored rows hold only the width output values.
      Variant[] out = new Variant[width];
      System.arraycopy(row, 0, out, 0, width);
      sorted.add(out);
      sortedIds.add(ids.get(order[i].intValue()));
    }
    long[] internalRows = new long[sortedIds.size()];
    for (int i = 0; i < internalRows.length; i++)
    {
      internalRows[i] = ((Long)sortedIds.get(i)).longValue();
    }
    return new SortCursor(columns, projection, (Variant[][])sorted.toArray(new Variant[sorted.size()][]),
        internalRows);
  }

  /** All columns of src, sorted ascending on the columns keys (SqlMergeJoinCursor). */
  static SortCursor sortOn(Cursor src, int[] keys)
  {
    Column[] cols = src.getColumns();
    int[] all = new int[cols.length];
    for (int i = 0; i < all.length; i++)
    {
      all[i] = i;
    }
    return sort(src, cols, all, keys, null, false);
  }

  static final int compareRows(Variant[] x, Variant[] y, int width)
  {
    for (int i = 0; i < width; i++)
    {
      int c = x[i].compareTo(y[i]);
      if (c != 0)
      {
        return c;
      }
    }
    return 0;
  }

  private static Variant copy(Variant v)
  {
    Variant c = new Variant();
    c.setVariant(v);
    return c;
  }

  public boolean first()
  {
    newGen();
    current = 0;
    return rows.length > 0;
  }

  public boolean next()
  {
    newGen();
    if (current + 1 >= rows.length)
    {
      current = rows.length;
      return false;
    }
    ++current;
    return true;
  }

  public void findPosition(int position)
  {
    newGen();
    current = position;
  }

  public Variant getValue(int ordinal)
  {
    // A copy is returned so a caller that changes it leaves the stored row untouched.
    return copy(rows[current][ordinal]);
  }

  public long getThisInternalRow(int table)
  {
    // The table argument is ignored; each row has one id.
    return internalRows[current];
  }

  public int getRowCount()
  {
    return rows.length;
  }

  public void close()
  {
    super.close();
  }
}
