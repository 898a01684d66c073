package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.SqlGroupCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Runs resolved statements (execute) and evaluates expression trees (evaluate) for a
 * QueryEngine ("model") and, for constant folding, for a SessionContext ("evaluator").
 *
 * A SELECT runs through the cursors of its tables (State.buildCursors), joined, filtered, grouped,
 * ordered and made distinct by the SQL cursors; INSERT, UPDATE and DELETE write through
 * TableDataSets opened on the store by name. While an expression is evaluated, a column reference
 * reads the current ResultHandle, the row of a join cursor whose ON is evaluated (joinMatches), or
 * the current row of an UPDATE or DELETE (row).
 */
class QueryContext {

  SqlHelp connection;
  DataStoreConnection session;
  Variant result = new Variant();
  ResultHandle currentHandle;

  /** The current row of an UPDATE or DELETE: the values of each table number, and its row id. */
  private Variant[][] row;
  private long[] rowIds;
  /** The row of a join cursor whose ON is evaluated, and the tables of that row. */
  private Cursor joinRow;
  private List<TableObj> joinTables;
  private HashMap<String, PatternMatch> patterns = new HashMap<String, PatternMatch>();

  QueryContext(DataStoreConnection con, int n) {
    this.session = con;
    this.connection = new SqlHelp(con);
  }

  // ------------------------------------------------------------------ preparation

  /**
   * A statement must be parsed again when a table it reads was changed under it.
   */
  static boolean needsPrepare(AST ast) {
    if (ast == null)
      return false;
    // Tag 81 is a table reference.
    if (ast.tag == 81 && ast.value2 instanceof TableObj && ((TableObj) ast.value2).isChanged())
      return true;
    if (ast.args != null) {
      for (int i = 0; i < ast.args.length; i++) {
        if (needsPrepare(ast.args[i]))
          return true;
      }
    }
    return false;
  }

  /**
   * Marks the tables of the statement as in use while it runs.
   */
  void setActive(AST ast, boolean active) {
    if (ast == null)
      return;
    if (ast.tag == 81 && ast.value2 instanceof TableObj)
      ((TableObj) ast.value2).inUse = active;
    if (ast.args != null) {
      for (int i = 0; i < ast.args.length; i++)
        setActive(ast.args[i], active);
    }
  }

  // ------------------------------------------------------------------ execution

  void execute(State state) {
    AST ast = state.ast;
    state.contextObject = connection.getRoMonitor();
    // The previous result is closed before the statement runs again.
    if (state.resultCursor != null) {
      state.resultCursor.close();
      state.resultCursor = null;
    }
    state.updateCount = 0;
    if (ast == null)
      return;
    switch (ast.tag) {
      case 61:
        state.resultCursor = selectCursor(state, ast);
        // the statement's blob store goes with its result, given back in its transaction as it closes
        connection.setBlobOwner(state.resultCursor);
        // -1 marks a result set rather than an update count.
        state.updateCount = -1;
        break;
      case 62:
        state.updateCount = executeInsert(state, ast);
        break;
      case 63:
        state.updateCount = executeUpdate(ast);
        break;
      case 64:
        state.updateCount = executeDelete(ast);
        break;
      default:
        executeDdl(state, ast);
        break;
    }
  }

  private void executeDdl(State state, AST ast) {
    TableManager tm = state.model;
    // Open tables of earlier statements would keep a dropped or restructured table in use.
    tm.releaseUnused();
    tm.releaseUnused();
    switch (ast.tag) {
      case 91: { // CREATE TABLE
        // A non-Vector extra means no constraints.
        Vector constraints = ast.extra instanceof Vector ? (Vector) ast.extra : null;
        Column[] columns = (Column[]) ast.value2;
        if (columns == null)
          columns = new Column[0];
        tm.createTable((InternedString) ast.value, columns, constraints);
        break;
      }
      case 92: // CREATE INDEX
        tm.createIndex((InternedString) ast.value, ast.extra);
        break;
      case 93: // DROP TABLE, DROP INDEX
        if (ast.intValue == 1)
          tm.dropIndex((InternedString) ast.value, (InternedString) ast.value2);
        else
          tm.dropTable((InternedString) ast.value);
        break;
      case 94: { // ALTER TABLE
        // Missing parts default to nulls, which vector() turns into empty lists.
        Object[] extra = ast.extra instanceof Object[] ? (Object[]) ast.extra : new Object[4];
        Object[] cols = ast.value2 instanceof Object[] ? (Object[]) ast.value2 : new Object[2];
        Vector dropCols = vector(extra[0]);
        Vector dropDefaults = vector(extra[1]);
        Vector addConstraints = vector(extra[2]);
        Vector dropConstraints = vector(extra[3]);
        InternedString table = (InternedString) ast.value;
        tm.restructureTable(table, (Column[]) cols[0], dropCols, dropDefaults, (Column[]) cols[1],
                            addConstraints, dropConstraints);
        // Indexes for added constraints are created only after the restructure.
        for (int i = 0; i < addConstraints.size(); i++)
          tm.createIndex(table, addConstraints.elementAt(i));
        break;
      }
      case 95: { // a list of tables to lock
        AST[] tables = ast.args[0].args;
        // Each item's value is an Object[] whose first element is the table name.
        for (int i = 0; i < tables.length; i++)
          tm.lockTable((InternedString) ((Object[]) tables[i].value)[0]);
        break;
      }
      default:
        QueryError.throwInternalParserError();
    }
  }

  private static Vector vector(Object o) {
    return o instanceof Vector ? (Vector) o : new Vector();
  }

  /**
   * Opens the named table of the store as a data set.
   */
  private StorageDataSet openTable(String name) {
    TableDataSet ds = new TableDataSet();
    ds.setStore(session);
    ds.setStoreName(name);
    // as TableManager opens it: not resolvable, so no hidden insert, update or delete index
    MatrixData.setResolvable(ds, -1);
    ds.open();
    return ds;
  }

  /**
   * Maps the columns of table (by name) to the ordinals of the data set.
   */
  private static int[] mapColumns(TableObj table, StorageDataSet ds) {
    ColumnObj[] cols = table.columns;
    int[] map = new int[cols.length];
    for (int i = 0; i < cols.length; i++) {
      Column c = ds.hasColumn(cols[i].column.getColumnName());
      // A column the data set lacks keeps its own position.
      map[i] = c == null ? i : c.getOrdinal();
    }
    return map;
  }

  private static Variant[] readRow(StorageDataSet ds, int[] map) {
    Variant[] values = new Variant[map.length];
    for (int i = 0; i < map.length; i++) {
      values[i] = new Variant();
      ds.getVariant(map[i], values[i]);
    }
    return values;
  }

