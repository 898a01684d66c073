package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

/**
 * Right outer join: mirrors the left join, so every right row is emitted, with null left columns
 * when there is no match.
 */
public class SqlRightOuterJoinCursor extends SqlLeftOuterJoinCursor {
  public boolean next() {
    // After the left side is exhausted, only right rows remain.
    if (leftExhausted) {
      if (!cursors[1].next()) {
        return false;
      }
      loadANullRow();
      return true;
    }
    comparison = compareJoinKeys();
    if (comparison < 0) {
      if (!cursors[0].next()) {
        // exhaust this side of the range for only b rows
        loadANullRow();
        leftExhausted = true;
        return true;
      } // else just fall thru to compare
    }
    else if (comparison == 0) {
      if (!cursors[1].next()) {
        return false;
      }
    }
    else {
      if (!cursors[1].next()) {
        return false;
      }
    }
    // we have stepped on either A or B table, so compare and act accordingly
    for (; ; ) {
      comparison = compareJoinKeys();
      if (comparison > 0) {
        // B side is less, move on it
        loadANullRow();
        return true;
      }
      else if (comparison == 0) {
        loadAandBRow();
        return true;
      }

      // The left key is smaller here, so the left side moves on; if it runs out, the current right
      // row is still emitted.
      if (!cursors[0].next()) {
        leftExhausted = true;
        loadANullRow();
        return true;
      }
      if (comparison == 0) {
        return false;
      }
    }
  }

  public boolean first() {
    rightExhausted = false;
    leftExhausted = false;
    // An empty right side gives an empty result.
    if (!cursors[1].first()) return false;
    if (!cursors[0].first()) {
      leftExhausted = true;
      // Setting comparison to 1 makes the next step advance the right side.
      comparison = 1;
      loadANullRow();
      return true;
    }
    comparison = compareJoinKeys();
    if (comparison > 0) {
      loadANullRow();
      return true;
    }
    else if (comparison == 0) {
      loadAandBRow();
      return true;
    }
    return this.next();
  }

  public SqlRightOuterJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left, AST[] right, QueryContext ctx) {
    super(tables, cursors, ctx);
    initJoinUsing(left, right);
    initOuterJoin();
  }

}
