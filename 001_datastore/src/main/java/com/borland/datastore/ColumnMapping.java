package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Maps each column of the current dataset layout to the ordinal of its stored column; negative
 * entries mark columns that cannot be read from storage.
 */
class ColumnMapping {

  TableDataSet columnSet;   // The shadowed ColumnSet that is parent related to the
                            // Row format in the table
  int columnMap[];          // The column mapping. See comment below
  StorageDataSet dataSet;   // The dataset describing the current layout.
  RowVariant buffer;        // A scratch RowVariant used during mapping
  RowVariant rowBuffer[];   // Return array for mapped rowbuffers

  // Columns without a counterpart in the stored column set are mapped to NO_COLUMN,
  // which has the top 2 bits set. Columns whose stored counterpart is incompatible
  // keep the stored ordinal with the top bit set, so any unusable mapping is negative.
  static final int NO_COLUMN = 0xC0000000;
  static final int MAX_ORDINAL = 0x7fffffff;   // Mask for the stored ordinal
  static final int MIN_ORDINAL = 0x80000000;   // Flag for an incompatible column

  // This will returned true if the passed in 'properties' is set to a valid mapping
  // that uses the same mapping as the ColumnMapping.

  boolean isSameLayout(StreamProperties properties) {

    int target[];

    // Two mappings are the same layout only when every entry matches, including the flag bits on
    // unmapped or incompatible columns.
    target = properties.columnMap;

    if (target.length != columnMap.length)
      return false;

    for (int c = 0; c < columnMap.length; c++)
      if (target[c] != columnMap[c])
        return false;

    return true;
  }

  // Map the passed in column set from external format to internal format

  final Variant[] mapValues(Variant[] inValues, Variant[] fieldValues) {

    // Any negative entry, whether absent or incompatible, yields an unassigned null instead of a
    // stored value.
    for (int c = 0; c < fieldValues.length; c += 1)
      if (columnMap[c] < 0)
        fieldValues[c].setUnassignedNull();
      else
        fieldValues[c].setVariant(inValues[columnMap[c]]);

    return fieldValues;
  }

  final int getColumnIndex(int ordinal) {
    return columnMap[ordinal];
  }

  final RowVariant[] mapRows(RowVariant inRows[], RowVariant fieldRows[]) {

    // Every slot starts as the shared scratch buffer, so stored columns with no incoming
    // counterpart read as that buffer.
    for (int c = 0; c < rowBuffer.length; c++)
      rowBuffer[c] = buffer;
    for (int c = 0; c < inRows.length; c++) {
      if (columnMap[c] < 0) {
        // A column with no usable stored counterpart may only carry an unassigned null; any other
        // value raises an unmapped column error.
        if (!inRows[c].isUnassignedNull())
          DataStoreException.unmappedColumn(dataSet.getColumn(c));
      } else {
        // The incoming row is placed at its stored ordinal, so the returned array is ordered by
        // the stored column set.
        rowBuffer[columnMap[c]] = inRows[c];
        fieldRows[columnMap[c]].setVariant(inRows[c]);
      }
    }
    return rowBuffer;
  }

  // Returns true if the mapping differs from the identity mapping

  final boolean isRemapped() {
    // If the number of columns don't match
    if (columnMap.length != columnSet.columnCount())
      return true;
    // Indicate that it has if any of the columns don't match
    for (int c = 0; c < columnMap.length; c++) {
      // Any entry that is not its own index, including a flagged negative entry, counts as
      // remapped.
      if (columnMap[c] != c)
        return true;
    }
    // There is no mapping
    return false;
  }

  // This will update the column mapping to reflect the shift of a column to
  // another ordinal in the columnSet.

  final void moveColumn(int from, int to) {

    int target;

    // Saves the moved entry before the shift overwrites it; moving from 3 to 1 shifts entries 1
    // and 2 up one and stores the saved entry at 1.
    int moved = columnMap[from];

    if (to < from) {
      for (int c = from; c > to; c--)
        columnMap[c] = columnMap[c - 1];
      target = to;
    } else {
      for (int c = from; c < to; c++)
        columnMap[c] = columnMap[c + 1];
      target = to;
    }
    columnMap[target] = moved;
  }

  // Update the mapping when a column on the storeColumns changes.

  final void updateColumn(int inColumn, Column newColumn, IndexSet indices) {

    // if this is not currently mapped then don't update
    if (columnMap[inColumn] != NO_COLUMN) {

      // Get the ordinal and the storeColumns column
      int storeOrdinal = columnMap[inColumn] & MAX_ORDINAL;
      // The top bit is masked off so an incompatible column still reaches its stored column.
      Column storeColumn = columnSet.getColumn(storeOrdinal);

      // Update the name - notify the indices of the update.
      String name = newColumn.getColumnName();
      String oldName = storeColumn.getColumnName();

      if (name != null) {
        // A name differing only in case is renamed only when the two strings are different
        // objects.
        if ((name != oldName) || !name.equalsIgnoreCase(oldName)) {
          indices.renameColumn(oldName, name);
          storeColumn.setColumnName(name);
        }
      }

      // Recomputed after the rename so a changed type, precision or scale flags the entry with the
      // top bit.
      if (!isCompatible(newColumn, storeColumn)) {
        columnMap[inColumn] = (storeOrdinal | MIN_ORDINAL);
      } else {
        columnMap[inColumn] = storeOrdinal;
      }
    }
  }