  // ---------------------------------------------------------------- SELECT

  private static boolean isTrue(Variant v) {
    // Null and non-boolean values count as not true, so such rows do not pass.
    return !v.isNull() && v.getType() == 11 && v.getBoolean();
  }

  /** Whether the current row of a join cursor, holding the columns of tables, passes on. */
  boolean joinMatches(Cursor join, List<TableObj> tables, AST on) {
    // currentHandle is cleared so that columnValue reads the join row. joinRow is cleared even
    // when eval throws.
    currentHandle = null;
    joinRow = join;
    joinTables = tables;
    try {
      return isTrue(eval(on));
    } finally {
      joinRow = null;
    }
  }

  private static void splitAnd(AST ast, List<AST> out) {
    if (ast == null)
      return;
    // Tag 2 is AND: a AND b AND c gives three terms.
    if (ast.tag == 2) {
      splitAnd(ast.args[0], out);
      splitAnd(ast.args[1], out);
    } else
      out.add(ast);
  }

  private static void collectAggregates(AST ast, List<AST> out) {
    if (ast == null)
      return;
    // Tags 56 to 60 are aggregates; their operands are not searched.
    if (ast.tag >= 56 && ast.tag <= 60) {
      out.add(ast);
      return;
    }
    if (ast.args != null) {
      for (int i = 0; i < ast.args.length; i++)
        collectAggregates(ast.args[i], out);
    }
  }

  /**
   * The cursor of the table (State.buildCursors) read through a ResultHandle that keeps the rows
   * passing WHERE and computes the select items; ORDER BY and DISTINCT through the sort cursor
   * (SqlHelp.createSortCursor), which also leaves out the hidden ORDER BY items.
   */
  private Cursor selectCursor(State state, AST select) {
    AST[] from = select.args[0].args;
    // Every table gets a new cursor before the cursors are built.
    for (int i = 0; i < from.length; i++)
      reopen(from[i]);
    AST where = select.args[2];
    // buildCursors is given an empty tag-0 node rather than null when there is no WHERE.
    Cursor[] cursors = state.buildCursors(this, from, where != null ? where : new AST(0, 0, null, null));
    // The rows the statement reads are locked as it runs (the table cursors lock each row they
    // move to): one another connection holds stops it with TxException 6026 here, and not the reads
    // of its result, so that the QueryEngine waits for the row and runs it again.
    for (int i = 0; i < state.tables.length; i++) {
      for (boolean on = state.tables[i].cursor.first(); on; on = state.tables[i].cursor.next())
        ;
    }
    for (int i = 0; i < from.length; i++)
      cursors[i] = joinCursor(from[i], cursors[i]);
    // a comma list: each item merged with the items before it on an equality of their columns,
    // or without one, their cross product; WHERE filters the rows of the whole list
    List<TableObj> before = new ArrayList<TableObj>();
    // before holds the tables of the items merged so far, in column order.
    fromTables(from[0], before);
    for (int i = 1; i < from.length; i++) {
      List<TableObj> item = new ArrayList<TableObj>();
      fromTables(from[i], item);
      AST[] keys = mergeKeys(before, item, where);
      // Without a key the items are crossed. WHERE, applied by the ResultHandle, still filters the
      // rows.
      if (keys == null)
        cursors[0] = connection.createCrossProductCursor(new Cursor[] {cursors[0], cursors[i]});
      else
        cursors[0] = SqlJoins.createJoinCursor(null, new Cursor[] {cursors[0], cursors[i]}, where, keys[0], keys[1],
                                               0, 1, this);
      before.addAll(item);
    }
    Cursor source = cursors[0];
    // The columns of the tables follow each other in the rows of source, in the order of the FROM
    // clause (the order of State.tables).
    boolean several = state.tables.length > 1;
    if (several) {
      int ordinal = 0;
      for (int i = 0; i < state.tables.length; i++)
        ordinal = state.tables[i].assignCursorOrdinals(ordinal - 1) + 1;
    }
    AST[] items = select.args[1].args;
    // A non-null args[7] (the aggregate list) makes the SELECT grouped.
    Cursor handle = select.args[7] == null ? new ResultHandle(source, this, items, where, several, false)
        : groupCursor(source, where, several, select);
    AST[] order = select.args[5] == null || select.args[5].args == null ? new AST[0] : select.args[5].args;
    boolean distinct = select.intValue != 0;
    // With no ORDER BY, DISTINCT or hidden items, the handle is the result.
    if (order.length == 0 && !distinct && select.intValue2 == 0)
      return handle;
    // intValue2 is the number of hidden ORDER BY items at the end of items. With 3 items and 1
    // hidden, visible is 2.
    int visible = items.length - select.intValue2;
    if (distinct && visible < items.length) {
      // DISTINCT before the sort on the hidden ORDER BY items: the rows sorted (stably) on the
      // visible items; of each run of equal ones the first row is kept whole (the group row of a
      // SqlGroupCursor with no aggregates)
      int[] shown = new int[visible];
      String[] runNames = new String[visible];
      for (int i = 0; i < visible; i++) {
        shown[i] = i;
        runNames[i] = "KEY" + i;
      }
      final Cursor runs = connection.createSortCursor(handle, null, null,
          new SortDescriptor(null, runNames, new boolean[visible], null, 0), shown, null, false, false, true);
      final int[] whole = new int[items.length];
      for (int i = 0; i < whole.length; i++)
        whole[i] = i;
      final int runColumns = visible;
      handle = new SqlGroupCursor() {
        {
          init(connection, runs, runColumns, whole, 0, runs.getColumns(), false, false);
        }
        protected void calc(int ordinal, Variant v) {
        }
        protected void accumulate() {
        }
        protected void resetAccumulators() {
        }
      };
      // Rows are already distinct, so the sort below must not do it again.
      distinct = false;
    }
    int[] keys = new int[order.length];
    boolean[] desc = new boolean[order.length];
    String[] names = new String[order.length];
    for (int k = 0; k < order.length; k++) {
      // The low 31 bits hold the 1-based item number and the top bit means DESC. For example,
      // 0x80000002 sorts on item 1, descending.
      keys[k] = (order[k].intValue & 0x7fffffff) - 1;
      desc[k] = (order[k].intValue & 0x80000000) != 0;
      names[k] = "KEY" + k;
    }
    // Only the visible items are output by the sort cursor.
    int[] ordinals = new int[visible];
    Column[] columns = new Column[visible];
    for (int i = 0; i < visible; i++) {
      ordinals[i] = i;
      columns[i] = handle.getColumns()[i];
    }
    return connection.createSortCursor(handle, columns, null, new SortDescriptor(null, names, desc, null, 0),
                                       ordinals, keys, false, distinct, true);
  }

