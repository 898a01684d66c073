package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;

/**
 * A secondary index of a table, sorted by a SortDescriptor. Its own B-tree (rowIndex) holds one
 * record per table row: the values of the sort columns, then the row's internal row id. table is
 * the cursor over the table's rows.
 */
class SortedIndex extends BTreeIndex
{
  Schema schema;
  RowCursor table;
  private int[] keyOrdinals;
  private boolean descending;

  SortedIndex(Schema schema, IndexSet indexSet, RowIndex rowIndex, RowIndex keyIndex, Object filter,
      SortDescriptor sort, int visibleMask, int invisibleMask)
  {
    super(indexSet, visibleMask, invisibleMask);
    this.schema = schema;
    // table is the same cursor as the base class's treeCursor.
    this.table = treeCursor;
    this.keyIndex = keyIndex;
    this.sort = sort;
    if (rowIndex != null)
    {
      setRowIndex(rowIndex);
    }
    String[] keys = sort == null || sort.getKeys() == null ? new String[0] : sort.getKeys();
    keyOrdinals = new int[keys.length];
    for (int i = 0; i < keys.length; i++)
    {
      keyOrdinals[i] = schema.getDataSet().getColumn(keys[i]).getOrdinal();
    }
    // the records are kept ascending; a sort descending on its first key lists them backwards
    descending = keys.length > 0 && sort.isDescending(0);
  }

  public SortDescriptor getSort()
  {
    return sort;
  }

  /** The field of a key record that holds the internal row id. */
  private final int idField()
  {
    // A key record holds the key values, then the id. With 2 keys and 4 fields the id is field 2
    // and field 3 stays an unassigned null. min keeps the id inside a record with fewer fields.
    return Math.min(keyOrdinals.length, rowIndex.getFieldCount() - 1);
  }

  /**
   * The key record of the table row internalRow. The values come from the row being inserted
   * (IndexSet.pendingRow, by column name), from the values an update writes (updated), or else
   * from the stored row.
   */
  private final RowVariant[] keyValues(long internalRow, RowVariant[] updated)
  {
    // The pending row only stands for the row last inserted, lastRowId.
    ReadRow pending = internalRow == indexSet.lastRowId ? indexSet.pendingRow : null;
    // When pending, row is not read for key fields, so updated may be null then.
    RowVariant[] row = pending != null || updated != null ? updated : indexSet.fetchVariants(internalRow);
    int n = rowIndex.getFieldCount();
    RowVariant[] key = new RowVariant[n];
    for (int i = 0; i < n; i++)
    {
      if (i < keyOrdinals.length && pending != null)
      {
        key[i] = new RowVariant();
        Column[] columns = pending.getColumns();
        String name = sort.getKeys()[i];
        for (int c = 0; c < columns.length; c++)
        {
          // With no break, the last column matching the name wins; if none matches the key field
          // stays an empty RowVariant.
          if (columns[c].getColumnName().equalsIgnoreCase(name))
          {
            pending.getVariant(c, key[i]);
          }
        }
      }
      else if (i < keyOrdinals.length)
      {
        key[i] = row[keyOrdinals[i]];
      }
      else
      {
        key[i] = new RowVariant(Variant.LONG);
        if (i == idField())
        {
          key[i].setLong(internalRow);
        }
        else
        {
          key[i].setUnassignedNull();
        }
      }
      if (i < keyOrdinals.length && sort.isCaseInsensitive() && key[i].getType() == Variant.STRING)
      {
        // a case-insensitive index orders the strings by their upper case form
        String s = key[i].getString();
        key[i] = new RowVariant(Variant.STRING);
        key[i].setString(s.toUpperCase());
      }
    }
    return key;
  }

  private final long idAt(int position)
  {
    // Descending maps position p to lastRow - p: with 5 records, position 0 reads record 4.
    rowIndex.seekRow(descending ? lastRow() - position : position);
    return treeCursor.readLong(idField());
  }

  /** The position of the key record of internalRow, or -1. */
  private final int positionOf(long internalRow)
  {
    int count = rowIndex.getRecordCount();
    // A linear scan, one seek per record, so each lookup costs the size of the index.
    for (int pos = 0; pos < count; pos++)
    {
      if (idAt(pos) == internalRow)
      {
        return pos;
      }
    }
    return -1;
  }

  public int lastRow()
  {
    return rowIndex.getRecordCount() - 1;
  }

  public long internalRow(int position)
  {
    return internalRow = idAt(position);
  }

  public int findClosest(long internalRow, int start)
  {
    int pos = positionOf(internalRow);
    if (pos >= 0)
    {
      this.internalRow = internalRow;
    }
    return pos;
  }

  public boolean addStore(long internalRow)
  {
    return addKey(keyValues(internalRow, null));
  }

  private final boolean addKey(RowVariant[] key)
  {
    RowCursor c = rowIndex.getAuxCursor();
    // a unique index refuses a record whose sort columns equal those of one it has
    if (sort.isUnique() && keyOrdinals.length > 0)
    {
      c.setValues(key, 0, keyOrdinals.length);
      // Both bits of 768 set in the result are taken as a record with these key values being
      // present.
      if ((rowIndex.readValue(c) & 768) == 768)
      {
        // The refused search moved the page cursor; it is reset before returning.
        rowIndex.resetCursor();
        return false;
      }
    }
    c.setValues(key, 0, rowIndex.getFieldCount());
    return rowIndex.beginEdit(c, false);
  }

  /**
   * An update giving the row the sort columns of another row is refused before anything is written
   * (IndexSet.writeStoreRow, when checkUnique).
   */
  public void uniqueCheck(long internalRow, RowVariant[] values, boolean needState)
  {
    if (!sort.isUnique() || keyOrdinals.length == 0)
    {
      return;
    }
    RowVariant[] key = keyValues(internalRow, values);
    RowCursor c = rowIndex.getAuxCursor();
    c.setValues(key, 0, keyOrdinals.length);
    boolean taken = (rowIndex.readValue(c) & 768) == 768;
    c.setValues(key, 0, rowIndex.getFieldCount());
    // A match on the full record, id included, is the row's own record, so an update keeping its
    // key is not refused.
    taken = taken && (rowIndex.readValue(c) & 513) != 513;
    // the searches moved the index's page cursor: positions are sought again
    rowIndex.resetCursor();
    if (taken)
    {
      com.borland.dx.dataset.ValidationException.duplicateKey(schema.getDataSet(), sort);
    }
  }

  public void deleteStore(long internalRow)
  {
    // an insert that failed on a later index is undone with row 0 while its row is pending
    if (internalRow == 0 && indexSet.pendingRow != null)
    {
      internalRow = indexSet.lastRowId;
    }
    int pos = positionOf(internalRow);
    if (pos >= 0)
    {
      // idAt is called for its seek, which leaves rowIndex on the record to delete.
      idAt(pos);
      RowCursor c = rowIndex.getAuxCursor();
      c.copyFrom(c, true);
      rowIndex.advance();
    }
  }

  /** The row was rewritten with the values IndexSet.recordState holds. */
  public void updateStore(long internalRow)
  {
    // The old key record is removed by id before the new one is added; addKey's result is not
    // checked.
    deleteStore(internalRow);
    RecordState state = indexSet.recordState;
    // Without values in recordState, the key is taken from the stored row.
    addKey(keyValues(internalRow, state != null && state.values != null ? state.values : null));
  }

  public void loadStore(long internalRow)
  {
    addStore(internalRow);
  }

  public void delete(long internalRow)
  {
    deleteStore(internalRow);
  }

  public void dropIndex()
  {
    rowIndex.closeCursor();
  }
}