  static final boolean isCompatible(Column client, Column server) {

    if (client.getDataType() != server.getDataType())
      return false;
    // A negative client precision or scale acts as a wildcard and matches any stored value; the
    // data type must always match.
    if (client.getPrecision() != server.getPrecision() &&
        client.getPrecision() > -1)
      return false;
    if (client.getScale() != server.getScale() && client.getScale() > -1)
      return false;
    return true;
  }

  // This will remove a column from the column mapping.

  final void removeColumn(int columnOrdinal) {
    // The entry at columnOrdinal is dropped and later entries shift down by one, e.g. removing 1
    // from [0,1,2] gives [0,2].
    int tmp[] = new int[columnMap.length - 1];

    System.arraycopy(columnMap, 0, tmp, 0, columnOrdinal);
    System.arraycopy(columnMap, columnOrdinal + 1, tmp, columnOrdinal, columnMap.length - columnOrdinal - 1);
    columnMap = tmp;
  }

  // This will add a column to the column mapping. Either map it as an addition
  // that has no data backing it yet or, when it matches a known column, map
  // it to that column.

  final void addColumn(Column newColumn) {
    int tmp[] = new int[columnMap.length + 1];
    System.arraycopy(columnMap, 0, tmp, 0, columnMap.length);
    // Defaults to NO_COLUMN so a name with no stored match has no data backing it.
    tmp[columnMap.length] = NO_COLUMN;
    // Get the corresponding column from the columnSet
    Column have = columnSet.hasColumn(newColumn.getColumnName());
    // Add to the mapping
    if (have != null) {
      if (!isCompatible(newColumn, have))
        tmp[columnMap.length] = have.getOrdinal() | MIN_ORDINAL;
      else
        tmp[columnMap.length] = have.getOrdinal();
    }
    columnMap = tmp;
  }

  // This will convert a dataset ordinal to the ordinal of the information
  // in the node. If the column is new it will indicate that as well

  int findIndex(int ordinal) {
    // Matches either the exact entry or the stored ordinal with the flag bits masked off, so
    // incompatible columns are found too; returns -1 when nothing matches.
    for (int c = 0; c < columnMap.length; c++)
      if (columnMap[c] == ordinal || (columnMap[c] & MAX_ORDINAL) == ordinal)
        return c;
    return -1;
  }

  // Helper method to create a definition map

  private final static int[] identityMap(int columnCount) {
    int map[] = new int[columnCount];
    for (int c = 0; c < columnCount; c++)
      map[c] = c;
    return map;
  }

  private void initRows() {
    buffer = new RowVariant(0);
    // One slot per stored column, because mapRows indexes this array by stored ordinal.
    rowBuffer = new RowVariant[columnSet.columnCount()];
  }

  // Constructor to use when storing the specified mapping

  ColumnMapping(StorageDataSet set, Column columns[], int mapping[]) {
    columnSet = new TableDataSet();
    columnSet.setColumns(columns);
    columnMap = mapping;
    dataSet = set;
    // Dataset columns past the given mapping are appended through addColumn, matched by name
    // against the stored columns.
    Column extended[] = set.getColumns();
    // Add the new columns
    for (int c = mapping.length; c < extended.length; c++)
      addColumn(set.getColumn(c));
    // Init the rows
    initRows();
  }

  // Constructor to use when mapping the dataset onto the specified columns

  ColumnMapping(StorageDataSet set, Column columns[]) {
    // Fence off the input columns
    columnSet = new TableDataSet();
    dataSet = set;
    if (columns != null) {
      // The columns are cloned so that later renames on the stored set do not change the caller's
      // column objects.
      Column input[] = columns;
      columns = new Column[input.length];
      for (int c = 0; c < columns.length; c++)
        columns[c] = (Column)input[c].clone();
      columnSet.setColumns(columns);
    }
    // Get the current column mapping for the columnSet
    columnMap = new int[set.getColumnCount()];
    // Use the current columns
    for (int c = 0; c < columnMap.length; c++) {
      Column mapped = set.getColumn(c), guide;
      // Columns are matched by name; the stored ordinal, not the position, goes into the map.
      guide = columnSet.hasColumn(mapped.getColumnName());
      // If the mapped column does not exist
      if (guide == null)
        columnMap[c] = NO_COLUMN;
      // If the mapped column does exist and it matches
      else if (isCompatible(mapped, guide))
        columnMap[c] = guide.getOrdinal();
      // If the mapped column does exist and it does not match
      else
        columnMap[c] = guide.getOrdinal() | MIN_ORDINAL;
    }

    // init the rows
    initRows();
  }

  // The base constructor to use when the ColumnSet (and column definitions)
  // are the same or a proper subset

  ColumnMapping(StorageDataSet storeSet) {
    // fence off internal column definitions from external references
    columnSet = new TableDataSet();
    dataSet = storeSet;
    // Cloned columns keep renames in updateColumn from reaching the store's own definitions.
    columnSet.setColumns(storeSet.cloneColumns());
    // Use the identity map. ie map 0 to 0, 1 to 1 ... n to n
    columnMap = identityMap(storeSet.columnCount());
    // init the rows
    initRows();
  }
}
