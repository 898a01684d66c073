package com.borland.datastore.sql;

import com.borland.datastore.Cursor;

/**
 * Full outer join: emits matched rows plus unmatched rows from either side, by walking both sorted
 * cursors in step.
 */
public class SqlFullOuterJoinCursor extends SqlLeftOuterJoinCursor {
    public void provideFieldBytes(int i, int j) {
        // The left side contributes bytes only while it is not exhausted and its key is not
        // greater than the right key.
        if (leftExhausted == false && comparison <= 0) {
            cursors[0].provideFieldBytes(i, j);
        }
        if (rightExhausted == false && comparison >= 0) {
            cursors[1].provideFieldBytes(i, j);
        }
    }

    /**
     * Only the first join key is compared here; the exhausted flags make the finished side sort
     * after the other side.
     */
    int compareJoinKeys() {
        if (leftExhausted) {
            return 1;
        }
        if (rightExhausted) {
            return -1;
        }
        return cursors[0].getValue(leftJoinOrdinals[0]).
            compareTo(cursors[1].getValue(rightJoinOrdinals[0]));
    }

    public boolean next() {
        // Once the left side is done, each remaining right row is emitted with its left columns
        // null.
        if (leftExhausted) {
            if (!cursors[1].next()) {
                rightExhausted = true;
                return false;
            }
            loadANullRow();
            return true;
        }
        if (rightExhausted) {
            if (!cursors[0].next()) {
                leftExhausted = true;
                return false;
            }
            loadBNullRow();
            return true;
        }
        // Before stepping, the previous comparison says which side produced the current row, and
        // so which cursor has to move.
        comparison = compareJoinKeys();
        if (comparison > 0) {
            if (!cursors[1].next()) {
                loadBNullRow();
                rightExhausted = true;
                return true;
            }
        } else if (comparison == 0) {
            // On a match the left side advances; if it runs out, the right side is drained from
            // then on.
            if (!cursors[0].next()) {
                leftExhausted = true;
                if (!cursors[1].next()) {
                    return false;
                }
                loadANullRow();
                return true;
            }
        } else if (!cursors[0].next()) {
            loadANullRow();
            leftExhausted = true;
            return true;
        }
        // prevComparison != 0 means the row just stepped past has already been emitted, so an
        // unmatched row can be returned at once.
        for (; ; ) {
            int prevComparison = comparison;
            comparison = compareJoinKeys();
            if (comparison < 0) {
                if (prevComparison != 0) {
                    loadBNullRow();
                    return true;
                }
                // After a match, an unmatched left row still has to be looked at again, so the
                // loop advances instead of emitting.
                if (!cursors[0].next()) {
                    leftExhausted = true;
                    return next();
                }
            } else if (comparison == 0) {
                loadAandBRow();
                return true;
            } else if (prevComparison != 0) {
                loadANullRow();
                return true;
            } else if (!cursors[1].next()) {
                rightExhausted = true;
                return next();
            }
            // This is reached only when comparison is not zero, so the loop repeats.
            if (comparison == 0) {
                return false;
            }
        }
    }

    public boolean first() {
        // Both cursors must be positioned before either exhausted flag can be trusted.
        leftExhausted = !cursors[0].first();
        rightExhausted = !cursors[1].first();
        if (leftExhausted && rightExhausted) {
            return false;
        }
        if (rightExhausted) {
            loadBNullRow();
            return true;
        }
        if (leftExhausted) {
            loadANullRow();
            return true;
        }
        // The smaller key is emitted first, so the merge keeps ascending key order.
        comparison = compareJoinKeys();
        if (comparison < 0) {
            loadBNullRow();
            return true;
        }
        if (comparison == 0) {
            loadAandBRow();
            return true;
        }
        loadANullRow();
        return true;
    }

    /**
     * Runs the join setup a second time after the three-argument super constructor, then allocates
     * the outer-join value arrays.
     */
    public SqlFullOuterJoinCursor(TableObj[] tables, Cursor[] cursors, AST[] left, AST[] right, QueryContext ctx) {
        super(tables, cursors, ctx);
        super.initJoinUsing(left, right);
        initOuterJoin();
    }
}
