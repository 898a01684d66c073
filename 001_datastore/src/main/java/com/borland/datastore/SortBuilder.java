package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

/**
 * Sorts the rows of a cursor for a statement (ORDER BY, DISTINCT, the inputs of a merge join):
 * init gives the source, its columns and keys, open() reads and sorts the rows into a SortCursor.
 * This is not SortCursorBuilder, which builds the sorted index of a table.
 *
 * Without keyOrdinals the output holds the source's columns as they are and ordinals are the
 * sort keys; with keyOrdinals, ordinals[i] is the source column of output column i and
 * keyOrdinals the source columns of the sort keys. The descriptor says which keys descend.
 */
class SortBuilder
{
  private Cursor source;
  private Column[] columns;
  private int[] projection;
  private int[] keys;
  private boolean[] descending;
  private boolean distinct;

  SortBuilder()
  {
  }

  void init(DataStoreConnection connection, StoreSession dataFile, Cursor src, Column[] columns,
      Column[] keyColumns, SortDescriptor descriptor, int[] ordinals, int[] keyOrdinals, Object filter,
      Object listener, Object scratch, int keyType, int rowType, CursorState blob, boolean largeKeys, int keySize,
      boolean distinct, boolean stable)
  {
    this.source = src;
    this.distinct = distinct;
    // Without keyOrdinals, output column i is source column i and ordinals, when given, are the
    // sort keys.
    if (keyOrdinals == null)
    {
      Column[] all = src.getColumns();
      this.columns = columns != null ? columns : all;
      projection = new int[this.columns.length];
      for (int i = 0; i < projection.length; i++)
      {
        projection[i] = i;
      }
      // No ordinals means no keys: rows keep read order, or, with distinct, are ordered on all
      // output columns.
      keys = ordinals != null ? ordinals : new int[0];
    }
    else
    {
      this.columns = columns;
      projection = ordinals;
      keys = keyOrdinals;
    }
    descending = new boolean[keys.length];
    String[] names = descriptor == null ? null : descriptor.getKeys();
    for (int k = 0; k < keys.length; k++)
    {
      // Keys beyond the descriptor's named keys take its overall direction; with no descriptor
      // every key ascends.
      descending[k] = names != null && k < names.length ? descriptor.isDescending(k)
          : descriptor != null && descriptor.isDescending();
    }
  }

  SortCursor open()
  {
    return SortCursor.sort(source, columns, projection, keys, descending, distinct);
  }
}
