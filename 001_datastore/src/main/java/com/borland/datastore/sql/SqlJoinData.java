/*
 * Holds one join's tables, input cursors, ON filter, key lists, order and type until
 * SqlJoins.createJoinCursor builds the real join cursor from them.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

public class SqlJoinData extends SqlInnerJoinCursor {
  /**
   * Join description kept for creating the join cursor later.
   */
  AST leftJoinAst = null, rightJoinAst = null, filterAst;
  int sequence, joinType;
  public boolean isJoinData() {
    return true;
  }
  TableObj[] tablePair = new TableObj[2];
  boolean outerFlag;

  /**
   * Only stores its arguments: initJoinUsing is never called here, so no sort cursors or key
   * ordinals are set up.
   */
  public SqlJoinData(TableObj leftTable, TableObj rightTable, Cursor[] cursors, AST filters,
                     AST leftAst, AST rightAst, int joinSequence, int joinType,
                     QueryContext qctx, boolean outerFlag) {
    tablePair[0] = leftTable;
    tablePair[1] = rightTable;
    this.cursors = cursors;
    this.filterAst = filters;
    leftJoinAst = leftAst;
    rightJoinAst = rightAst;
    sequence = joinSequence;
    this.joinType = joinType;
    this.context = qctx;
    this.outerFlag = outerFlag;
  }

}