  /**
   * The cursor of a FROM item: a table's, or the join cursor of a join (SqlJoinData), its inputs
   * built first. The join cursor merges its inputs on the join's key columns (joinKeys), or without
   * them, an inner join reads their cross product; each pair of rows must pass the join's ON.
   */
  private Cursor joinCursor(AST from, Cursor cursor) {
    if (!cursor.isJoinData())
      return cursor;
    SqlJoinData join = (SqlJoinData) cursor;
    join.cursors[0] = joinCursor(from.args[0], join.cursors[0]);
    join.cursors[1] = joinCursor(from.args[1], join.cursors[1]);
    AST[] keys = joinKeys(from);
    // With no keys, and intValue2 not 1, both key lists are empty, so every pair of rows is tried
    // against ON.
    if (keys == null && from.intValue2 != 1)
      keys = new AST[] {new AST(from.position, 84, null, new AST[0]), new AST(from.position, 84, null, new AST[0])};
    join.leftJoinAst = keys == null ? null : keys[0];
    join.rightJoinAst = keys == null ? null : keys[1];
    AST on = from.args[3];
    // intValue 3 is a join with ON. Otherwise the USING or NATURAL columns become ANDed
    // equalities: USING (a, b) gives L.a = R.a AND L.b = R.b.
    if (from.intValue != 3 && from.args[2] != null) {
      AST[] l = from.args[2].args, r = from.args[4].args;
      on = null;
      for (int k = 0; k < l.length; k++) {
        AST eq = new AST(from.position, 6, null, new AST[] {l[k], r[k]});
        on = on == null ? eq : new AST(from.position, 2, null, new AST[] {on, eq});
      }
    }
    SqlInnerJoinCursor joined = SqlJoins.createJoinCursor(join);
    joined.on = on;
    joined.onTables = new ArrayList<TableObj>();
    fromTables(from, joined.onTables);
    return joined;
  }

  /** The tables of a FROM item in the order of their columns in the rows of its cursor. */
  private static void fromTables(AST from, List<TableObj> out) {
    // Tag 81 is a table and 67 a join. Anything else adds no table.
    if (from.tag == 81)
      out.add((TableObj) from.value2);
    else if (from.tag == 67) {
      fromTables(from.args[0], out);
      fromTables(from.args[1], out);
    }
  }

  /**
   * {left keys, right keys} of a join: the merge key of its ON, or its USING / NATURAL columns;
   * null for none.
   */
  private static AST[] joinKeys(AST join) {
    List<TableObj> left = new ArrayList<TableObj>(), right = new ArrayList<TableObj>();
    fromTables(join.args[0], left);
    fromTables(join.args[1], right);
    if (join.intValue == 3)
      return mergeKeys(left, right, join.args[3]);
    // Without both column lists there is no key.
    if (join.args[2] == null || join.args[4] == null)
      return null;
    AST[] l = join.args[2].args, r = join.args[4].args;
    if (l.length == 0)
      return null;
    AST[] lk = new AST[l.length], rk = new AST[l.length];
    for (int k = 0; k < l.length; k++) {
      AST[] key = keyPair(left, right, l[k], r[k]);
      if (key == null)
        return null;
      lk[k] = key[0];
      rk[k] = key[1];
      // the join cursor takes each column of a side as one key at most
      for (int j = 0; j < k; j++)
        if (lk[j].intValue2 == lk[k].intValue2 || rk[j].intValue2 == rk[k].intValue2)
          return null;
    }
    return new AST[] {new AST(join.position, 84, null, lk), new AST(join.position, 84, null, rk)};
  }

  /** {left keys, right keys}: an equality of condition on a column of left and one of right; null for none. */
  private static AST[] mergeKeys(List<TableObj> left, List<TableObj> right, AST condition) {
    List<AST> terms = new ArrayList<AST>();
    splitAnd(condition, terms);
    for (int t = 0; t < terms.size(); t++) {
      AST term = terms.get(t);
      // Only the first equality pairing a column of each side becomes a key. For a.x = b.y AND a.z
      // = b.w, the key is x and y.
      AST[] key = term.tag == 6 ? keyPair(left, right, term.args[0], term.args[1]) : null;
      if (key != null)
        return new AST[] {new AST(term.position, 84, null, new AST[] {key[0]}),
                          new AST(term.position, 84, null, new AST[] {key[1]})};
    }
    return null;
  }

  /** Two columns of the same type, one of each side, as their ordinals in the rows of each side. */
  private static AST[] keyPair(List<TableObj> left, List<TableObj> right, AST a, AST b) {
    // Both sides must be column references of the same type. Both orders are tried, so b.y = a.x
    // also works.
    if (a.tag != 80 || b.tag != 80 || a.typeCode != b.typeCode)
      return null;
    AST l = columnKey(left, a), r = columnKey(right, b);
    if (l == null || r == null) {
      l = columnKey(left, b);
      r = columnKey(right, a);
    }
    return l == null || r == null ? null : new AST[] {l, r};
  }

  private static AST columnKey(List<TableObj> side, AST column) {
    ColumnObj c = (ColumnObj) column.value2;
    // The row id column (ordinal < 0) cannot be a key.
    if (c == null || c.ordinal < 0)
      return null;
    int offset = 0;
    for (int i = 0; i < side.size(); i++) {
      if (side.get(i).tableno == c.tableno)
        return new AST(column.position, 80, null, null, 0, offset + c.ordinal, null);
      offset += side.get(i).columns.length;
    }
    return null;
  }

  private static AST unwrap(AST ast) {
    // Tags 66 and 69 wrap their first argument, as eval treats them.
    while ((ast.tag == 66 || ast.tag == 69) && ast.args != null && ast.args.length > 0 && ast.args[0] != null)
      ast = ast.args[0];
    return ast;
  }

  /** The aggregates of the select items, HAVING and the aggregate list, each once. */
  private static List<AST> aggregatesOf(AST select) {
    List<AST> found = new ArrayList<AST>();
    AST[] items = select.args[1].args;
    for (int i = 0; i < items.length; i++)
      collectAggregates(items[i], found);
    collectAggregates(select.args[4], found);
    if (select.args[7].args != null) {
      for (int i = 0; i < select.args[7].args.length; i++)
        collectAggregates(select.args[7].args[i], found);
    }
    List<AST> once = new ArrayList<AST>();
    for (int i = 0; i < found.size(); i++) {
      boolean seen = false;
      for (int j = 0; j < once.size() && !seen; j++)
        seen = once.get(j) == found.get(i);
      if (!seen)
        once.add(found.get(i));
    }
    return once;
  }

