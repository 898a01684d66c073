package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

import java.util.List;

/**
 * Joins two cursors. With join keys it does a sort-merge; without them it uses the cross product.
 */
public class SqlInnerJoinCursor extends SqlCrossProductCursor {
  TableObj[] tables;
  int[] leftJoinOrdinals = null, rightJoinOrdinals = null;
  int[] unjoinedLeftOrdinals = null, unjoinedRightOrdinals = null;
  int leftColumnCount = 0, rightColumnCount = 0;
  RowVariant[] keyRowVariants = null;
  RowVariant[] rowVariants = null;
  QueryContext context;
  /** The join's ON (SqlJoinData.filterAst), which a pair of rows must pass, and the tables of a row. */
  AST on;
  List<TableObj> onTables;

  boolean matches() {
    return on == null || context.joinMatches(this, onTables, on);
  }

  ColumnObj[] filterColumns;

  /**
   * Shifts the ordinal of a right table column past the left table's columns.
   *
   * @param ast ast node with column objects
   * @return true if the column belongs to the right table and was shifted
   */
  boolean shiftColumnOrdinal(AST ast) {
    // Only the right table's columns are shifted; left ordinals already start at 0.
    ColumnObj co = (ColumnObj)ast.value2;
    if (co.tableno == tables[1].tableno) {
      co.cursorOrdinal += leftColumnCount;
      return true;
    }
    return false;
  }

  /**
   * Moves the right table's ordinals past the left columns. For example, with 3 left columns,
   * right column 0 becomes 3. This is not idempotent, so it must be called only once.
   */
  public void adjustColumnOrdinals() {
    ColumnObj[] sym = tables[1].columns;
    for (int i = 0; i < rightColumnCount; i++) {
      sym[i].cursorOrdinal += leftColumnCount;
    }
  }

  /**
   * Once the left and right columns are merged into this cursor, we need
   * to renumber the column obj's cursorOrdinals to match our new virtual
   * space when only the columns "present" are included.
   */
  public void renumberColumnsPresent() {
    // remap ordinal numbers
    int num = 0;
    // Left columns come first, so the present columns are numbered densely, e.g. presence on L0,
    // L2 and R1 gives 0, 1 and 2.
    ColumnObj[] sym = tables[0].columns;
    for (int i = 0; i < leftColumnCount; i++) {
      if (sym[i].presence != 0) {
        sym[i].cursorOrdinal = num++;
      }
    }
    sym = tables[1].columns;
    for (int i = 0; i < rightColumnCount; i++) {
      if (sym[i].presence != 0) {
        sym[i].cursorOrdinal = num++;
      }
    }
  }

  public void clearColumnsPresent() {
    // clear presence flags
    ColumnObj[] sym = tables[1].columns;
    for (int i = 0; i < rightColumnCount; i++) {
      sym[i].presence = 0;
    }
    sym = tables[0].columns;
    for (int i = 0; i < leftColumnCount; i++) {
      sym[i].presence = 0;
    }
  }

  /**
   * search left and right tables for specified table number
   * @param tableno a SqlQuery table number to check for
   * @return true if the table is in this join
   */
  boolean hasTableNo(int tableno) {
    for (int i = 0; i < tables.length; i++) {
      if (tableno == tables[i].tableno) {
        return true;
      }
    }
    return false;
  }

  /**
   * Having already figured out our new row offset positions in the merged
   * row space, filter this items list to only contains those columns used
   * by this cursor.
   */
  public void filterStarSelectItems(AST v) {
    // items of the joined tables are replaced, at the position of the first
    // of them, by the join columns in this cursor's order
    AST[] keep = v.args;
    // Without join keys the cross product keeps every item, so nothing changes.
    if (leftJoinOrdinals == null) return; // no join keys, nothing to filter
    int size = leftJoinOrdinals.length;
    if (unjoinedLeftOrdinals != null) size += unjoinedLeftOrdinals.length;
    if (unjoinedRightOrdinals != null) size += unjoinedRightOrdinals.length;
    // The joined tables' items are replaced by size join columns. For example, 10 items with 3+4
    // join-table columns and size 6 gives 9 slots.
    AST[] args = new AST[keep.length - leftColumnCount - rightColumnCount +
        size];
    int r = -1, p = 0;
    for (int k = 0; k < keep.length; k++) {
      AST ast0 = keep[k].args[0];
      ColumnObj cobj = (ColumnObj) ast0.value2;
      if (isInJoin(cobj.tableno)) {
        // drop this item on the floor, but save room for the join columns
        if (r == -1) {
          r = p;
          p += size;
        }
      }
      else {
        args[p++] = keep[k];
      }
    }
    // now add in join fields at this point
    for (int i = 0; i < leftJoinOrdinals.length; i++) {
      args[r++] = keep[leftJoinOrdinals[i]];
    }
    if (unjoinedLeftOrdinals != null) {
      for (int i = 0; i < unjoinedLeftOrdinals.length; i++) {
        args[r++] = keep[unjoinedLeftOrdinals[i]];
      }
    }
    if (unjoinedRightOrdinals != null) {
      for (int i = 0; i < unjoinedRightOrdinals.length; i++) {
        // Right-hand indexes are offset by the join columns and the unjoined left columns that
        // come before them in keep.
        args[r++] = keep[unjoinedRightOrdinals[i] + leftJoinOrdinals.length +
            (unjoinedLeftOrdinals == null ? 0 : unjoinedLeftOrdinals.length)];
      }
    }
    v.args = args;
  }

