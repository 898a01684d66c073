/*
 * Turns the rows of an underlying cursor into group-by values followed by AVG, SUM, MIN, MAX and
 * COUNT results, with one output column per aggregate. accumulate() folds the current underlying
 * row into the results and counts arrays, resetAccumulators() clears them, and calc() reads them
 * back for an output column. When the underlying cursor has no rows, first() still reports one row
 * built from cleared accumulators.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Cursor that processes rows from an underlying cursor,
 * finding aggregation values for columns such as SUM,
 * COUNT, etc.
 */
class AggregateCursor extends SqlGroupCursor {

  private int[] counts; // Non-null values seen per aggregate

  /**
   * Position of the first aggregate among the output columns: realColumns for grouped queries, 0
   * for scalar aggregates.
   */
  private int columnOffset;
  private int aggCount;

  private AST[] aggregates;

  private Column[] outputColumns;
  private Variant[] results; // One per aggregate

  private boolean emitted;
  private boolean skipFirst;

  /**
   * Calculate a result for the column at position 'ordinal'.
   */
  protected void calc(int ordinal, Variant v) {

    // Group-by columns give a negative index and are left alone; with 2 group columns, ordinal 3
    // maps to aggregate 1.
    int aggOrdinal = ordinal - columnOffset;

    // Return a value for aggregates
    // only -- not for group by values
    if (aggOrdinal >= 0) {
      switch (aggregates[aggOrdinal].tag) {
        case 56: { // AVG
          if (counts[aggOrdinal] == 0) {
            v.setAssignedNull();
          } else {
            // AVG divides the running sum by the number of non-null values seen, as a double.
            v.setDouble(results[aggOrdinal].getAsDouble() / counts[aggOrdinal]);
          }
        }
        break;
        case 57: // SUM
        case 58: // MIN
        case 59: { // MAX
          v.setVariant(results[aggOrdinal]);
        }
        break;
        case 60: { // COUNT
          v.setInt(counts[aggOrdinal]);
        }
        break;
      }
    }
  }

  protected void accumulate() {
    Variant accum, row;
    AST a;
    int ordinal;
    // Aggregate 0 is skipped when skipFirst is set and the inherited sameColumnData flag is true.
    int start = (
        ( (skipFirst && sameColumnData) ? 1 : 0));
    for (int i = start; i < aggCount; i++) {

      a = aggregates[i];
      ordinal = i + columnOffset;
      accum = results[i];
      row = cursor.getValue(ordinal);

      switch (a.tag) {
        case 56:
        case 57: {
          if (!row.isNull()) {
            counts[i]++;

            // The first non-null value seeds the sum, so add() never runs against a null
            // accumulator.
            if (accum.isNull()) {
              accum.setVariant(row);
              break;
            }

            accum.add(row, accum);
          }
        }
        break;
        case 58:
        case 59: {
          // Until a value is held, the row is copied even if it is null; after that, nulls are
          // ignored. MIN over null, 3, 1 goes null, then 3, then 1.
          if (accum.isNull()) {
            accum.setVariant(row);
            break;
          } else {
            if (row.isNull()) {
              break;
            }
            int dc = accum.compareTo(row);
            // Keep the smaller value for MIN, the larger for MAX
            if ( (dc > 0 && a.tag == 58) ||
                (dc < 0 && a.tag == 59)) {
              accum.setVariant(row);
            }
          }
        }
        break;
        case 60: {
          if (!row.isNull()) {
            counts[i]++;
          }
        }
      }
    }

    // Aggregates past aggCount count every row
    for (int i = aggCount; i < aggregates.length; i++) {
      counts[i]++;
    }

  }

  protected void resetAccumulators() {

    for (int pos = 0; pos < aggregates.length; pos++) {
      results[pos].setAssignedNull();
      counts[pos] = 0;
    }
  }

  public Column[] getColumns() {
    return outputColumns;
  }

  public boolean next() {

    // Set only by first() on an empty underlying cursor: the single empty-aggregate row has been
    // shown, so this call ends the scan and clears the flag.
    if (emitted) {

      emitted = false;
      return false;

    } else {
      return super.next();
    }

  }

  public boolean first() {

    boolean result = super.first();

    if (!result) {

      emitted = true;

      // No rows: present a single row of empty aggregates
      resetAccumulators();
      calc();

    } else {
      emitted = false;
    }

    // Always true, so callers see a row even when nothing matched.
    return true;
  }

  AggregateCursor(Cursor cursor, QueryContext qContext,
                  int realCount, int realColumns,
                  AST[] aggregates, boolean isAggregate,
                  boolean isScalarAggregate) {

    // Scalar aggregates output only the aggregate columns; 2 group columns and 3 aggregates give 5
    // columns, with AGG0 to AGG2 at positions 2 to 4.
    int len = (isScalarAggregate ? 0 : realColumns) + aggregates.length;
    this.aggregates = aggregates;

    columnOffset = 0;

    results = new Variant[aggregates.length];
    counts = new int[aggregates.length];

    Column[] columns2 = outputColumns = new Column[len];

    this.aggCount = realCount;

    int[] definedCursorOrdinals = new int[len];

    if (!isScalarAggregate) {

      this.columnOffset = realColumns;

      Column[] columns = cursor.getColumns();

      for (int a = 0; a != realColumns; a++) {
        definedCursorOrdinals[a] = -1;
        columns2[a] = columns[a];
      }
    }

    for (int a = 0; a != aggregates.length; a++) {

      int cursorIndex = a + columnOffset;
      definedCursorOrdinals[cursorIndex] = -1;

      columns2[cursorIndex] = new Column("AGG" + a, null, aggregates[a].typeCode);
      columns2[cursorIndex].setScale(aggregates[a].precision);

      results[a] = new Variant();
    }

    // This reads aggregates[0], so at least one aggregate must be given.
    skipFirst = !isAggregate && aggregates[0].intValue != 0;

    super.init(qContext.connection,
               cursor,
               realColumns,
               definedCursorOrdinals,
               aggregates.length, columns2, skipFirst,
               isScalarAggregate);

    qContext.connection.setBlobUser(this);
  }

  public void dump() {
  }
}