  /** The same DISTINCT aggregate of the same column. */
  private static boolean sameAggregate(AST a, AST b) {
    AST x = operandOf(a), y = operandOf(b);
    // The same aggregate tag over the very same ColumnObj. Only DISTINCT aggregates are passed in,
    // so intValue is not compared.
    return a.tag == b.tag && x != null && y != null && x.tag == 80 && y.tag == 80 && x.value2 != null
        && x.value2 == y.value2;
  }

  private static AST operandOf(AST aggregate) {
    return aggregate.args == null || aggregate.args.length == 0 ? null : aggregate.args[0];
  }

  /**
   * A grouped SELECT: a ResultHandle gives the group columns, then the operands of the
   * aggregates; the sort cursor orders its rows on the group columns; the AggregateCursor makes
   * a row of each group (group columns, then the aggregates, COUNT(*) last); and a ResultHandle
   * over it computes the select items and keeps the groups passing HAVING. An AggregateCursor
   * takes one DISTINCT aggregate: each further one gets an AggregateCursor of its own, joined to
   * the first on the group columns.
   */
  private Cursor groupCursor(Cursor source, AST where, boolean several, AST select) {
    AST[] groupBy = select.args[3] == null || select.args[3].args == null ? new AST[0] : select.args[3].args;
    List<AST> found = aggregatesOf(select);
    // the DISTINCT aggregates, the same one written again with the first of them
    List<List<AST>> distincts = new ArrayList<List<AST>>();
    for (int i = 0; i < found.size(); i++) {
      AST a = found.get(i);
      // COUNT(*) (no operand) and non-DISTINCT aggregates are skipped here.
      if (operandOf(a) == null || a.intValue == 0)
        continue;
      List<AST> same = null;
      for (int d = 0; d < distincts.size() && same == null; d++)
        if (sameAggregate(distincts.get(d).get(0), a))
          same = distincts.get(d);
      if (same == null)
        distincts.add(same = new ArrayList<AST>());
      same.add(a);
    }
    int g = groupBy.length;
    Cursor groups = null;
    AST having = select.args[4];
    int offset = 0;
    // The first pass always runs, even with no DISTINCT aggregates. It alone also carries the
    // non-DISTINCT aggregates and COUNT(*).
    for (int d = 0; d == 0 || d < distincts.size(); d++) {
      // a DISTINCT aggregate comes first: the AggregateCursor skips it on a row whose group columns
      // and operand equal the row's before (sameColumnData), the rows being sorted on them too
      List<AST> aggregates = new ArrayList<AST>();
      boolean distinct = d < distincts.size();
      if (distinct)
        aggregates.add(distincts.get(d).get(0));
      for (int i = 0; i < found.size() && d == 0; i++)
        if (operandOf(found.get(i)) != null && found.get(i).intValue == 0)
          aggregates.add(found.get(i));
      // realCount counts the aggregates with an operand. COUNT(*) goes after them and gets no
      // column in exprs.
      int realCount = aggregates.size();
      for (int i = 0; i < found.size() && d == 0; i++)
        if (operandOf(found.get(i)) == null)
          aggregates.add(found.get(i));
      AST[] exprs = new AST[g + realCount];
      for (int i = 0; i < exprs.length; i++) {
        AST expr = i < g ? unwrap(groupBy[i]) : operandOf(aggregates.get(i - g));
        AST column = new AST(expr.position, 69, "G" + i, new AST[] {expr});
        column.typeCode = expr.typeCode;
        column.precision = expr.precision;
        exprs[i] = column;
      }
      Cursor rows = new ResultHandle(source, this, exprs, where, several, false);
      // A DISTINCT pass also sorts on its operand (column g), so that equal operands are adjacent.
      int sorted = distinct ? g + 1 : g;
      if (sorted > 0) {
        int[] keys = new int[sorted];
        String[] names = new String[sorted];
        for (int k = 0; k < sorted; k++) {
          keys[k] = k;
          names[k] = "KEY" + k;
        }
        rows = connection.createSortCursor(rows, null, null, new SortDescriptor(null, names, new boolean[sorted], null, 0),
                                           keys, null, false, false, true);
      }
      // The aggregate cursor makes one row of no rows; a grouped query has none then.
      if (g > 0 && rows.getRowCount() == 0)
        having = new AST(select.position, 48, null, null, 0, 0, null);
      AST[] list = aggregates.toArray(new AST[aggregates.size()]);
      // Each aggregate is placed at its column in the combined group row. For example, with g = 2
      // and three aggregates in the first pass, they take ordinals 2, 3 and 4, and offset becomes
      // 5. A second pass's DISTINCT aggregate then sits at 5 + 2 = 7.
      for (int a = 0; a < list.length; a++)
        list[a].intValue2 = offset + g + a;
      for (int a = 1; distinct && a < distincts.get(d).size(); a++)
        distincts.get(d).get(a).intValue2 = offset + g;
      Cursor aggregated = new AggregateCursor(rows, this, realCount, g, list, !distinct, g == 0);
      offset += g + list.length;
      if (groups == null)
        groups = aggregated;
      else if (g == 0)
        groups = connection.createCrossProductCursor(new Cursor[] {groups, aggregated});
      else {
        AST[] left = new AST[g], right = new AST[g];
        for (int k = 0; k < g; k++) {
          // Group column k on each side, counted within that side's own row.
          left[k] = new AST(select.position, 80, null, null, 0, k, null);
          right[k] = new AST(select.position, 80, null, null, 0, k, null);
        }
        groups = new SqlInnerJoinCursor(null, new Cursor[] {groups, aggregated}, left, right, this);
      }
    }
    // The rows are sorted (read): the group columns are now read from the aggregate rows.
    for (int k = 0; k < g; k++)
      ((ColumnObj) unwrap(groupBy[k]).value2).cursorOrdinal = k;
    return new ResultHandle(groups, this, select.args[1].args, having, true, false);
  }

  /**
   * The cursor a table got when the statement was prepared does not see the rows written since
   * through other data sets of the table: each run reads the table through a new cursor.
   */
  private void reopen(AST from) {
    if (from.tag == 67) {
      reopen(from.args[0]);
      reopen(from.args[1]);
    } else if (from.tag == 81) {
      TableObj table = (TableObj) from.value2;
      // The cursor of the last run is released before the new one is opened.
      table.release();
      table.cursor = SqlHelp.openCursor(session, table.label.toString());
      table.dataSet = SqlHelp.getDataSetOf(table.cursor);
      table.dataSet.addAccessListener(table);
    }
  }

  // ---------------------------------------------------------------- INSERT / UPDATE / DELETE