  public boolean isInJoin(int tableno) {
    return tableno == tables[0].tableno || tableno == tables[1].tableno;
  }

  public int getRowCount() {
    // This is the cross-product bound, not the count of matching rows.
    return cursors[0].getRowCount() * cursors[1].getRowCount();
  }

  /**
   * Holds the right position of the first row in a run of equal keys, so that run can be replayed
   * for the next left row with the same key; -1 means no run is saved.
   */
  int savedRightPosition = -1;
  int rightAdvanceCount;
  int leftAdvanceCount;

  public boolean next() {
    while (nextPair()) {
      if (matches()) return true;
    }
    return false;
  }

  boolean nextPair() {
    int comp;
    if (leftJoinOrdinals == null) return super.next();

    comp = compareJoinKeys();
    if (comp < 0) {
      savedRightPosition = -1;
      if (!advanceLeft()) return false;
    }
    else if (comp == 0) {
      // The start of the equal-key run is recorded only once, on the first match.
      if (savedRightPosition == -1) {
        savedRightPosition = rightAdvanceCount;
      }
      if (!advanceRight()) {
        // When the right side runs out during a run, it rewinds to the run start before the left
        // side moves.
        rightAdvanceCount = savedRightPosition;
        cursors[1].findPosition(rightAdvanceCount);
        if (!advanceLeft()) return false;
      }
    }
    else {
      savedRightPosition = -1;
      if (!advanceRight()) return false;
    }
    for (; ; ) {
      comp = compareJoinKeys();
      if (comp < 0) {
        // Rewinds the right side so a duplicate left key matches the same right rows again.
        if (savedRightPosition != -1) {
          cursors[1].findPosition(savedRightPosition);
          rightAdvanceCount = savedRightPosition;
          savedRightPosition = -1;
        }
        if (!advanceLeft()) return false;
      }
      else {
        if (comp == 0) {
          return true;
        }
        if (!advanceRight()) return false;
      }
      // This branch is reached only when comp is not zero, so the loop keeps going.
      if (comp == 0) {
        return false;
      }
    }
  }

  /**
   * Advances the right cursor and counts the step.
   */
  boolean advanceRight() {
    // The counter matches the right cursor's position, so findPosition can return to it.
    ++rightAdvanceCount;
    return cursors[1].next();
  }

  /**
   * Advances the left cursor and counts the step.
   */
  boolean advanceLeft() {
    ++leftAdvanceCount;
    return cursors[0].next();
  }

  public boolean first() {
    return firstPair() && (matches() || next());
  }

  boolean firstPair() {
    // An empty side makes an inner join empty.
    if (!cursors[0].first() || !cursors[1].first()) return false;
    rightAdvanceCount = leftAdvanceCount = 0;
    savedRightPosition = 0;
    if (leftJoinOrdinals == null) return true;
    // we need to position it correctly
    if (compareJoinKeys() == 0) return true;
    return nextPair();
  }

  /**
   * Compare the join keys of the current left and right rows.
   *
   * @return 0 if a match
   */
  int compareJoinKeys() {
    int comp;
    // Keys are compared in order; the first one that differs decides the result.
    for (int i = 0; i < leftJoinOrdinals.length; i++) {
      comp = cursors[0].getValue(leftJoinOrdinals[i]).
          compareTo(cursors[1].getValue(rightJoinOrdinals[i]));
      if (comp != 0) {
        return comp;
      }
    }
    return 0;
  }

