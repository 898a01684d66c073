package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

/**
 * Right outer join: the left join's merge keeping every right row, with null left columns when
 * there is no match, instead of the left ones.
 */
public class SqlRightOuterJoinCursor extends SqlLeftOuterJoinCursor {
  public SqlRightOuterJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left, AST[] right, QueryContext ctx) {
    super(tables, cursors, ctx);
    keepLeft = false;
    keepRight = true;
    initJoinUsing(left, right);
    initOuterJoin();
  }

}