  private int executeInsert(State state, AST ast) {
    TableObj table = (TableObj) ast.args[0].value2;
    AST source = ast.args[2];
    AST[] targets = ast.args[1] == null ? null : ast.args[1].args;
    List<Variant[]> values = new ArrayList<Variant[]>();
    if (source != null && source.tag == 61) {
      // all rows are read before the first is written (the table may be the one read)
      values = readAll(selectCursor(state, source));
    } else {
      AST[] exprs = source == null ? new AST[0] : source.args;
      // VALUES has no current row, so column references read as null.
      currentHandle = null;
      row = null;
      Variant[] r = new Variant[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
        r[i] = new Variant();
        if (exprs[i] == null)
          r[i].setAssignedNull();
        else
          r[i].setVariant(eval(exprs[i]));
      }
      values.add(r);
    }
    StorageDataSet ds = openTable(table.label.toString());
    try {
      int[] map = mapColumns(table, ds);
      int count = 0;
      for (int i = 0; i < values.size(); i++) {
        Variant[] r = values.get(i);
        DataRow dataRow = new DataRow(ds);
        // With no column list, values fill columns by position, and values beyond the last column
        // are dropped.
        int n = targets == null ? Math.min(r.length, table.columns.length) : targets.length;
        for (int c = 0; c < n; c++) {
          int ordinal = targets == null ? c : targets[c].intValue2;
          Variant v = r[c];
          // An unassigned null leaves the column unset in the DataRow.
          if (v == null || v.isUnassignedNull())
            continue;
          ColumnObj col = table.columns[ordinal];
          int type = col.column.getDataType();
          if (!v.isNull() && v.getType() != type)
            ConvertVariant.convertVariant(v, type, type == 10 ? col.column.getScale() : -1, ast.position);
          dataRow.setVariant(map[ordinal], v);
        }
        ds.addRow(dataRow);
        count++;
      }
      return count;
    } finally {
      // Closed even when a row fails; rows added before it stay added.
      ds.close();
    }
  }

  private static List<Variant[]> readAll(Cursor c) {
    List<Variant[]> rows = new ArrayList<Variant[]>();
    int n = c.getColumnCount();
    if (c.first()) {
      do {
        Variant[] r = new Variant[n];
        for (int i = 0; i < n; i++) {
          r[i] = new Variant();
          r[i].setVariant(c.getValue(i));
        }
        rows.add(r);
      } while (c.next());
    }
    c.close();
    return rows;
  }

  /** The positions of the rows of table that pass where, read with their values. */
  private List<Integer> matchingRows(TableObj table, StorageDataSet ds, int[] map, AST where,
                                     List<Variant[]> rowValues) {
    List<Integer> out = new ArrayList<Integer>();
    currentHandle = null;
    // Sized so that row[tableno] indexes directly; the other slots stay null.
    row = new Variant[table.tableno + 1][];
    rowIds = new long[table.tableno + 1];
    if (ds.first()) {
      do {
        try {
          // Locked before it is read, so the values and WHERE see the row as held.
          connection.lockRow(ds, ds.getInternalRow());
        } catch (TxException held) {
          if (held.getErrorCode() != TxException.ROW_LOCK_TIMEOUT)
            throw held;
          // waited for as the read would wait (a second wait is the QueryEngine's); the rows may
          // have changed or gone as that connection ended, so the QueryEngine runs the statement
          // again on them
          connection.lockRow(held);
          throw held;
        }
        row[table.tableno] = readRow(ds, map);
        rowIds[table.tableno] = ds.getRow();
        if (where == null || isTrue(eval(where))) {
          out.add(Integer.valueOf(ds.getRow()));
          if (rowValues != null)
            rowValues.add(row[table.tableno]);
        }
      } while (ds.next());
    }
    return out;
  }

  private int executeUpdate(AST ast) {
    TableObj table = (TableObj) ast.args[0].value2;
    AST[] sets = ast.args[1].args;
    StorageDataSet ds = openTable(table.label.toString());
    try {
      int[] map = mapColumns(table, ds);
      List<Variant[]> old = new ArrayList<Variant[]>();
      List<Integer> positions = matchingRows(table, ds, map, ast.args[2], old);
      // New values are computed from the old rows before any row is written.
      List<Variant[]> changes = new ArrayList<Variant[]>();
      for (int i = 0; i < positions.size(); i++) {
        row[table.tableno] = old.get(i);
        rowIds[table.tableno] = positions.get(i).intValue();
        Variant[] change = new Variant[sets.length];
        for (int s = 0; s < sets.length; s++) {
          if (sets[s].tag != 89)
            continue; // the row id item
          change[s] = new Variant();
          change[s].setVariant(eval(sets[s].args[0]));
        }
        changes.add(change);
      }
      for (int i = 0; i < positions.size(); i++) {
        ds.goToRow(positions.get(i).intValue());
        Variant[] change = changes.get(i);
        for (int s = 0; s < sets.length; s++) {
          if (change[s] == null)
            continue;
          ColumnObj col = table.columns[sets[s].intValue2];
          int type = col.column.getDataType();
          Variant v = change[s];
          if (!v.isNull() && v.getType() != type)
            ConvertVariant.convertVariant(v, type, type == 10 ? col.column.getScale() : -1, sets[s].position);
          // Made an assigned null so that it is written as NULL.
          if (v.isNull())
            v.setAssignedNull();
          ds.setVariant(map[sets[s].intValue2], v);
        }
        // Each changed row is posted on its own.
        ds.post();
      }
      return positions.size();
    } finally {
      ds.close();
    }
  }

  private int executeDelete(AST ast) {
    TableObj table = (TableObj) ast.args[0].value2;
    StorageDataSet ds = openTable(table.label.toString());
    try {
      int[] map = mapColumns(table, ds);
      List<Integer> positions = matchingRows(table, ds, map, ast.args[1], null);
      // From the last to the first, so the positions still to delete do not move.
      for (int i = positions.size() - 1; i >= 0; i--) {
        ds.goToRow(positions.get(i).intValue());
        ds.deleteRow();
      }
      return positions.size();
    } finally {
      ds.close();
    }
  }

  // ---------------------------------------------------------------- evaluation

  /**
   * Evaluates ast into result.
   */
  void evaluate(AST ast) {
    Variant v = eval(ast);
    result.setVariant(v);
  }