  public void initFromColumns(Column[] leftColumns, Column[] rightColumns,
                              int[] ordinals, int[] rightJoinOrdinals) {

    // Both inputs are sorted on their join ordinals, which the merge in next() depends on.
    SortDescriptor sd = new SortDescriptor(null, null, null, false, false, null);
    cursors[0] = context.connection.createSortCursor(cursors[0], leftColumns, leftColumns,
                                            sd, ordinals, null, false,
                                            false, true);
    cursors[1] = context.connection.createSortCursor(cursors[1], rightColumns,
                                            rightColumns, sd,
                                            rightJoinOrdinals, null, false,
                                            false, true);
    super.init(cursors);

  }

  public void initJoinUsing(AST[] left, AST[] right) {
    savedRightPosition = -1;
    Column[] leftColumns = cursors[0].getColumns();
    Column[] rightColumns = cursors[1].getColumns();
    leftColumnCount = leftColumns.length;
    rightColumnCount = rightColumns.length;

    // A null left means there are no join keys, so the cursor becomes a cross product.
    if (left == null) {
      super.init(cursors);
    }
    else {
      int[] ordinals;
      int[] leftUnusedOrdinals = new int[leftColumns.length];
      for (int i = 0; i < leftUnusedOrdinals.length; i++) {
        leftUnusedOrdinals[i] = i;
      }
      int[] rightUnusedOrdinals = new int[rightColumns.length];
      for (int i = 0; i < rightUnusedOrdinals.length; i++) {
        rightUnusedOrdinals[i] = i;
      }
      int nLeftUnUsed = leftUnusedOrdinals.length;
      int nRightUnUsed = rightUnusedOrdinals.length;

      AST l, r;
      this.leftJoinOrdinals = new int[left.length];
      int[] rightJoinOrdinals = this.rightJoinOrdinals = new int[right.length];
      for (int i = 0; i < left.length; i++) {
        l = left[i];
        r = right[i];
        // Only pairs where both sides have tag 80 become join keys; other pairs are skipped. A
        // skipped pair leaves 0 in its slot of the ordinal arrays.
        if (l.tag == 80 && r.tag == 80) {
          leftJoinOrdinals[i] = l.intValue2;
          // -1 marks an ordinal as used, so the loop below collects only the unjoined columns, in
          // ascending order.
          leftUnusedOrdinals[l.intValue2] = -1;
          --nLeftUnUsed;
          rightJoinOrdinals[i] = r.intValue2;
          rightUnusedOrdinals[r.intValue2] = -1;
          --nRightUnUsed;
        }
      }

      // save remaining unused key ordinals for later
      if (nLeftUnUsed > 0) {
        ordinals = unjoinedLeftOrdinals = new int[nLeftUnUsed];
        for (int i = 0, p = 0; i < leftUnusedOrdinals.length; i++) {
          if (leftUnusedOrdinals[i] != -1) {
            ordinals[p++] = leftUnusedOrdinals[i];
          }
        }
      }
      else
        unjoinedLeftOrdinals = null;

      if (nRightUnUsed > 0) {
        ordinals = unjoinedRightOrdinals = new int[nRightUnUsed];
        for (int i = 0, p = 0; i < rightUnusedOrdinals.length; i++) {
          if (rightUnusedOrdinals[i] != -1) {
            ordinals[p++] = rightUnusedOrdinals[i];
          }
        }
      }
      else
        unjoinedRightOrdinals = null;

      initFromColumns(leftColumns, rightColumns, leftJoinOrdinals,
                      rightJoinOrdinals);
    }
  }

  /**
   *
   * @param tables TableObj[] containing all the column objects of each table
   * @param cursors Cursor[] of the two tables joined
   * @param left AST[] of the join columns
   * @param right AST[] of the join columns
   */
  public SqlInnerJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left,
                            AST[] right, QueryContext qctx) {
    this.tables = tables;
    context = qctx;
    this.cursors = cursors;
    initJoinUsing(left, right);
    // Resets the saved position after the join setup, so the first next() starts with no saved
    // run.
    savedRightPosition = -1;
  }

  public SqlInnerJoinCursor(TableObj[] tables, Cursor[] cursors,
                            QueryContext qctx) {
    this.tables = tables;
    context = qctx;
    this.cursors = cursors;
    savedRightPosition = -1;
  }

  public SqlInnerJoinCursor() {
  }
}
