/*
 * Full outer join: the left outer join's merge with keepRight also set, so unmatched rows from
 * both sides are emitted.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

public class SqlFullOuterJoinCursor extends SqlLeftOuterJoinCursor {
    public void provideFieldBytes(int i, int j) {
        // Comparison at most zero means the left row is in the current row, and at least zero the
        // right row, so a match asks both.
        if (leftExhausted == false && comparison <= 0) {
            cursors[0].provideFieldBytes(i, j);
        }
        if (rightExhausted == false && comparison >= 0) {
            cursors[1].provideFieldBytes(i, j);
        }
    }

    public SqlFullOuterJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left, AST[] right, QueryContext ctx) {
        super(tables, cursors, ctx);
        keepRight = true;
        super.initJoinUsing(left, right);
        initOuterJoin();
    }
}