  /**
   * result holds a constant compared (operator op) with a column of type typeCode. Returns -1
   * when result now holds the constant converted to the column's type, -2 to keep both sides.
   */
  int convertComparison(int typeCode, int precision, int op, int pos) {
    // Keeps both sides when the constant is null, the column type is unknown (≤ 1), or the types
    // already match. Decimals (10) are still converted.
    if (result.isNull() || typeCode <= 1 || result.getType() == typeCode && typeCode != 10)
      return -2;
    Variant v = new Variant();
    v.setVariant(result);
    try {
      ConvertVariant.convertVariant(v, typeCode, -1, pos);
    } catch (RuntimeException e) {
      return -2;
    }
    // A conversion that loses the value (2.5 to an int column) keeps both sides as they are.
    try {
      if (SqlType.isNumericType(typeCode) && SqlType.isNumericType(result.getType())
          && ConvertVariant.asDecimal(v).compareTo(ConvertVariant.asDecimal(result)) != 0)
        return -2;
    } catch (RuntimeException e) {
      return -2;
    }
    result.setVariant(v);
    return -1;
  }

  private static Variant nullValue() {
    Variant v = new Variant();
    v.setAssignedNull();
    return v;
  }

  private static Variant bool(boolean b) {
    Variant v = new Variant();
    v.setBoolean(b);
    return v;
  }

  private Variant columnValue(AST ast) {
    ColumnObj col = (ColumnObj) ast.value2;
    if (col == null)
      QueryError.throwUnknownColumn(ast.position, ((Object[]) ast.value)[0]);
    // The row is looked up in order: current handle, then join row, then UPDATE/DELETE row.
    // Without any of them a column reads as null.
    if (currentHandle != null) {
      Variant v = new Variant();
      v.setVariant(currentHandle.getColumnValue(col));
      return v;
    }
    if (joinRow != null) {
      int offset = 0;
      // The column's table must be among joinTables, or this runs past the list.
      for (int i = 0; joinTables.get(i).tableno != col.tableno; i++)
        offset += joinTables.get(i).columns.length;
      Variant v = new Variant();
      v.setVariant(joinRow.getValue(offset + col.ordinal));
      return v;
    }
    if (row != null) {
      // Tables other than the one being updated or deleted read as null.
      if (col.tableno >= row.length || row[col.tableno] == null)
        return nullValue();
      Variant v = new Variant();
      // A negative ordinal reads the row id.
      if (col.ordinal < 0)
        v.setLong(rowIds[col.tableno]);
      else
        v.setVariant(row[col.tableno][col.ordinal]);
      return v;
    }
    return nullValue();
  }

