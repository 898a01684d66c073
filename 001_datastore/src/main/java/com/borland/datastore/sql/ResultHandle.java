/*
 * Presents a SQL result as a calculated cursor over an underlying Cursor, skipping rows that fail
 * an optional filter expression and computing derived columns on demand. Each constructor builds a
 * Column array and an ordinal per column, then passes both to init. An ordinal of zero or more
 * reads that cursor column directly; a negative ordinal marks a temp column that calc fills,
 * either from an expression or with an internal row id. Expressions are evaluated through the
 * shared QueryContext, whose result Variant is reused across evaluations. first and next move the
 * wrapped cursor and run the filter before any temp column is calculated.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ResultHandle extends SqlCalcCursor {

    QueryContext context;
    /**
     * Picks desc.cursorOrdinal instead of desc.ordinal when resolving a ColumnObj, in
     * getColumnValue and in the AST-array constructor.
     */
    boolean useCursorOrdinals;

    public String name() {
        return cursor.name();
    }

    public void
    dump() {
    }

    /**
     * passthrough or expression
     */
    final boolean isPassThrough(int k) {
        // True only for a non-negative index whose column has no expression, so it is read
        // straight from the cursor.
        return k >= 0 && (exprs == null || exprs[k] == null);
    }

    private AST filter;    // filter expression
    final void setFilter(AST filter) {
      this.filter = filter;
    }

    final AST getFilter() {
      return filter;
    }

    /**
     * Per-column expressions; null entries, or a null array, mean the column is not computed from
     * an expression.
     */
    private AST[] exprs;
    /**
     * Number of columns calc fills rather than reads from the cursor; it is passed to init and
     * checked by passesFilter.
     */
    private int tempColumnCount;
    private int[] cursorIndexes;

    final void extendColumns(Cursor source, int extColumnCount) {
      // Uses the old cursor's count, before it is replaced. For example, 10 cursor columns and 4
      // indexes give baseCnt 6; with 2 extra columns the new indexes 4 and 5 become 10 and 11.
      int baseCnt = cursor.getColumnCount()-cursorIndexes.length;
      int[] indexes = new int[cursorIndexes.length+extColumnCount];
      System.arraycopy(cursorIndexes, 0, indexes, 0, cursorIndexes.length);
      for (int i = cursorIndexes.length; i < indexes.length; i++) {
        indexes[i] = i+baseCnt;
      }
      cursor = source;
      cursorIndexes = indexes;
      // Clearing the cache forces getColumns to rebuild against the new cursor before init sees
      // it.
      columns = null;
      getColumns();
      init(context.session, cursor, cursorIndexes, tempColumnCount, columns, false);
    }

    Cursor cursor;
    final Cursor getCursor() {
      return cursor;
    }

    final Variant
    getCursorValue(int ordinal) {
      return cursor.getValue(ordinal);
    }

    Variant
    getColumnValue(ColumnObj desc) {
    int ordinal = useCursorOrdinals? desc.cursorOrdinal: desc.ordinal;
      // For a negative ordinal the internal row level is -1-ordinal, so -1 reads level 0 and -2
      // reads level 1.
      if (ordinal >= 0)
        return cursor.getValue(ordinal);
      else {
        // negative ordinals select an internal row id
        context.result.setLong(cursor.getThisInternalRow(-1-ordinal));
        // This is the context's shared Variant, so a later evaluate overwrites it; callers must
        // use the value before evaluating again.
        return context.result;
      }
    }

    public int
    getRowCount() {
        // -1 means the count is unknown, because rows are filtered as they are read.
        return -1;
    }

    public void
    close() {
        super.close();
	// first checks for this null cursor and returns false; next does not check.
	cursor = null;
    }

    Column[] columns;
    public Column[]
    getColumns() {
        if (columns == null) {

            // The expression path reuses a resolved column only when its name matches ignoring
            // case and its ordinal is above the last reused one. Ordinals 2, 5, 3 keep the first
            // two and build a fresh Column for the third.
            if (exprs != null) {
                // normalize column
                columns = new Column[exprs.length];
                int lastOrdinal = -1;
                for (int i = 0; i < exprs.length; i++) {
                    String name = exprs[i].value.toString();
                    Column col = SessionContext.getColumn(exprs[i]);
                    int ordinal;

                    if (col == null ||
                        (ordinal = col.getOrdinal()) <= lastOrdinal ||
                        !col.getColumnName().equalsIgnoreCase(name)) {
                        columns[i] = new Column(name, null,
                          exprs[i].typeCode);
                        // A new column takes precision and maxInline from the resolved column if
                        // there is one, otherwise -1 and 0; scale always comes from the
                        // expression.
                        columns[i].setPrecision(col == null ?
                          -1 : col.getPrecision());
                        columns[i].setMaxInline(col == null ?
                          0 : col.getMaxInline());
                        columns[i].setScale(exprs[i].precision);
                    } else {
                        lastOrdinal = ordinal;
                        columns[i] = col;
                    }
                }
            } else {
                tempColumnCount = 0;
                Column[] cc = cursor.getColumns();
                columns = new Column[cursorIndexes.length];
                for (int i = 0; i < cursorIndexes.length; i++) {
                    int ordinal = cursorIndexes[i];

                    // An out-of-range index becomes a LONG internal-row temp column. The caller's
                    // cursorIndexes array is rewritten to -1 in place.
                    if (ordinal < 0 || ordinal >= cc.length) {
                        columns[i] = new Column(InternedString.internalRow.toString(), null, Variant.LONG);
                        cursorIndexes[i] = -1;
                        tempColumnCount++;
                    } else {
                        columns[i] = cc[ordinal];
		    }
                }
            }
        }
        return columns;
    }

    public void
    calc(int i, Variant calculatedValue) {
        if (exprs == null) {
          // With no expression for the column, the temp value is the internal row id at level 0.
          calculatedValue.setLong(cursor.getThisInternalRow(0));
        } else {
          AST expr = exprs[i];
          if (expr == null)
            calculatedValue.setLong(cursor.getThisInternalRow(0));
          else {
            context.evaluate(expr);
            // The evaluated result is converted in place whenever its type differs from the
            // expression's declared type code.
            if (context.result.getType() != expr.typeCode) {
              ConvertVariant.convertVariant(context.result,
                                            expr.typeCode, -1,
                                            expr.position);
            }
            calculatedValue.setVariant(context.result);
          }
        }
    }

    private final boolean
    passesFilter() {
        // Expression evaluation resolves column references against the current handle, so this is
        // set before the filter runs.
        context.currentHandle = this;    // set calc context to handle

        if (filter!=null) {
          context.evaluate(filter);
          if (!context.result.getBoolean())
            return false;
        }

        // Temp columns are calculated only for rows that pass the filter.
        if (tempColumnCount > 0)
            calc();
        return true;
    }

    public boolean
    next() {
          for(;;) {
            if (!cursor.next()) {
              return false;
            }
            if (passesFilter()) {
              return true;
            }
          }
    }

    public boolean
    first() {
        if(cursor == null)return false;

        if( !cursor.first()) {
            return false;
        }

        // When the first row fails the filter, next continues the scan from there.
        return passesFilter() ? true : next();
    }

    ResultHandle(Cursor cursor, QueryContext context,
                 int[] cursorIndexes, AST filter, boolean useCursorOrdinals)
    {
        this.cursor = cursor;
        this.filter = filter;
        this.context = context;
        this.cursorIndexes = cursorIndexes;
        this.useCursorOrdinals = useCursorOrdinals;

        // cursorIndexes must be set first: getColumns reads it and may rewrite entries and set
        // tempColumnCount, both of which init uses.
        getColumns();
        init(context.session, cursor, cursorIndexes, tempColumnCount, columns, false);
    }

    private int[] columnOrdinals;

    private final void
    mapColumns(int exprColumnCount, int extColumnCount, int baseLevel) {
      Column[] cursorColumns = cursor.getColumns();
      for (int j = exprColumnCount; j < columnOrdinals.length; j++) {
        // Trailing columns map to consecutive cursor ordinals starting at baseLevel. With 3
        // expression columns, 2 extra and baseLevel 7, slots 3 and 4 get ordinals 7 and 8.
        int i = j-exprColumnCount+baseLevel;
        columnOrdinals[j] = i;
	columns[j] = cursorColumns[i];
      }
    }

    private final void
    initColumns(ColumnObjList colRef) {
      int n = colRef.count;
      Column[] cursorColumns = cursor.getColumns();

      for (int i = 0; i < n; i++) {
        ColumnObj desc = colRef.columns[i];
        // desc.ordinal is used here even when useCursorOrdinals is set.
        if (desc.expr == null) {
          if (desc.ordinal >= 0) {
            columns[i] = cursorColumns[desc.ordinal];
          } else {
            tempColumnCount++;
            columns[i] = new Column(InternedString.internalRow.toString(), null, Variant.LONG);
          }
          columnOrdinals[i] = desc.ordinal;
        } else {
          columnOrdinals[i] = -1;
          tempColumnCount++;
          exprs[i] = desc.expr;
          // Expression columns get a placeholder name, the expression's type, and its precision as
          // scale.
          columns[i] = new Column("LTEMP", null, desc.expr.typeCode);
          columns[i].setScale(desc.expr.precision);
        }
      }
    }

    private final void
    allocateColumns(int neededColumnCount) {
      columns = new Column[neededColumnCount];
      exprs = new AST[neededColumnCount];
      columnOrdinals = new int[columns.length];
      // The count starts at zero because initColumns only increments it.
      tempColumnCount = 0;
    }

    ResultHandle(Cursor cursor, QueryContext context, ColumnObjList colRef,
		 int neededColumnCount,
                 int extColumnCount, AST filter, boolean useCursorOrdinals) {
      this.cursor = cursor;
      this.filter = filter;
      this.context = context;
      this.useCursorOrdinals = useCursorOrdinals;

      // Extra columns follow the colRef columns in the arrays; they are sized before initColumns
      // and mapColumns fill them.
      allocateColumns(colRef.count+extColumnCount);
      initColumns(colRef);
      mapColumns(colRef.count, extColumnCount, neededColumnCount);
      init(context.session, cursor, columnOrdinals, tempColumnCount, columns, false);
      columnOrdinals = null; // no longer used
    }

    ResultHandle(Cursor cursor, QueryContext context, ColumnObjList colRef,
                 AST filter, boolean useCursorOrdinals) {
      this.cursor = cursor;
      this.filter = filter;
      this.context = context;
      this.useCursorOrdinals = useCursorOrdinals;

      allocateColumns(colRef.count);
      initColumns(colRef);
      init(context.session, cursor, columnOrdinals, tempColumnCount, columns, false);
      columnOrdinals = null; // no longer used
    }

    ResultHandle(Cursor cursor, QueryContext context, AST[] colRefs, AST filter,
                 boolean useCursorOrdinals, boolean neverPersist) {
        this.cursor = cursor;
        exprs = colRefs;
        this.filter = filter;
        this.context = context;
        this.useCursorOrdinals = useCursorOrdinals;

        Column[] columns = getColumns();
        int[] ordinals = new int[exprs.length];
        int tmpCnt = 0;

        for (int i = 0; i < exprs.length; i++) {
            // Only the first argument of each column's AST is inspected. Tag 80 nodes carry a
            // ColumnObj in value2, and this branch needs a non-null cursor.
            AST expr = exprs[i].args[0];
            if (expr.tag==80 && cursor != null) {
                ColumnObj desc = (ColumnObj) expr.value2;
                int ordinal = useCursorOrdinals?
                desc.cursorOrdinal:
                desc.ordinal;
                if (ordinal < 0)
                    tmpCnt++;
                ordinals[i] = ordinal;
            } else if (56 <= expr.tag && expr.tag <= 60) {
              // For tags 56 to 60 the ordinal is taken from intValue2 and the column is not
              // counted as temp.
              ordinals[i] = expr.intValue2;
            } else {
                ordinals[i] = -1;
                tmpCnt++;
            }
        }
        tempColumnCount = tmpCnt;
        init(context.session, cursor, ordinals, tempColumnCount, columns, neverPersist);
        // Registers this handle with the connection through setBlobUser once it is initialised.
        context.connection.setBlobUser(this);
    }

    final void
    attach(Cursor cursor, QueryContext context) {
      // Rebinds cursor and context without rebuilding columns or calling init again, so the new
      // cursor must keep the same column layout.
      this.cursor = cursor;
      this.context = context;
      context.connection.setBlobUser(this);
    }
}
