package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

import java.util.BitSet;

/**
 * Left outer join: every left row is emitted, matched to a right row when the keys are equal, or
 * with null right columns when they are not.
 */
public class SqlLeftOuterJoinCursor extends SqlInnerJoinCursor {
  // current row values of the left and right cursors
  Variant[] leftValues, rightValues;
  boolean leftExhausted, rightExhausted;
  int comparison;
  public Variant[] values = null;

  public int getRowCount() {
    return cursors[0].getRowCount() * cursors[1].getRowCount();
  }

  public boolean next() {
    if (comparison == 0) {
      // the left row's next match in the run of equal right keys
      rightExhausted = !advanceRight();
      if (run()) return true;
    }
    // the side of the row just emitted moves on
    if (comparison <= 0) leftExhausted = !advanceLeft();
    else rightExhausted = !advanceRight();
    return merge();
  }

  /** Unmatched rows kept: the left ones (left, full join), the right ones (right, full join). */
  boolean keepLeft = true, keepRight;
  /** The positions of the right rows matched so far. */
  BitSet matched = new BitSet();

  /** Emits the row of the current left and right rows, or of the first ones after them that give one. */
  boolean merge() {
    for (; ; ) {
      if (leftExhausted && (rightExhausted || !keepRight) || rightExhausted && !keepLeft) return false;
      comparison = leftExhausted ? 1 : rightExhausted ? -1 : compareJoinKeys();
      if (comparison == 0) {
        savedRightPosition = rightAdvanceCount;
        if (run()) return true;
        comparison = -1;
      }
      if (comparison < 0) {
        if (keepLeft) {
          loadBNullRow();
          return true;
        }
        leftExhausted = !advanceLeft();
      }
      else {
        if (keepRight && !matched.get(rightAdvanceCount)) {
          loadANullRow();
          return true;
        }
        rightExhausted = !advanceRight();
      }
    }
  }

  /**
   * Emits the left row with the first right row, from the current one on, of its key that passes
   * the ON; with none, moves the right side back to the start of the run, which the next left row
   * may read again.
   */
  boolean run() {
    while (!rightExhausted && compareJoinKeys() == 0) {
      loadAandBRow();
      if (matches()) {
        matched.set(rightAdvanceCount);
        return true;
      }
      rightExhausted = !advanceRight();
    }
    rightAdvanceCount = savedRightPosition;
    cursors[1].findPosition(rightAdvanceCount);
    rightExhausted = false;
    return false;
  }

  /** A null key matches nothing: a left row with one sorts before every right row. */
  int compareJoinKeys() {
    for (int i = 0; i < leftJoinOrdinals.length; i++)
      if (cursors[0].getValue(leftJoinOrdinals[i]).isNull()) return -1;
    return super.compareJoinKeys();
  }

  public boolean first() {
    rightAdvanceCount = leftAdvanceCount = 0;
    matched.clear();
    leftExhausted = !cursors[0].first();
    rightExhausted = !cursors[1].first();
    return merge();
  }

  /**
   * the row values of the record view A have been obtained, so
   * read the associated B row as well
   */
  protected void loadAandBRow() {
    SqlHelp.getCursorValues(cursors[0], leftValues);
    SqlHelp.getCursorValues(cursors[1], rightValues);
    // combine the results into the output row
    for (int i = 0; i < leftJoinOrdinals.length; i++) {
      int ord = leftJoinOrdinals[i];
      values[ord] = leftValues[ord];
      values[rightJoinOrdinals[i] + leftColumnCount] = rightValues[rightJoinOrdinals[i]];
    }
    if (unjoinedLeftOrdinals != null) {
      int len = unjoinedLeftOrdinals.length, ord;
      for (int i = 0; i < len; i++) {
    	  ord = unjoinedLeftOrdinals[i];
        values[ord] = leftValues[ord];
      }
    }
    if (unjoinedRightOrdinals != null) {
      // we need to shift the "right" values to the right portion of the array
      for (int i = 0; i < unjoinedRightOrdinals.length; i++) {
        int ord = unjoinedRightOrdinals[i];
        // Right values sit after all left columns, e.g. with 3 left columns right column 1 goes to
        // index 4.
        values[ord + leftColumnCount] = rightValues[ord];
      }
    }
    SqlHelp.setJoinValues(this, values, values.length);
  }

  /**
   * no match found in the A side of the join, so the row is built from
   * the B side with the A side's values left "null"
   */
  public Variant[] aNullValues, bNullValues;
  protected void loadANullRow() {
    SqlHelp.getCursorValues(cursors[1], rightValues);
    // combine the results into the output row
    for (int i = 0; i < leftJoinOrdinals.length; i++) {
      aNullValues[leftColumnCount + rightJoinOrdinals[i]] = rightValues[rightJoinOrdinals[i]];
    }
    if (unjoinedRightOrdinals != null) {
      int len = unjoinedRightOrdinals.length;
      for (int i = 0; i < len; i++) {
        int ord = unjoinedRightOrdinals[i];
        aNullValues[leftColumnCount + ord] = rightValues[ord];
      }
    }
    SqlHelp.setJoinValues(this, aNullValues, aNullValues.length);
  }

  protected void loadBNullRow() {
    int i;
    SqlHelp.getCursorValues(cursors[0], leftValues);
    /**
     * With the left row present, and the right columns not available, we
     * copy the left values into bNullValues, whose right values stay 'null',
     * and push that array into the joinRow.
     */
    for (i = 0; i < leftJoinOrdinals.length; i++) {
      bNullValues[leftJoinOrdinals[i]] = leftValues[leftJoinOrdinals[i]];
    }
    // len is set here but the value is not used afterwards.
    int len = leftJoinOrdinals.length;
    if (unjoinedLeftOrdinals != null) {
      len = unjoinedLeftOrdinals.length;
      for (i = 0; i < len; i++) {
        int ord = unjoinedLeftOrdinals[i];
        bNullValues[ord] = leftValues[ord];
      }
    }
    SqlHelp.setJoinValues(this, bNullValues, bNullValues.length);
  }

  /**
   * Prepares the value arrays once the join columns are known.
   */
  public void initOuterJoin() {
    // sets up the calc elements and the value arrays
    SqlHelp.initCalcElementsAndValues(this, columns, context.session);
    SqlHelp.setJoinValues(this, values, columns.length);
    leftValues = new Variant[leftColumnCount];
    for (int i = 0; i < leftColumnCount; i++) {
      leftValues[i] = new Variant(columns[i].getDataType());
    }
    rightValues = new Variant[rightColumnCount];
    for (int i = 0; i < rightColumnCount; i++)
      rightValues[i] = new Variant(columns[leftColumnCount + i].getDataType());
  }

  /**
   * Runs the inner join setup and then the outer arrays, in that order; initOuterJoin needs the
   * column counts set there.
   */
  public void initJoingUsing(AST[] left, AST[] right) {
    super.initJoinUsing(left, right);
    initOuterJoin();
  }

  public SqlLeftOuterJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left, AST[] right,
                                QueryContext qctx) {
    super(tables, cursors, qctx);
    leftValues = rightValues = aNullValues = bNullValues = null;
    initJoingUsing(left, right);
  }

  public SqlLeftOuterJoinCursor(TableObj[] tables, Cursor[] cursors,
                                QueryContext qctx) {
    super(tables, cursors, qctx);
    leftValues = rightValues = aNullValues = bNullValues = null;
  }

}