  private Variant literal(AST ast) {
    Variant v = new Variant();
    // Tags 38 to 55 map to types 1 to 18; for example, tag 47 is a decimal (10).
    int type = ast.tag - 37;
    Object value = ast.value;
    switch (type) {
      case 1:
        v.setAssignedNull();
        break;
      case 2:
        v.setByte((byte) ast.intValue);
        break;
      case 3:
        v.setShort((short) ast.intValue);
        break;
      case 4:
        v.setInt(ast.intValue);
        break;
      case 5:
        v.setLong(((Number) value).longValue());
        break;
      case 6:
        v.setFloat(((Number) value).floatValue());
        break;
      case 7:
        v.setDouble(((Number) value).doubleValue());
        break;
      case 10:
        v.setBigDecimal(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
        break;
      case 11:
        v.setBoolean(ast.intValue != 0);
        break;
      case 12:
      case 18:
        if (value instanceof java.io.InputStream) {
          java.io.InputStream in = (java.io.InputStream) value;
          try {
            // Rewound so that the same stream parameter can be read on each run; a failed rewind
            // is ignored.
            in.reset();
          } catch (java.io.IOException e) {
          }
          v.setInputStream(in);
        } else if (value instanceof byte[])
          v.setByteArray((byte[]) value, ((byte[]) value).length);
        else
          v.setAssignedNull();
        break;
      case 13:
        // A null value is CURRENT_DATE, taken when evaluated; the same holds for the time and
        // timestamp below.
        v.setDate(value == null ? new Date(System.currentTimeMillis())
                  : value instanceof Date ? (Date) value : Date.valueOf(value.toString().trim()));
        break;
      case 14:
        v.setTime(value == null ? new Time(System.currentTimeMillis())
                  : value instanceof Time ? (Time) value : Time.valueOf(value.toString().trim()));
        break;
      case 15:
        v.setTimestamp(value == null ? new Timestamp(System.currentTimeMillis())
                       : value instanceof Timestamp ? (Timestamp) value : Timestamp.valueOf(value.toString().trim()));
        break;
      case 16:
        if (value == null)
          v.setAssignedNull();
        else
          v.setString(value.toString());
        break;
      case 17:
        v.setObject(value);
        break;
      default:
        if (value == null)
          v.setAssignedNull();
        else
          v.setObject(value);
        break;
    }
    return v;
  }

  /**
   * Evaluates ast into a new Variant.
   */
  Variant eval(AST ast) {
    if (ast == null)
      return nullValue();
    int tag = ast.tag;
    if (tag >= 38 && tag <= 55)
      return literal(ast);
    switch (tag) {
      case 1: { // OR
        Variant a = eval(ast.args[0]);
        // The true operand itself is returned.
        if (isTrue(a))
          return a;
        Variant b = eval(ast.args[1]);
        if (isTrue(b))
          return b;
        if (a.isNull() || b.isNull())
          return nullValue();
        return bool(false);
      }
      case 2: { // AND
        Variant a = eval(ast.args[0]);
        // A false side decides even when the other is null: FALSE AND NULL is false, TRUE AND NULL
        // is null.
        if (!a.isNull() && !a.getBoolean())
          return bool(false);
        Variant b = eval(ast.args[1]);
        if (!b.isNull() && !b.getBoolean())
          return bool(false);
        if (a.isNull() || b.isNull())
          return nullValue();
        return bool(true);
      }
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8: {
        Variant a = eval(ast.args[0]);
        Variant b = eval(ast.args[1]);
        if (a.isNull() || b.isNull())
          return nullValue();
        int c = compare(a, b, ast.position);
        switch (tag) {
          case 3: return bool(c != 0);
          case 4: return bool(c < 0);
          case 5: return bool(c <= 0);
          case 6: return bool(c == 0);
          case 7: return bool(c >= 0);
          default: return bool(c > 0);
        }
      }
      case 9:
      case 10:
      case 11:
      case 12: {
        Variant a = eval(ast.args[0]);
        Variant b = eval(ast.args[1]);
        Variant out = new Variant();
        if (a.isNull() || b.isNull()) {
          out.setAssignedNull();
          return out;
        }
        arith(tag, a, b, out, ast.typeCode, ast.position);
        return out;
      }
      case 13: { // ||
        Variant a = eval(ast.args[0]);
        Variant b = eval(ast.args[1]);
        if (a.isNull() || b.isNull())
          return nullValue();
        Variant out = new Variant();
        out.setString(ConvertVariant.asString(a) + ConvertVariant.asString(b));
        return out;
      }
      case 14: { // POSITION(a IN b)
        Variant a = eval(ast.args[0]);
        Variant b = eval(ast.args[1]);
        if (a.isNull() || b.isNull())
          return nullValue();
        Variant out = new Variant();
        // 1-based, with 0 when not found. POSITION('b' IN 'abc') is 2; an empty search string
        // gives 1.
        out.setInt(ConvertVariant.asString(b).indexOf(ConvertVariant.asString(a)) + 1);
        return out;
      }
      case 15:
      case 16:
      case 17: { // TRIM BOTH / LEADING / TRAILING (char, string)
        Variant c = eval(ast.args[0]);
        Variant s = eval(ast.args[1]);
        if (c.isNull() || s.isNull())
          return nullValue();
        String chars = ConvertVariant.asString(c);
        if (chars.length() != 1)
          QueryError.throwInvalidTrim(ast.position);
        char ch = chars.charAt(0);
        String str = ConvertVariant.asString(s);
        int start = 0, end = str.length();
        // Tag 15 trims both ends, 16 leading only, 17 trailing only.
        if (tag != 17)
          while (start < end && str.charAt(start) == ch)
            start++;
        if (tag != 16)
          while (end > start && str.charAt(end - 1) == ch)
            end--;
        Variant out = new Variant();
        out.setString(str.substring(start, end));
        return out;
      }
      case 18: // unary +
        return eval(ast.args[0]);
      case 19: { // unary -
        Variant a = eval(ast.args[0]);
        if (a.isNull())
          return a;
        Variant out = new Variant();
        Variant zero = new Variant();
        zero.setInt(0);
        // Computed as 0 - a in the node's type, or in a's type when the node has none.
        arith(10, zero, a, out, ast.typeCode > 1 ? ast.typeCode : a.getType(), ast.position);
        return out;
      }
      case 20: { // NOT
        Variant a = eval(ast.args[0]);
        if (a.isNull())
          return a;
        return bool(!a.getBoolean());
      }
      case 21:
      case 22:
      case 23: {
        Variant a = eval(ast.args[0]);
        if (a.isNull())
          return a;
        String s = ConvertVariant.asString(a);
        Variant out = new Variant();
        if (tag == 21)
          out.setString(s.toLowerCase());
        else if (tag == 22)
          out.setString(s.toUpperCase());
        else
          out.setInt(s.length());
        return out;
      }
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29: { // EXTRACT YEAR .. SECOND
        Variant a = eval(ast.args[0]);
        if (a.isNull())
          return a;
        Calendar cal = Calendar.getInstance();
        int t = a.getType();
        // A string is read as a timestamp first.
        if (t == 16) {
          a.setAsTimestamp(a);
          t = 15;
        }
        if (t < 13 || t > 15)
          QueryError.throwCannotExtract(ast.position, SessionContext.extractFieldName(tag), Variant.typeName(t));
        // Fields are taken in the default time zone.
        cal.setTimeInMillis(a.getAsLong());
        int field;
        switch (tag) {
          case 24: field = cal.get(Calendar.YEAR); break;
          // Calendar months count from 0.
          case 25: field = cal.get(Calendar.MONTH) + 1; break;
          case 26: field = cal.get(Calendar.DAY_OF_MONTH); break;
          case 27: field = cal.get(Calendar.HOUR_OF_DAY); break;
          case 28: field = cal.get(Calendar.MINUTE); break;
          default: field = cal.get(Calendar.SECOND); break;
        }
        Variant out = new Variant();
        out.setInt(field);
        return out;
      }
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37: { // IS [NOT] TRUE / FALSE / NULL / UNKNOWN
        Variant a = eval(ast.args[0]);
        boolean r;
        // Tags 34 to 37 are the NOT forms of 30 to 33. For example, 35 (IS NOT FALSE) is 31
        // negated.
        switch (tag <= 33 ? tag : tag - 4) {
          case 30: r = !a.isNull() && a.getBoolean(); break;
          case 31: r = !a.isNull() && !a.getBoolean(); break;
          default: r = a.isNull(); break;
        }
        return bool(tag <= 33 ? r : !r);
      }
      case 56:
      case 57:
      case 58:
      case 59:
      case 60: {
        // An aggregate can only be read from the aggregate row, at the column groupCursor gave it
        // in intValue2.
        if (currentHandle != null && ast.intValue2 >= 0) {
          Variant out = new Variant();
          out.setVariant(currentHandle.getCursorValue(ast.intValue2));
          return out;
        }
        QueryError.throwNoAggregators(ast.position);
        return null;
      }
      case 66:
      case 69:
        return eval(ast.args[0]);
      case 80:
        return columnValue(ast);
      case 82: { // CAST
        Variant a = eval(ast.args[0]);
        Variant out = new Variant();
        out.setVariant(a);
        if (!out.isNull() && ast.typeCode > 1)
          ConvertVariant.convertVariant(out, ast.typeCode, ast.typeCode == 10 ? ast.precision : -1, ast.position);
        return out;
      }
      case 83: { // SUBSTRING(value FROM start [FOR length])
        Variant s = eval(ast.args[0]);
        Variant st = eval(ast.args[1]);
        Variant ln = ast.args[2] == null ? null : eval(ast.args[2]);
        if (s.isNull() || st.isNull() || ln != null && ln.isNull())
          return nullValue();
        String str = ConvertVariant.asString(s);
        long start = st.getAsLong();
        long end;
        if (ln != null) {
          long len = ln.getAsLong();
          if (len < 0)
            QueryError.throwSubstringNegative(ast.position);
          end = start + len;
        } else
          end = str.length() + 1;
        long from = Math.max(start, 1);
        long to = Math.min(end, str.length() + 1);
        Variant out = new Variant();
        // For example, 'hello' FROM 0 FOR 3 covers positions 1 to 2 and gives "he"; FROM 10 gives
        // "".
        out.setString(from >= to ? "" : str.substring((int) from - 1, (int) to - 1));
        return out;
      }
      case 86: { // parameter
        Variant out = new Variant();
        if (ast.variant != null)
          out.setVariant(ast.variant);
        // An unbound parameter reads as SQL NULL.
        if (out.isUnassignedNull())
          out.setAssignedNull();
        return out;
      }
      case 87: { // BETWEEN
        Variant v = eval(ast.args[0]);
        Variant lo = eval(ast.args[1]);
        Variant hi = eval(ast.args[2]);
        if (v.isNull() || lo.isNull() || hi.isNull())
          return nullValue();
        // Inclusive on both ends; lo > hi is always false.
        return bool(compare(lo, v, ast.position) <= 0 && compare(v, hi, ast.position) <= 0);
      }
      case 88: { // LIKE
        Variant v = eval(ast.args[0]);
        Variant p = eval(ast.args[1]);
        Variant e = ast.args[2] == null ? null : eval(ast.args[2]);
        if (v.isNull() || p.isNull() || e != null && e.isNull())
          return nullValue();
        char escape = 0;
        if (e != null) {
          String es = ConvertVariant.asString(e);
          if (es.length() != 1)
            QueryError.throwInvalidEscape(ast.position);
          escape = es.charAt(0);
        }
        String pattern = ConvertVariant.asString(p);
        // The escape character (0 for none) goes before the pattern, so the same pattern with a
        // different escape is cached apart.
        String key = escape + pattern;
        PatternMatch match = patterns.get(key);
        if (match == null) {
          match = QueryEngine.createPatternMatch(ast.args[1].position, pattern, escape);
          // The cache is emptied whole once it passes 64 entries.
          if (patterns.size() > 64)
            patterns.clear();
          patterns.put(key, match);
        }
        return bool(match.match(ConvertVariant.asString(v)));
      }
      case 84: // a list: its first element
        return ast.args == null || ast.args.length == 0 ? nullValue() : eval(ast.args[0]);
      default:
        QueryError.throwInternalParserError();
        return null;
    }
  }

  /**
   * Compares two non-null values, converting a string to the type of the other side.
   */
  int compare(Variant a, Variant b, int pos) {
    if (a.isNull() || b.isNull())
      return a.compareTo(b);
    int ta = a.getType(), tb = b.getType();
    if (ta != tb) {
      // A string is converted to the other side's type; a string that does not convert throws.
      if (ta == 16 && tb != 16) {
        Variant c = new Variant();
        c.setVariant(a);
        ConvertVariant.convertVariant(c, tb, -1, pos);
        return c.compareTo(b);
      }
      if (tb == 16 && ta != 16) {
        Variant c = new Variant();
        c.setVariant(b);
        ConvertVariant.convertVariant(c, ta, -1, pos);
        return a.compareTo(c);
      }
      // Date, time and timestamp of different kinds compare directly.
      if (ta >= 13 && ta <= 15 && tb >= 13 && tb <= 15)
        return a.compareTo(b);
    }
    if (ta == 11 && tb == 11)
      return Boolean.compare(a.getBoolean(), b.getBoolean());
    if (ta == 12 || ta == 17 || tb == 12 || tb == 17) {
      Object x = a.getObject(), y = b.getObject();
      if (x instanceof Comparable && y != null && x.getClass() == y.getClass())
        return ((Comparable) x).compareTo(y);
      // Values that cannot be ordered give 0 when equal and 1 otherwise; only equality is
      // meaningful.
      return x == null ? (y == null ? 0 : -1) : x.equals(y) ? 0 : 1;
    }
    return a.compareTo(b);
  }

  /**
   * out = a op b (9 +, 10 -, 11 *, 12 /) in the type typeCode. Dates take a number of days.
   */
  void arith(int op, Variant a, Variant b, Variant out, int typeCode, int pos) {
    int ta = a.getType(), tb = b.getType();
    if (ta >= 13 && ta <= 15 || tb >= 13 && tb <= 15) {
      dateArith(op, a, b, out, pos);
      return;
    }
    int type = typeCode;
    if (type <= 1 || type == 11 || type == 16) {
      // Without a usable node type, the widest operand type is used, with a string counted as
      // double (7). Types 8 and 9 become decimal (10).
      type = Math.max(ta == 16 ? 7 : ta, tb == 16 ? 7 : tb);
      if (type == 8 || type == 9)
        type = 10;
    }
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5: {
        long x = a.getAsLong(), y = b.getAsLong();
        long r;
        switch (op) {
          case 9: r = x + y; break;
          case 10: r = x - y; break;
          case 11: r = x * y; break;
          default:
            if (y == 0)
              QueryError.throwDivisionByZero(pos);
            r = x / y;
            break;
        }
        if (type == 5)
          out.setLong(r);
        else {
          if (r < Integer.MIN_VALUE || r > Integer.MAX_VALUE)
            QueryError.throwNumericOverflow(pos);
          if (type == 2)
            out.setByte((byte) r);
          else if (type == 3)
            out.setShort((short) r);
          else
            out.setInt((int) r);
        }
        return;
      }
      case 6:
      case 7: {
        double x = ConvertVariant.asDouble(a), y = ConvertVariant.asDouble(b);
        double r;
        switch (op) {
          case 9: r = x + y; break;
          case 10: r = x - y; break;
          case 11: r = x * y; break;
          default:
            if (y == 0)
              QueryError.throwDivisionByZero(pos);
            r = x / y;
            break;
        }
        if (type == 6)
          out.setFloat((float) r);
        else
          out.setDouble(r);
        return;
      }
      default: {
        BigDecimal x = ConvertVariant.asDecimal(a), y = ConvertVariant.asDecimal(b);
        BigDecimal r;
        switch (op) {
          case 9: r = x.add(y); break;
          case 10: r = x.subtract(y); break;
          case 11: r = x.multiply(y); break;
          default:
            if (y.signum() == 0)
              QueryError.throwDivisionByZero(pos);
            // The scale is at least 10: 1 / 3 gives 0.3333333333.
            r = x.divide(y, Math.max(Math.max(x.scale(), y.scale()), 10), java.math.RoundingMode.HALF_UP);
            break;
        }
        out.setBigDecimal(r);
        return;
      }
    }
  }

