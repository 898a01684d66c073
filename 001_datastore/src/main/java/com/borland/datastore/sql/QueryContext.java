package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.SqlGroupCursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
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
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Runs resolved statements (execute) and evaluates expression trees (evaluate) for a
 * QueryEngine ("model") and, for constant folding, for a SessionContext ("evaluator").
 *
 * Tables are read and written through TableDataSets opened on the store by name. The rows of a
 * SELECT are joined, filtered, grouped, ordered and made distinct here, and handed back as a
 * ResultRows cursor. While an expression is evaluated, a column reference reads the current
 * row of its table number (row), or, when no row is set, the current ResultHandle.
 */
class QueryContext {

  SqlHelp connection;
  DataStoreConnection session;
  Variant result = new Variant();
  ResultHandle currentHandle;

  /** Current row: the values of each table number of the scope, null for an absent side. */
  private Variant[][] row;
  /** The row id (position in its data set) of each table number of the current row. */
  private long[] rowIds;
  /** The aggregate values of the current group. */
  private IdentityHashMap<AST, Variant> groupValues;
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
      ((TableObj) ast.value2).keyed = active;
    if (ast.args != null) {
      for (int i = 0; i < ast.args.length; i++)
        setActive(ast.args[i], active);
    }
  }

  // ------------------------------------------------------------------ execution

  void execute(State state) {
    AST ast = state.ast;
    state.contextObject = connection.getRoMonitor();
    if (state.resultCursor != null) {
      state.resultCursor.close();
      state.resultCursor = null;
    }
    state.updateCount = 0;
    if (ast == null)
      return;
    switch (ast.tag) {
      case 61:
        state.resultCursor = throughCursors(ast) ? selectCursor(state, ast) : executeSelect(ast);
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
          tm.dropIndex2((InternedString) ast.value, (InternedString) ast.value2);
        else
          tm.dropTable((InternedString) ast.value);
        break;
      case 94: { // ALTER TABLE
        Object[] extra = ast.extra instanceof Object[] ? (Object[]) ast.extra : new Object[4];
        Object[] cols = ast.value2 instanceof Object[] ? (Object[]) ast.value2 : new Object[2];
        Vector dropCols = vector(extra[0]);
        Vector dropDefaults = vector(extra[1]);
        Vector addConstraints = vector(extra[2]);
        Vector dropConstraints = vector(extra[3]);
        InternedString table = (InternedString) ast.value;
        tm.restructureTable(table, (Column[]) cols[0], dropCols, dropDefaults, (Column[]) cols[1],
                            addConstraints, dropConstraints);
        for (int i = 0; i < addConstraints.size(); i++)
          tm.createIndex(table, addConstraints.elementAt(i));
        break;
      }
      case 95: { // a list of tables to lock
        AST[] tables = ast.args[0].args;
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

  /** The rows of one table: values and row ids. */
  private static final class TableRows {
    List<Variant[]> values = new ArrayList<Variant[]>();
    List<Long> ids = new ArrayList<Long>();
  }

  private TableRows readTable(TableObj table) {
    StorageDataSet ds = openTable(table.label.toString());
    try {
      int[] map = mapColumns(table, ds);
      TableRows rows = new TableRows();
      if (ds.first()) {
        do {
          rows.values.add(readRow(ds, map));
          rows.ids.add(Long.valueOf(ds.getRow()));
        } while (ds.next());
      }
      return rows;
    } finally {
      ds.close();
    }
  }

  // ---------------------------------------------------------------- SELECT

  /** A combined row of the FROM clause: the values and row id of each table number. */
  private static final class Row {
    Variant[][] values;
    long[] ids;

    Row(int n) {
      values = new Variant[n][];
      ids = new long[n];
    }

    Row copy() {
      Row r = new Row(values.length);
      System.arraycopy(values, 0, r.values, 0, values.length);
      System.arraycopy(ids, 0, r.ids, 0, ids.length);
      return r;
    }

    void merge(Row other) {
      for (int i = 0; i < values.length; i++) {
        if (other.values[i] != null) {
          values[i] = other.values[i];
          ids[i] = other.ids[i];
        }
      }
    }
  }

  private static int maxTableNo(AST from) {
    if (from == null)
      return -1;
    if (from.tag == 81)
      return ((TableObj) from.value2).tableno;
    int max = -1;
    if (from.args != null) {
      for (int i = 0; i < from.args.length; i++) {
        if (from.args[i] != null && (from.args[i].tag == 81 || from.args[i].tag == 67 || from.args[i].tag == 84))
          max = Math.max(max, maxTableNo(from.args[i]));
      }
    }
    return max;
  }

  private static void tablesOf(AST from, List<Integer> out) {
    if (from.tag == 81)
      out.add(Integer.valueOf(((TableObj) from.value2).tableno));
    else if (from.tag == 67) {
      tablesOf(from.args[0], out);
      tablesOf(from.args[1], out);
    }
  }

  private List<Row> rowsOf(AST from, int n) {
    List<Row> out = new ArrayList<Row>();
    if (from.tag == 81) {
      TableObj table = (TableObj) from.value2;
      TableRows rows = readTable(table);
      for (int i = 0; i < rows.values.size(); i++) {
        Row r = new Row(n);
        r.values[table.tableno] = rows.values.get(i);
        r.ids[table.tableno] = rows.ids.get(i).longValue();
        out.add(r);
      }
      return out;
    }
    if (from.tag != 67)
      QueryError.throwInvalidTableRef(from.position);
    List<Row> left = rowsOf(from.args[0], n);
    List<Row> right = rowsOf(from.args[1], n);
    int type = from.intValue2;
    int kind = from.intValue;
    boolean leftOuter = type == 2 || type == 3;
    boolean rightOuter = type == 4 || type == 3;
    boolean[] rightMatched = new boolean[right.size()];
    AST[] key = null;
    if (kind == 3) {
      List<AST> terms = new ArrayList<AST>();
      splitAnd(from.args[3], terms);
      key = equiKey(terms, tableBits(from.args[0]), tableBits(from.args[1]));
    } else if ((kind == 1 || kind == 2) && from.args[2] != null && from.args[4] != null
               && hashable(from.args[2].args[0], from.args[4].args[0]))
      key = new AST[] {from.args[2].args[0], from.args[4].args[0]};
    HashMap<Object, List<Integer>> index = key == null ? null : hashRows(right, key[1]);
    for (int i = 0; i < left.size(); i++) {
      boolean matched = false;
      List<Integer> candidates = candidates(index, key, left.get(i));
      int count = candidates == null ? right.size() : candidates.size();
      for (int c = 0; c < count; c++) {
        int j = candidates == null ? c : candidates.get(c).intValue();
        Row r = left.get(i).copy();
        r.merge(right.get(j));
        if (joinMatches(from, kind, r)) {
          out.add(r);
          matched = true;
          rightMatched[j] = true;
        }
      }
      if (!matched && leftOuter)
        out.add(left.get(i).copy());
    }
    if (rightOuter) {
      for (int j = 0; j < right.size(); j++) {
        if (!rightMatched[j])
          out.add(right.get(j).copy());
      }
    }
    return out;
  }

  private boolean joinMatches(AST join, int kind, Row r) {
    setRow(r);
    if (kind == 3) {
      if (join.args[3] == null)
        return true;
      return isTrue(eval(join.args[3]));
    }
    if ((kind == 1 || kind == 2) && join.args[2] != null && join.args[4] != null) {
      AST[] l = join.args[2].args;
      AST[] rr = join.args[4].args;
      for (int i = 0; i < l.length; i++) {
        Variant a = eval(l[i]);
        Variant b = eval(rr[i]);
        if (a.isNull() || b.isNull() || compare(a, b, join.position) != 0)
          return false;
      }
    }
    return true;
  }

  private void setRow(Row r) {
    // a row of the in-memory paths, not the current row of a ResultHandle
    currentHandle = null;
    if (r == null) {
      row = null;
      rowIds = null;
    } else {
      row = r.values;
      rowIds = r.ids;
    }
  }

  private static boolean isTrue(Variant v) {
    return !v.isNull() && v.getType() == 11 && v.getBoolean();
  }

  /** The rows of the FROM clause that pass WHERE. */
  private List<Row> fromWhere(AST select) {
    AST[] from = select.args[0] == null ? new AST[0] : select.args[0].args;
    int n = 0;
    for (int i = 0; i < from.length; i++)
      n = Math.max(n, maxTableNo(from[i]) + 1);
    // Each AND term of WHERE is applied as soon as the tables it reads are in the product, so
    // the product of the FROM items does not grow with rows that WHERE drops.
    List<AST> terms = new ArrayList<AST>();
    splitAnd(select.args[2], terms);
    long[] termTables = new long[terms.size()];
    for (int t = 0; t < terms.size(); t++)
      termTables[t] = tablesRead(terms.get(t));
    boolean[] applied = new boolean[terms.size()];
    long present = 0;
    List<Row> rows = new ArrayList<Row>();
    rows.add(new Row(n));
    for (int i = 0; i <= from.length; i++) {
      if (i < from.length) {
        List<Row> item = rowsOf(from[i], n);
        List<Integer> nos = new ArrayList<Integer>();
        tablesOf(from[i], nos);
        for (int k = 0; k < nos.size(); k++)
          present |= bit(nos.get(k).intValue());
        long itemTables = 0;
        for (int k = 0; k < nos.size(); k++)
          itemTables |= bit(nos.get(k).intValue());
        List<AST> open = new ArrayList<AST>();
        for (int t = 0; t < terms.size(); t++)
          if (!applied[t] && (termTables[t] & ~present) == 0)
            open.add(terms.get(t));
        AST[] key = equiKey(open, present & ~itemTables, itemTables);
        HashMap<Object, List<Integer>> index = key == null ? null : hashRows(item, key[1]);
        List<Row> product = new ArrayList<Row>();
        for (int a = 0; a < rows.size(); a++) {
          List<Integer> candidates = candidates(index, key, rows.get(a));
          int count = candidates == null ? item.size() : candidates.size();
          for (int c = 0; c < count; c++) {
            int b = candidates == null ? c : candidates.get(c).intValue();
            Row r = rows.get(a).copy();
            r.merge(item.get(b));
            if (passes(r, terms, termTables, applied, present))
              product.add(r);
          }
        }
        rows = product;
      } else {
        // the terms left (none, unless a term reads a table outside this FROM)
        present = -1L;
        List<Row> out = new ArrayList<Row>();
        for (int a = 0; a < rows.size(); a++) {
          if (passes(rows.get(a), terms, termTables, applied, present))
            out.add(rows.get(a));
        }
        rows = out;
      }
      for (int t = 0; t < terms.size(); t++)
        if ((termTables[t] & ~present) == 0)
          applied[t] = true;
    }
    return rows;
  }

  private static long tableBits(AST from) {
    List<Integer> nos = new ArrayList<Integer>();
    tablesOf(from, nos);
    long bits = 0;
    for (int k = 0; k < nos.size(); k++)
      bits |= bit(nos.get(k).intValue());
    return bits;
  }

  /**
   * Two sides whose values are equal exactly when their keyOf values are equal: the same type,
   * of a kind keyOf gives one form for.
   */
  private static boolean hashable(AST a, AST b) {
    int t = a.typeCode;
    return t == b.typeCode && (t >= 2 && t <= 5 || t == 11 || t >= 13 && t <= 16);
  }

  /**
   * An equality among terms with one side reading only leftTables and the other only
   * rightTables: {left side, right side}, or null when there is none.
   */
  private static AST[] equiKey(List<AST> terms, long leftTables, long rightTables) {
    for (int t = 0; t < terms.size(); t++) {
      AST term = terms.get(t);
      if (term.tag != 6 || term.args == null || !hashable(term.args[0], term.args[1]))
        continue;
      long a = tablesRead(term.args[0]), b = tablesRead(term.args[1]);
      if (a == 0 || b == 0)
        continue;
      if ((a & ~leftTables) == 0 && (b & ~rightTables) == 0)
        return new AST[] {term.args[0], term.args[1]};
      if ((b & ~leftTables) == 0 && (a & ~rightTables) == 0)
        return new AST[] {term.args[1], term.args[0]};
    }
    return null;
  }

  /** The positions of rows by the value of key (nulls, which equal nothing, left out). */
  private HashMap<Object, List<Integer>> hashRows(List<Row> rows, AST key) {
    HashMap<Object, List<Integer>> index = new HashMap<Object, List<Integer>>();
    for (int j = 0; j < rows.size(); j++) {
      setRow(rows.get(j));
      Object k = keyOf(eval(key));
      if (k == null)
        continue;
      List<Integer> list = index.get(k);
      if (list == null)
        index.put(k, list = new ArrayList<Integer>());
      list.add(Integer.valueOf(j));
    }
    return index;
  }

  /** The positions of the hashed rows that may match r; null for all of them. */
  private List<Integer> candidates(HashMap<Object, List<Integer>> index, AST[] key, Row r) {
    if (index == null)
      return null;
    setRow(r);
    Object k = keyOf(eval(key[0]));
    List<Integer> list = k == null ? null : index.get(k);
    return list == null ? new ArrayList<Integer>() : list;
  }

  private boolean passes(Row r, List<AST> terms, long[] termTables, boolean[] applied, long present) {
    for (int t = 0; t < terms.size(); t++) {
      if (applied[t] || (termTables[t] & ~present) != 0)
        continue;
      setRow(r);
      if (!isTrue(eval(terms.get(t))))
        return false;
    }
    return true;
  }

  private static long bit(int tableno) {
    return tableno < 63 ? 1L << tableno : 1L << 63;
  }

  private static void splitAnd(AST ast, List<AST> out) {
    if (ast == null)
      return;
    if (ast.tag == 2) {
      splitAnd(ast.args[0], out);
      splitAnd(ast.args[1], out);
    } else
      out.add(ast);
  }

  /** The table numbers whose columns ast reads, as bits. */
  private static long tablesRead(AST ast) {
    if (ast == null)
      return 0;
    long bits = 0;
    if (ast.tag == 80 && ast.value2 instanceof ColumnObj)
      bits |= bit(((ColumnObj) ast.value2).tableno);
    if (ast.args != null) {
      for (int i = 0; i < ast.args.length; i++)
        bits |= tablesRead(ast.args[i]);
    }
    return bits;
  }

  private static void collectAggregates(AST ast, List<AST> out) {
    if (ast == null)
      return;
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
   * Runs a SELECT: every select item (hidden order items included) of every result row, in
   * result order.
   */
  private List<Variant[]> selectRows(AST select) {
    IdentityHashMap<AST, Variant> savedGroup = groupValues;
    Variant[][] savedRow = row;
    long[] savedIds = rowIds;
    try {
      List<Row> rows = fromWhere(select);
      AST[] items = select.args[1] == null ? new AST[0] : select.args[1].args;
      List<Variant[]> out = new ArrayList<Variant[]>();
      boolean grouped = select.args[7] != null;
      if (!grouped) {
        for (int i = 0; i < rows.size(); i++) {
          setRow(rows.get(i));
          out.add(evalItems(items));
        }
      } else {
        List<AST> aggregates = new ArrayList<AST>();
        for (int i = 0; i < items.length; i++)
          collectAggregates(items[i], aggregates);
        collectAggregates(select.args[4], aggregates);
        if (select.args[7].args != null) {
          for (int i = 0; i < select.args[7].args.length; i++)
            if (!aggregates.contains(select.args[7].args[i]))
              collectAggregates(select.args[7].args[i], aggregates);
        }
        AST[] groupBy = select.args[3] == null ? new AST[0] : select.args[3].args;
        // Group rows by the values of the group columns, keeping the order of first sight.
        HashMap<List<Object>, List<Row>> groups = new HashMap<List<Object>, List<Row>>();
        List<List<Row>> order = new ArrayList<List<Row>>();
        for (int i = 0; i < rows.size(); i++) {
          setRow(rows.get(i));
          List<Object> key = new ArrayList<Object>();
          for (int g = 0; g < groupBy.length; g++)
            key.add(keyOf(eval(groupBy[g])));
          List<Row> group = groups.get(key);
          if (group == null) {
            group = new ArrayList<Row>();
            groups.put(key, group);
            order.add(group);
          }
          group.add(rows.get(i));
        }
        // A query without GROUP BY has one group, even over no rows.
        if (order.isEmpty() && groupBy.length == 0) {
          order.add(new ArrayList<Row>());
        }
        int n = rows.isEmpty() ? 0 : rows.get(0).values.length;
        for (int g = 0; g < order.size(); g++) {
          List<Row> group = order.get(g);
          IdentityHashMap<AST, Variant> values = new IdentityHashMap<AST, Variant>();
          for (int a = 0; a < aggregates.size(); a++)
            values.put(aggregates.get(a), aggregate(aggregates.get(a), group));
          groupValues = values;
          setRow(group.isEmpty() ? new Row(Math.max(n, maxTableNo(select.args[0]) + 1)) : group.get(0));
          if (select.args[4] != null && !isTrue(eval(select.args[4])))
            continue;
          out.add(evalItems(items));
        }
        groupValues = null;
      }
      int visible = items.length - select.intValue2;
      if (select.intValue != 0) { // DISTINCT
        HashSet<List<Object>> seen = new HashSet<List<Object>>();
        List<Variant[]> distinct = new ArrayList<Variant[]>();
        for (int i = 0; i < out.size(); i++) {
          Variant[] r = out.get(i);
          List<Object> key = new ArrayList<Object>();
          for (int c = 0; c < visible; c++)
            key.add(keyOf(r[c]));
          if (seen.add(key))
            distinct.add(r);
        }
        out = distinct;
      }
      if (select.args[5] != null && select.args[5].args != null)
        sortRows(out, select.args[5].args, select.position);
      return out;
    } finally {
      groupValues = savedGroup;
      row = savedRow;
      rowIds = savedIds;
    }
  }

  private Variant[] evalItems(AST[] items) {
    Variant[] values = new Variant[items.length];
    for (int c = 0; c < items.length; c++) {
      Variant v = new Variant();
      if (items[c] != null) {
        AST expr = items[c].tag == 69 || items[c].tag == 66 ? items[c].args[0] : items[c];
        v.setVariant(eval(expr));
        int type = items[c].typeCode;
        if (!v.isNull() && type > 1 && v.getType() != type)
          ConvertVariant.convertVariant(v, type, type == 10 ? items[c].precision : -1, items[c].position);
      } else
        v.setAssignedNull();
      values[c] = v;
    }
    return values;
  }

  private static Object keyOf(Variant v) {
    if (v.isNull())
      return null;
    switch (v.getType()) {
      case 2:
      case 3:
      case 4:
      case 5:
        return Long.valueOf(v.getAsLong());
      case 6:
      case 7:
        return Double.valueOf(v.getAsDouble());
      case 10:
        return v.getBigDecimal().stripTrailingZeros();
      case 12:
        return v.getInputStream();
      default:
        return v.getObject();
    }
  }

  private void sortRows(List<Variant[]> rows, AST[] orderItems, final int pos) {
    final int[] ordinals = new int[orderItems.length];
    final boolean[] desc = new boolean[orderItems.length];
    for (int i = 0; i < orderItems.length; i++) {
      ordinals[i] = (orderItems[i].intValue & 0x7fffffff) - 1;
      desc[i] = (orderItems[i].intValue & 0x80000000) != 0;
    }
    java.util.Collections.sort(rows, new java.util.Comparator<Variant[]>() {
      public int compare(Variant[] a, Variant[] b) {
        for (int i = 0; i < ordinals.length; i++) {
          int c = QueryContext.this.compare(a[ordinals[i]], b[ordinals[i]], pos);
          if (c != 0)
            return desc[i] ? -c : c;
        }
        return 0;
      }
    });
  }

  private Variant aggregate(AST agg, List<Row> group) {
    Variant acc = new Variant();
    acc.setAssignedNull();
    int count = 0;
    HashSet<Object> distinct = agg.intValue != 0 ? new HashSet<Object>() : null;
    AST operand = agg.args == null ? null : agg.args[0];
    for (int i = 0; i < group.size(); i++) {
      if (operand == null) { // COUNT(*)
        count++;
        continue;
      }
      setRow(group.get(i));
      Variant v = eval(operand);
      if (v.isNull())
        continue;
      if (distinct != null && !distinct.add(keyOf(v)))
        continue;
      count++;
      switch (agg.tag) {
        case 56: // AVG
        case 57: // SUM
          if (acc.isNull())
            acc.setVariant(v);
          else
            arith(9, acc, v, acc, agg.tag == 56 ? 7 : agg.typeCode, agg.position);
          break;
        case 58: // MIN
          if (acc.isNull() || compare(v, acc, agg.position) < 0)
            acc.setVariant(v);
          break;
        case 59: // MAX
          if (acc.isNull() || compare(v, acc, agg.position) > 0)
            acc.setVariant(v);
          break;
      }
    }
    Variant out = new Variant();
    switch (agg.tag) {
      case 56:
        if (count == 0)
          out.setAssignedNull();
        else
          out.setDouble(acc.getAsDouble() / count);
        break;
      case 60:
        out.setInt(count);
        break;
      default:
        out.setVariant(acc);
        if (!out.isNull() && agg.typeCode > 1 && out.getType() != agg.typeCode)
          ConvertVariant.convertVariant(out, agg.typeCode, -1, agg.position);
        break;
    }
    return out;
  }

  /**
   * A SELECT the cursors of the statement run; the others (an outer join ON more than column
   * equalities, a cross product, two different DISTINCT aggregates, DISTINCT with hidden ORDER BY
   * items over a join or groups) are read in memory (executeSelect).
   */
  private static boolean throughCursors(AST select) {
    AST[] from = select.args[0] == null ? null : select.args[0].args;
    if (from == null || from.length == 0 || select.args[1] == null)
      return false;
    // DISTINCT with hidden ORDER BY items keeps of equal rows the first one read: in the order of
    // the table, which the in-memory join or grouping keeps and the merge or the group sort change
    if (select.intValue != 0 && select.intValue2 != 0
        && (from.length != 1 || from[0].tag != 81 || select.args[7] != null))
      return false;
    if (select.args[7] != null) {
      // the aggregate cursor groups on columns, and has one DISTINCT aggregate at most (written
      // again in HAVING it is the same one)
      AST[] groupBy = select.args[3] == null || select.args[3].args == null ? new AST[0] : select.args[3].args;
      for (int i = 0; i < groupBy.length; i++) {
        if (unwrap(groupBy[i]).tag != 80)
          return false;
      }
      List<AST> aggregates = aggregatesOf(select);
      AST distinct = null;
      for (int i = 0; i < aggregates.size(); i++) {
        AST a = aggregates.get(i);
        if (a.intValue != 0 && distinct != null && !sameAggregate(distinct, a))
          return false;
        if (a.intValue != 0)
          distinct = a;
      }
    }
    for (int i = 0; i < from.length; i++) {
      if (!joinThroughCursors(from[i], true))
        return false;
    }
    // A cross product is read whole: each item of a comma list is merged with the items before it
    // on a column equality of WHERE; without one the list is joined in memory, where a hash keeps
    // it small.
    List<TableObj> before = new ArrayList<TableObj>();
    fromTables(from[0], before);
    for (int i = 1; i < from.length; i++) {
      List<TableObj> item = new ArrayList<TableObj>();
      fromTables(from[i], item);
      if (mergeKeys(before, item, select.args[2]) == null)
        return false;
      before.addAll(item);
    }
    return true;
  }

  /**
   * A FROM item the join cursors (SqlJoins) run, its joins nested to any depth: on equal columns
   * (NATURAL, USING: one equality of each column), or, for an inner join, ON a condition applied
   * to their cross product; an outer join keeps its unmatched rows: its ON can only be the merge
   * keys (colA = colB AND ...). The condition of an inner join filters the rows of the whole
   * FROM clause: inner joins under the side of an outer join that gets null rows (filtered false)
   * stay in memory.
   */
  private static boolean joinThroughCursors(AST join, boolean filtered) {
    if (join.tag == 81)
      return true;
    int type = join.intValue2;
    if (join.tag != 67 || type < 1 || type > 4 || type == 1 && !filtered
        || !joinThroughCursors(join.args[0], filtered && (type == 1 || type == 2))
        || !joinThroughCursors(join.args[1], filtered && (type == 1 || type == 4)))
      return false;
    return joinKeys(join) != null;
  }

  /**
   * The cursor of the table (State.buildCursors) read through a ResultHandle that keeps the rows
   * passing WHERE and computes the select items; ORDER BY and DISTINCT through the sort cursor
   * (SqlHelp.createSortCursor), which also leaves out the hidden ORDER BY items.
   */
  private Cursor selectCursor(State state, AST select) {
    AST[] from = select.args[0].args;
    for (int i = 0; i < from.length; i++)
      reopen(from[i]);
    AST where = select.args[2];
    Cursor[] cursors = state.buildCursors(this, from, where != null ? where : new AST(0, 0, null, null));
    // The rows the statement reads are locked as it runs (the table cursors lock each row they
    // move to): one another connection holds stops it with TxException 6026 here, and not the reads
    // of its result, so that the QueryEngine waits for the row and runs it again.
    for (int i = 0; i < state.tables.length; i++) {
      for (boolean on = state.tables[i].cursor.first(); on; on = state.tables[i].cursor.next())
        ;
    }
    AST[] filter = {where};
    for (int i = 0; i < from.length; i++)
      cursors[i] = joinCursor(from[i], cursors[i], filter);
    where = filter[0];
    // a comma list: each item merged with the items before it on an equality of their columns
    List<TableObj> before = new ArrayList<TableObj>();
    fromTables(from[0], before);
    for (int i = 1; i < from.length; i++) {
      List<TableObj> item = new ArrayList<TableObj>();
      fromTables(from[i], item);
      SqlJoinData join = SqlJoins.createJoinData(before.get(0), item.get(0), cursors[0], cursors[i],
                                                 where, null, null, 0, 1, this, false);
      setKeys(join, mergeKeys(before, item, where));
      cursors[0] = SqlJoins.createJoinCursor(join);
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
    Cursor handle = select.args[7] == null ? new ResultHandle(source, this, items, where, several, false)
        : groupCursor(source, where, several, select);
    AST[] order = select.args[5] == null || select.args[5].args == null ? new AST[0] : select.args[5].args;
    boolean distinct = select.intValue != 0;
    if (order.length == 0 && !distinct && select.intValue2 == 0)
      return handle;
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
      distinct = false;
    }
    int[] keys = new int[order.length];
    boolean[] desc = new boolean[order.length];
    String[] names = new String[order.length];
    for (int k = 0; k < order.length; k++) {
      keys[k] = (order[k].intValue & 0x7fffffff) - 1;
      desc[k] = (order[k].intValue & 0x80000000) != 0;
      names[k] = "KEY" + k;
    }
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
   * An AND term of a join condition equal on a column of each table becomes the merge key of
   * the join cursor (an inner join still filters on the whole condition).
   */
  private static boolean setKeys(SqlJoinData join, AST[] keys) {
    if (keys == null)
      return false;
    join.leftJoinAst = keys[0];
    join.rightJoinAst = keys[1];
    return true;
  }

  /**
   * The cursor of a FROM item: a table's, or the join cursor of a join (SqlJoinData), its inputs
   * built first. The condition of an inner join is added to filter[0] (WHERE): the merge takes a
   * null key as equal to a null, and an ON may have more terms than its merge key.
   */
  private Cursor joinCursor(AST from, Cursor cursor, AST[] filter) {
    if (!cursor.isJoinData())
      return cursor;
    SqlJoinData join = (SqlJoinData) cursor;
    join.cursors[0] = joinCursor(from.args[0], join.cursors[0], filter);
    join.cursors[1] = joinCursor(from.args[1], join.cursors[1], filter);
    setKeys(join, joinKeys(from));
    AST on = from.args[3];
    if (from.intValue != 3) {
      AST[] l = from.args[2].args, r = from.args[4].args;
      on = null;
      for (int k = 0; k < l.length; k++) {
        AST eq = new AST(from.position, 6, null, new AST[] {l[k], r[k]});
        on = on == null ? eq : new AST(from.position, 2, null, new AST[] {on, eq});
      }
    }
    if (on != null && from.intValue2 == 1)
      filter[0] = filter[0] == null ? on : new AST(from.position, 2, null, new AST[] {filter[0], on});
    return SqlJoins.createJoinCursor(join);
  }

  /** The tables of a FROM item in the order of their columns in the rows of its cursor. */
  private static void fromTables(AST from, List<TableObj> out) {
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
    if (join.intValue == 3 && join.intValue2 == 1)
      return mergeKeys(left, right, join.args[3]);
    AST[] l, r;
    if (join.intValue == 3) {
      List<AST> terms = new ArrayList<AST>();
      splitAnd(join.args[3], terms);
      l = new AST[terms.size()];
      r = new AST[terms.size()];
      for (int t = 0; t < l.length; t++) {
        if (terms.get(t).tag != 6)
          return null;
        l[t] = terms.get(t).args[0];
        r[t] = terms.get(t).args[1];
      }
    } else if (join.args[2] == null || join.args[4] == null)
      return null;
    else {
      l = join.args[2].args;
      r = join.args[4].args;
    }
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

  /** {left keys, right keys} of an inner join of left and right on condition; null for none. */
  private static AST[] mergeKeys(List<TableObj> left, List<TableObj> right, AST condition) {
    List<AST> terms = new ArrayList<AST>();
    splitAnd(condition, terms);
    for (int t = 0; t < terms.size(); t++) {
      AST term = terms.get(t);
      AST[] key = term.tag == 6 ? keyPair(left, right, term.args[0], term.args[1]) : null;
      if (key != null)
        return new AST[] {new AST(term.position, 84, null, new AST[] {key[0]}),
                          new AST(term.position, 84, null, new AST[] {key[1]})};
    }
    return null;
  }

  /** Two columns of the same type, one of each side, as their ordinals in the rows of each side. */
  private static AST[] keyPair(List<TableObj> left, List<TableObj> right, AST a, AST b) {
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
   * over it computes the select items and keeps the groups passing HAVING.
   */
  private Cursor groupCursor(Cursor source, AST where, boolean several, AST select) {
    AST[] groupBy = select.args[3] == null || select.args[3].args == null ? new AST[0] : select.args[3].args;
    List<AST> found = aggregatesOf(select);
    List<AST> aggregates = new ArrayList<AST>();
    // a DISTINCT aggregate comes first: the AggregateCursor skips it on a row whose group columns
    // and operand equal the row's before (sameColumnData), the rows being sorted on them too
    List<AST> copies = new ArrayList<AST>();
    for (int i = 0; i < found.size(); i++)
      if (operandOf(found.get(i)) != null && found.get(i).intValue != 0)
        (aggregates.isEmpty() ? aggregates : copies).add(found.get(i));
    boolean distinct = !aggregates.isEmpty();
    for (int i = 0; i < found.size(); i++)
      if (operandOf(found.get(i)) != null && found.get(i).intValue == 0)
        aggregates.add(found.get(i));
    int realCount = aggregates.size();
    for (int i = 0; i < found.size(); i++)
      if (operandOf(found.get(i)) == null)
        aggregates.add(found.get(i));
    int g = groupBy.length;
    AST[] exprs = new AST[g + realCount];
    for (int i = 0; i < exprs.length; i++) {
      AST expr = i < g ? unwrap(groupBy[i]) : operandOf(aggregates.get(i - g));
      AST column = new AST(expr.position, 69, "G" + i, new AST[] {expr});
      column.typeCode = expr.typeCode;
      column.precision = expr.precision;
      exprs[i] = column;
    }
    Cursor rows = new ResultHandle(source, this, exprs, where, several, false);
    AST having = select.args[4];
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
    if (g > 0) {
      // The aggregate cursor makes one row of no rows; a grouped query has none then.
      if (rows.getRowCount() == 0)
        having = new AST(select.position, 48, null, null, 0, 0, null);
      // The rows are sorted (read): the group columns are now read from the aggregate rows.
      for (int k = 0; k < g; k++)
        ((ColumnObj) unwrap(groupBy[k]).value2).cursorOrdinal = k;
    }
    AST[] list = aggregates.toArray(new AST[aggregates.size()]);
    for (int a = 0; a < list.length; a++)
      list[a].intValue2 = g + a;
    for (int a = 0; a < copies.size(); a++)
      copies.get(a).intValue2 = g;
    Cursor groups = new AggregateCursor(rows, this, realCount, g, list, !distinct, g == 0);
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
      table.release();
      table.cursor = SqlHelp.openCursor(session, table.label.toString());
      table.dataSet = SqlHelp.getDataSetOf(table.cursor);
      table.dataSet.addAccessListener(table);
    }
  }

  private Cursor executeSelect(AST select) {
    List<Variant[]> rows = selectRows(select);
    AST[] items = select.args[1] == null ? new AST[0] : select.args[1].args;
    int visible = items.length - select.intValue2;
    Column[] columns = new Column[visible];
    for (int i = 0; i < visible; i++) {
      AST item = items[i];
      String name = item.value == null ? "EXPR" + (i + 1) : item.value.toString();
      int type = item.typeCode <= 1 ? 16 : item.typeCode;
      Column source = SessionContext.getColumn(item);
      Column c = new Column(name, name, type);
      if (type == 10)
        c.setScale(item.precision);
      if (source != null && source.getDataType() == type) {
        c.setPrecision(source.getPrecision());
        if (type == 10)
          c.setScale(source.getScale());
      }
      columns[i] = c;
    }
    return new ResultRows(columns, rows, visible);
  }

  // ---------------------------------------------------------------- INSERT / UPDATE / DELETE

  private int executeInsert(State state, AST ast) {
    TableObj table = (TableObj) ast.args[0].value2;
    AST source = ast.args[2];
    AST[] targets = ast.args[1] == null ? null : ast.args[1].args;
    List<Variant[]> values = new ArrayList<Variant[]>();
    if (source != null && source.tag == 61) {
      // all rows are read before the first is written (the table may be the one read)
      values = throughCursors(source) ? readAll(selectCursor(state, source)) : selectRows(source);
    } else {
      AST[] exprs = source == null ? new AST[0] : source.args;
      setRow(null);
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
        int n = targets == null ? Math.min(r.length, table.columns.length) : targets.length;
        for (int c = 0; c < n; c++) {
          int ordinal = targets == null ? c : targets[c].intValue2;
          Variant v = r[c];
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
    int n = table.tableno + 1;
    if (ds.first()) {
      do {
        Row r = new Row(n);
        r.values[table.tableno] = readRow(ds, map);
        r.ids[table.tableno] = ds.getRow();
        setRow(r);
        if (where == null || isTrue(eval(where))) {
          out.add(Integer.valueOf(ds.getRow()));
          if (rowValues != null)
            rowValues.add(r.values[table.tableno]);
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
        Row r = new Row(table.tableno + 1);
        r.values[table.tableno] = old.get(i);
        r.ids[table.tableno] = positions.get(i).intValue();
        setRow(r);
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
          if (v.isNull())
            v.setAssignedNull();
          ds.setVariant(map[sets[s].intValue2], v);
        }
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
    if (currentHandle != null) {
      Variant v = new Variant();
      v.setVariant(currentHandle.getColumnValue(col));
      return v;
    }
    if (row != null) {
      if (col.tableno >= row.length || row[col.tableno] == null)
        return nullValue();
      Variant v = new Variant();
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
        if (t == 16) {
          a.setAsTimestamp(a);
          t = 15;
        }
        if (t < 13 || t > 15)
          QueryError.throwCannotExtract(ast.position, SessionContext.extractFieldName(tag), Variant.typeName(t));
        cal.setTimeInMillis(a.getAsLong());
        int field;
        switch (tag) {
          case 24: field = cal.get(Calendar.YEAR); break;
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
        if (groupValues != null) {
          Variant v = groupValues.get(ast);
          if (v != null) {
            Variant out = new Variant();
            out.setVariant(v);
            return out;
          }
        }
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
        out.setString(from >= to ? "" : str.substring((int) from - 1, (int) to - 1));
        return out;
      }
      case 86: { // parameter
        Variant out = new Variant();
        if (ast.variant != null)
          out.setVariant(ast.variant);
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
        String key = escape + pattern;
        PatternMatch match = patterns.get(key);
        if (match == null) {
          match = QueryEngine.createPatternMatch(ast.args[1].position, pattern, escape);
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
      if (ta >= 13 && ta <= 15 && tb >= 13 && tb <= 15)
        return a.compareTo(b);
    }
    if (ta == 11 && tb == 11)
      return Boolean.compare(a.getBoolean(), b.getBoolean());
    if (ta == 12 || ta == 17 || tb == 12 || tb == 17) {
      Object x = a.getObject(), y = b.getObject();
      if (x instanceof Comparable && y != null && x.getClass() == y.getClass())
        return ((Comparable) x).compareTo(y);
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
      out.setInt((int) ((a.getAsLong() - b.getAsLong()) / DAY));
      return;
    }
    if (da && !db && (op == 9 || op == 10) || db && !da && op == 9) {
      Variant date = da ? a : b;
      long days = (long) ConvertVariant.asDouble(da ? b : a);
      long millis = date.getAsLong() + (op == 10 ? -days : days) * DAY;
      switch (date.getType()) {
        case 13: out.setDate(new Date(millis)); break;
        case 14: out.setTime(new Time(millis)); break;
        default: out.setTimestamp(new Timestamp(millis)); break;
      }
      return;
    }
    QueryError.throwParamTypesUnsupported(pos, SqlParser2.tokenText(op),
        new Object[] {Variant.typeName(ta), Variant.typeName(tb)});
  }
}
