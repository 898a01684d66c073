package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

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
    // The right side is finished, so each remaining left row is emitted with its right columns
    // null.
    if (rightExhausted) {
      // only the A table is left to step through now
      if (!advanceLeft()) return false;
      loadBNullRow();
      return true;
    }
    comparison = compareJoinKeys();
    // The right key was smaller last time, so the right side moves on before comparing again.
    if (comparison > 0) {
      // call B.next until it equals or exhausts
      if (!cursors[1].next()) {
        loadBNullRow();
        // set flag to say to only use A from now on
        rightExhausted = true;
        return true;
      } // else just fall thru to compare
    }
    else {
      if (comparison == 0) {
        if (!cursors[0].next()) {
          return false;
        }
      }
      else {
        if (!cursors[0].next()) {
          return false;
        }
      }
    }
    // we have stepped on either A or B table, so compare and act accordingly
    for (; ; ) {
      comparison = compareJoinKeys();
      if (comparison < 0) {
        // A side is less, move on it
        loadBNullRow();
        return true;
      }
      else if (comparison > 0) {
        if (!cursors[1].next()) {
          // we have exhausted the B side
          rightExhausted = true;
          loadBNullRow();
          return true;
        }
      }
      else { // is zero
        loadAandBRow();
        return true;
      }
      // This branch is reached only when comparison is not zero, so the loop keeps going.
      if (comparison == 0) {
        return false;
      }
    }
  }

  public boolean first() {
    rightExhausted = false;
    rightAdvanceCount = leftAdvanceCount = 0;
    savedRightPosition = -1;
    if (!cursors[0].first()) return false;
    // An empty right side still yields every left row, with null right columns.
    if (!cursors[1].first()) {
      rightExhausted = true;
      comparison = -1;
      loadBNullRow();
      return true;
    }
    comparison = compareJoinKeys();
    if (comparison < 0) {
      savedRightPosition = -1;
      loadBNullRow();
      return true;
    }
    else if (comparison == 0) {
      if (savedRightPosition == -1) {
        savedRightPosition = rightAdvanceCount;
      }
      loadAandBRow();
      return true;
    }
    savedRightPosition = -1;
    return this.next();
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
      // In an A-null row the join columns take the right values, so the key is not null.
      aNullValues[leftJoinOrdinals[i]] = rightValues[rightJoinOrdinals[i]];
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
