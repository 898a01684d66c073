package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

public class SqlJoins {

  /**
   * joinType codes: 1 is inner, 2 is left outer, 4 is right outer, 3 is full outer; any other code
   * returns null. Without join columns the result is always an inner cross product.
   */
  public static SqlInnerJoinCursor createJoinCursor(TableObj[] tables, Cursor[] cursors,
                                           AST filterAst, AST leftAst, AST rightAst, int joinSequence,
                                           int joinType, QueryContext qctx) {

      SqlInnerJoinCursor jc;
      AST[] left = null, right = null;
      // rightAst is read only when leftAst is present, so both have to be given together.
      if (leftAst != null) {
        left = leftAst.args;
        right = rightAst.args;
      }
      if (left == null) {
        jc = new SqlInnerJoinCursor(tables, cursors, null, null, qctx);
      }

      else {
        switch (joinType) {
          case 1:
              jc = new SqlInnerJoinCursor(tables, cursors, left, right, qctx);
            break;
          case 2:
              jc = new SqlLeftOuterJoinCursor(tables, cursors, left, right, qctx);
            break;
          case 4:
              jc = new SqlRightOuterJoinCursor(tables, cursors, left, right, qctx);
            break;
          case 3:
              jc = new SqlFullOuterJoinCursor(tables, cursors, left, right, qctx);
            break;
          default:
            jc = null;
        }
      }
      return jc;
    }

  /**
   * Immediate use version of the createJoinCursor()
   * @param jd SqlJoinData
   * @return SqlInnerJoinCursor
   */
  public static SqlInnerJoinCursor createJoinCursor(SqlJoinData jd) {
    // Rebuilds the cursor from the saved join data; filterAst and sequence are passed along but
    // not used by the cursor constructors here.
    return createJoinCursor(jd.tablePair, jd.cursors, jd.filterAst, jd.leftJoinAst,
                     jd.rightJoinAst, jd.sequence, jd.joinType, jd.context);
  }

  /**
   * Allows the join data item to be instantiated and then used later on.
   * @param leftTable TableObj
   * @param rightTable TableObj
   * @param filterAst AST
   * @param leftAst AST
   * @param rightAst AST
   * @param joinSequence int
   * @param joinType int
   * @param qctx QueryContext
   * @return SqlJoinData
   */
  public static SqlJoinData createJoinData(TableObj leftTable, TableObj rightTable,
                                           Cursor leftCursor, Cursor rightCursor,
                                           AST filterAst,
                                           AST leftAst, AST rightAst,
                                           int joinSequence, int joinType,
                                           QueryContext qctx, boolean outerFlag){
    // leftCursor is the left input and rightCursor the right one; this order becomes cursors[0] and
    // cursors[1].
    Cursor[] cursors = new Cursor[2];
    cursors[0] = leftCursor;
    cursors[1] = rightCursor;
    return new SqlJoinData(leftTable, rightTable, cursors, filterAst, leftAst, rightAst,
                         joinSequence, joinType, qctx, outerFlag);
  }


}