  private static final long DAY = 24L * 60 * 60 * 1000;

  private void dateArith(int op, Variant a, Variant b, Variant out, int pos) {
    int ta = a.getType(), tb = b.getType();
    boolean da = ta >= 13 && ta <= 15, db = tb >= 13 && tb <= 15;
    if (da && db && op == 10) { // the days between two dates
      // Whole days, truncated toward zero.
      out.setInt((int) ((a.getAsLong() - b.getAsLong()) / DAY));
      return;
    }
    // date + n, date - n and n + date are allowed; n - date and the other operators are errors.
    if (da && !db && (op == 9 || op == 10) || db && !da && op == 9) {
      Variant date = da ? a : b;
      // Fractional days are truncated: 1.5 adds one day.
      long days = (long) ConvertVariant.asDouble(da ? b : a);
      long millis = date.getAsLong() + (op == 10 ? -days : days) * DAY;
      switch (date.getType()) {
        case 13: out.setDate(new Date(millis)); break;
        case 14: out.setTime(new Time(millis)); break;
        default: out.setTimestamp(new Timestamp(millis)); break;
      }
      return;
    }
    QueryError.throwParamTypesUnsupported(pos, SqlParserBase.tokenText(op),
        new Object[] {Variant.typeName(ta), Variant.typeName(tb)});
  }
}
