/*
 * Exercises the SQL engine end to end. Most tests open a store file in the test's own temporary
 * folder through connect, run DDL and DML over JDBC, and compare results flattened to text by rows
 * and indexes, or compare error messages through refused. One test drives QueryEngine and State
 * directly on a DataStoreConnection, running a SELECT on one thread while another thread parses,
 * and watches for a deadlock or an exception over fifty rounds. The last tests use QueryParser
 * alone to parse SQL and generate it back under a SqlDialect, and check SqlType's boolean test.
 */
package com.borland.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SQL engine through the local JDBC driver. */
public class SqlTest {
  /**
   * JUnit makes a new folder for each test method, so each test starts with no store file.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Loads the driver class by name so that DriverManager can find it, then opens sql.jds in the
   * test's folder. lockWaitTime is 10000 for ordinary use and 200 for the competing connection in
   * the lock test.
   */
  private Connection connect(int lockWaitTime) throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    Properties props = new Properties();
    props.setProperty("user", "tester");
    props.setProperty("lockWaitTime", Integer.toString(lockWaitTime));
    return DriverManager.getConnection("jdbc:borland:dslocal:" + tmp.getRoot() + "/sql.jds", props);
  }

  /** The rows of a result: values joined by ',', rows by ' '; the result is closed. */
  private static String rows(ResultSet rs) throws SQLException {
    StringBuilder b = new StringBuilder();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      b.append(b.length() > 0 ? " " : "");
      for (int i = 1; i <= n; i++) {
        // Columns are 1-based; getString gives null for SQL NULL and append writes it as "null".
        // For example, rows (1,'a') and (2,NULL) give "1,a 2,null".
        b.append(i > 1 ? "," : "").append(rs.getString(i));
      }
    }
    rs.close();
    return b.toString();
  }

  /**
   * Passes only if execute throws SQLException with exactly this message. If the statement
   * succeeds, fail throws AssertionError, which the catch does not take, so the test fails and
   * names the statement.
   */
  private static void refused(Statement st, String sql, String message) {
    try {
      st.execute(sql);
      fail(sql);
    } catch (SQLException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void ddlCreatesAltersDropsAndKeysRefuseDuplicates() throws Exception {
    try (Connection con = connect(10000); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, city VARCHAR(20)"
          + " DEFAULT 'Oslo', code INT UNIQUE, note VARCHAR(5), CONSTRAINT dcode UNIQUE (code, city))");
      st.executeUpdate("CREATE UNIQUE CASEINSENSITIVE INDEX dname ON dept (name DESC)");
      st.executeUpdate("CREATE INDEX dcity ON dept (city)");
      st.executeUpdate("CREATE TABLE memo (txt VARCHAR('UTF8'))"); // a character set in the size clause
      st.executeUpdate("INSERT INTO dept (id, name, code) VALUES (1, 'sales', 10)");
      // Id 1 already exists, so the primary key index refuses it and is reported by its column
      // name ID.
      refused(st, "INSERT INTO dept (id, name, code) VALUES (1, 'hr', 11)", "Duplicate key value in unique index ID");
      // 'SALES' differs from 'sales' only in case, so only the CASEINSENSITIVE index DNAME can
      // refuse it.
      refused(st, "INSERT INTO dept (id, name, code) VALUES (2, 'SALES', 12)",
          "Duplicate key value in unique index DNAME");
      // NAME is NOT NULL and has no default, so leaving it out is refused.
      refused(st, "INSERT INTO dept (id, code) VALUES (2, 12)", "Column NAME requires a value");
      DatabaseMetaData md = con.getMetaData();
      // The fields are catalog, schema, table, column, key sequence 1, and a null key name.
      assertEquals("null,null,DEPT,ID,1,null", rows(md.getPrimaryKeys(null, null, "DEPT")));
      // Each entry is index name, column and non-unique flag. The primary key and the column-level
      // UNIQUE come out unnamed, the two-column constraint DCODE gives one entry per column, and
      // only DCITY is non-unique.
      assertEquals("<UNNAMED>[1],ID,false <UNNAMED>[2],CODE,false DCODE,CODE,false DCODE,CITY,false"
          + " DNAME,NAME,false DCITY,CITY,true", indexes(md));

      // One statement carries three actions. Row 2 below therefore takes the new default Rome,
      // while row 1 keeps the Oslo it was stored with.
      st.executeUpdate("ALTER TABLE dept ADD budget INT, DROP note, ALTER city SET DEFAULT 'Rome'");
      st.executeUpdate("INSERT INTO dept (id, name, code) VALUES (2, 'hr', 20)");
      // Once the default is dropped, an omitted city is null, as row 3 shows. Rows 1 and 2 read
      // null for budget because they never set it.
      st.executeUpdate("ALTER TABLE dept ALTER COLUMN city DROP DEFAULT");
      st.executeUpdate("INSERT INTO dept (id, name, code, budget) VALUES (3, 'it', 30, 5)");
      // Column order after the ALTER is id, name, city, code, budget: note is gone and the added
      // column comes last.
      assertEquals("1,sales,Oslo,10,null 2,hr,Rome,20,null 3,it,null,30,5",
          rows(st.executeQuery("SELECT * FROM dept ORDER BY id")));
      st.executeUpdate("DROP INDEX dcity ON dept");
      assertFalse(indexes(md).contains("DCITY"));
      st.executeUpdate("DROP TABLE dept");
      // Once DEPT is dropped, getTables returns no row for it.
      assertEquals("", rows(md.getTables(null, null, "DEPT", null)));
    }
  }

  @Test
  public void dmlInsertsUpdatesDeletesAndWaitsForALockedRow() throws Exception {
    try (Connection con = connect(10000); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE item (id INT, name VARCHAR(10) DEFAULT 'none', qty INT)");
      st.executeUpdate("CREATE TABLE copy (id INT, name VARCHAR(10) DEFAULT 'dflt', qty INT DEFAULT 9)");
      // The DEFAULT keyword gives name its column default 'none'. ps is reused with new parameters
      // for a second row.
      PreparedStatement ps = con.prepareStatement("INSERT INTO item VALUES (?, DEFAULT, ?)");
      ps.setInt(1, 1);
      ps.setInt(2, 10);
      assertEquals(1, ps.executeUpdate());
      ps.setInt(1, 2);
      ps.setNull(2, Types.INTEGER);
      assertEquals(1, ps.executeUpdate());
      assertEquals(1, st.executeUpdate("INSERT INTO item VALUES (3, NULL, 30)"));
      // The column list is in a different order from the table, and the omitted name takes 'none'.
      assertEquals(1, st.executeUpdate("INSERT INTO item (qty, id) VALUES (40, 4)"));
      // Rows 1, 3 and 4 have a qty; row 2's is null. So three rows are copied, each taking copy's
      // own name default 'dflt'.
      assertEquals(3, st.executeUpdate("INSERT INTO copy (id, qty) SELECT id, qty FROM item WHERE qty IS NOT NULL"));
      // qty is not listed, so this copied row gets copy's default 9, which the next query picks
      // out.
      assertEquals(1, st.executeUpdate("INSERT INTO copy (id) SELECT id FROM item WHERE id = 4"));
      assertEquals("4,dflt,9", rows(st.executeQuery("SELECT * FROM copy WHERE qty = 9")));
      assertEquals(1, st.executeUpdate("INSERT INTO copy DEFAULT VALUES"));
      // Item rows 3 (qty 30) and 4 (qty 40) match and become 31 and 41, both named 'x'.
      assertEquals(2, st.executeUpdate("UPDATE item SET qty = qty + 1, name = 'x' WHERE qty >= 30"));
      // Copy rows (1, qty 10), (4, qty 9) and the all-default row with a null id go, which leaves
      // ids 3 and 4.
      assertEquals(3, st.executeUpdate("DELETE FROM copy WHERE qty < 20 OR id IS NULL"));
      assertEquals(1, st.executeUpdate("DELETE FROM item WHERE id = 3"));
      // Items 1 and 2 both have the name 'none', so a unique index cannot be built.
      refused(st, "CREATE UNIQUE INDEX iname ON item (name)", "Duplicate key in a unique index"); // keeps all rows
      assertEquals("1,none,10 2,none,null 4,x,41", rows(st.executeQuery("SELECT * FROM item ORDER BY id")));
      assertEquals("3,dflt,30 4,dflt,40", rows(st.executeQuery("SELECT * FROM copy ORDER BY id")));

      // another connection's UPDATE of a row this one holds waits past its lock wait time (200 ms),
      // QueryEngine waits for the row again and runs the statement once the holder commits
      con.setAutoCommit(false);
      // With autocommit off, this update holds row 1 until con.commit.
      assertEquals(1, st.executeUpdate("UPDATE item SET qty = 100 WHERE id = 1"));
      // An array lets the lambda store its result. -1 means the thread never set it, and -2 means
      // its UPDATE threw.
      int[] count = {-1};
      try (Connection other = connect(200)) {
        Thread writer = new Thread(() -> {
          try (Statement ost = other.createStatement()) {
            count[0] = ost.executeUpdate("UPDATE item SET qty = qty + 1 WHERE id = 1");
          } catch (SQLException e) {
            count[0] = -2;
          }
        });
        writer.start();
        // The sleep is longer than other's 200 ms lock wait, so the writer's first wait has run
        // out before the commit frees the row.
        Thread.sleep(300);
        con.commit();
        writer.join();
      }
      assertEquals(1, count[0]);
      // 100 from this connection plus 1 from the writer: the writer's update ran on the committed
      // value.
      assertEquals("101", rows(st.executeQuery("SELECT qty FROM item WHERE id = 1")));
      // Autocommit is still off, so this commit ends the transaction before the connection closes.
      con.commit();
    }
  }

  @Test
  public void selectFiltersComputesJoinsGroupsAndSorts() throws Exception {
    try (Connection con = connect(10000); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE dept (id INT, name VARCHAR(10))");
      st.executeUpdate("CREATE TABLE emp (id INT, name VARCHAR(10), dept INT, pay INT, hired DATE, note VARCHAR(5))");
      for (String values : new String[] {"dept VALUES (1, 'Sales')", "dept VALUES (2, 'Dev')",
          "dept VALUES (3, 'Empty')", "emp VALUES (1, ' ann ', 1, 10, {d '2001-02-03'}, NULL)",
          "emp VALUES (2, 'bob', 1, 20, {d '1999-05-06'}, NULL)",
          "emp VALUES (3, 'cy', 2, 30, {d '2005-01-01'}, NULL)", "emp VALUES (4, 'x_y', 2, 50, {d '2010-01-01'}, NULL)",
          "emp VALUES (5, 'dan', 2, 40, {d '2002-01-01'}, 'n')"}) {
        st.executeUpdate("INSERT INTO " + values);
      }
      // WHERE keeps id 1 (pay 10) and id 3 (pay 30) by BETWEEN, and id 4 by LIKE, where '!' makes
      // '_' literal. NOT IN drops id 2, and note 'n' drops id 5. Sorting on column 3 gives 99, 59,
      // 19. SUBSTRING works on the untrimmed ' ann ', giving 'an', and on 'cy' only 'y' is left.
      assertEquals("4,x_y-dev,99,_y,3,50!,x_y 3,cy-dev,59,y,2,30!,cy 1,ann-sales,19,an,3,10!,ann",
          rows(st.executeQuery("SELECT e.id, TRIM(e.name) || '-' || {fn LCASE(d.name)}, pay * 2 - 1,"
          + " SUBSTRING(e.name FROM 2 FOR 2), CHAR_LENGTH(TRIM(BOTH ' ' FROM e.name)),"
          + " CAST(pay AS VARCHAR(5)) || '!',"
          + " LOWER(UPPER(TRIM(e.name))) FROM emp e INNER JOIN dept d ON e.dept = d.id"
          + " WHERE (pay BETWEEN 10 AND 30 OR e.name LIKE 'x!_%' ESCAPE '!') AND NOT e.id IN (2, 6)"
          + " AND hired > {d '2000-01-01'} AND note IS NULL AND e.id <> 9 ORDER BY 3 DESC")));
      // The LEFT JOIN keeps Empty as one row of nulls, so COUNT(*) is 1, COUNT(e.id) is 0 and the
      // other aggregates are null. AVG is fractional, e.g. Sales (10+20)/2 = 15.0. MIN compares
      // untrimmed names, so ' ann ' comes before 'bob'.
      PreparedStatement ps = con.prepareStatement("SELECT d.name, COUNT(*), COUNT(e.id), SUM(pay), AVG(pay),"
          + " MIN(e.name), MAX(pay) FROM dept d LEFT JOIN emp e ON e.dept = d.id WHERE d.id < ? GROUP BY d.name"
          + " HAVING COUNT(*) >= 1 ORDER BY d.name");
      // 9 is above every dept id, so no department is filtered out.
      ps.setInt(1, 9);
      assertEquals("Dev,3,3,120,40.0,cy,50 Empty,1,0,null,null,null,null Sales,2,2,30,15.0, ann ,20",
          rows(ps.executeQuery()));
      // The dept values 1,1,2,2,2 collapse to two rows.
      assertEquals("2 1", rows(st.executeQuery("SELECT DISTINCT dept FROM emp ORDER BY dept DESC")));
      // a cross product, an outer join ON more than its key, two DISTINCT aggregates
      assertEquals("3,3 3,4 3,5", rows(st.executeQuery(
          "SELECT d.id, e.id FROM dept d, emp e WHERE d.id > e.dept AND e.pay > 20 ORDER BY 1, 2")));
      // The extra ON condition drops Sales' employees (pay 10 and 20) but still keeps Sales with a
      // null, which a WHERE condition would not.
      assertEquals("Dev,3 Dev,4 Dev,5 Empty,null Sales,null", rows(st.executeQuery(
          "SELECT d.name, e.id FROM dept d LEFT JOIN emp e ON e.dept = d.id AND e.pay > 25 ORDER BY 1, 2")));
      // Dept 1 has only null notes, giving COUNT(DISTINCT note) 0. Dept 2 has one note 'n' and
      // pays 30, 50 and 40.
      assertEquals("1,0,2,2 2,1,3,3", rows(st.executeQuery(
          "SELECT dept, COUNT(DISTINCT note), COUNT(DISTINCT pay), COUNT(*) FROM emp GROUP BY dept")));
      // HAVING without GROUP BY or ORDER BY filters as WHERE; a second item of one name is renamed
      assertEquals("4,50 5,40", rows(st.executeQuery("SELECT id, pay FROM emp HAVING pay > 35")));
      // The first item keeps X and the second becomes X1.
      ResultSet named = st.executeQuery("SELECT pay AS x, pay * 2 AS x FROM emp");
      assertEquals("X1", named.getMetaData().getColumnName(2));
      named.close();
    }
  }

  @Test
  public void badStatementsFailWithTheirMessage() throws Exception {
    try (Connection con = connect(10000); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE t (a INT)");
      // ResTable 12, 18 and 20, after the position of the fault
      refused(st, "SELECT a FROM t WHERE", "[line 1, col 22] " + Res.messages.format(12, "end of query"));
      refused(st, "SELECT a FROM nope", "[line 1, col 15] " + Res.messages.format(18, "NOPE"));
      refused(st, "SELECT a, b FROM t", "[line 1, col 11] " + Res.messages.format(20, "B"));
    }
  }

  /**
   * A single QueryEngine is shared by two threads, each with its own State, on a store opened
   * directly rather than through JDBC.
   */
  @Test
  public void oneConnectionParsesWhileAnotherThreadRunsAChangedStatement() throws Exception {
    DataStoreConnection con = new DataStoreConnection();
    con.setFileName(tmp.getRoot() + "/engine.jds");
    con.setUserName("tester");
    con.open();
    QueryEngine engine = new QueryEngine(con);
    State create = new State(), select = new State(), other = new State();
    // Each State is bound to the connection before its sql is set and parsed.
    create.init(con);
    select.init(con);
    other.init(con);
    create.sql = "CREATE TABLE t (a INT)";
    // parse must come before execute; its tree is kept in ast for execute.
    create.ast = engine.parse(create);
    engine.execute(create);
    select.sql = "SELECT a FROM t";
    select.ast = engine.parse(select);
    engine.execute(select);
    other.sql = "SELECT a FROM t WHERE a > 0";
    // A TableDataSet on T lets each round empty the table.
    TableDataSet table = new TableDataSet();
    table.setStore(con);
    table.setStoreName("T");
    table.open();
    Throwable[] failed = {null};
    // The loop stops at the first exception a thread reports.
    for (int round = 0; round < 50 && failed[0] == null; round++) {
      table.empty(); // the SELECT is parsed again as it runs, while the other thread parses
      Thread[] threads = {new Thread(() -> engine.execute(select)), new Thread(() -> engine.parse(other))};
      for (Thread t : threads) {
        // Daemon threads keep a deadlocked thread from holding the JVM open after the test.
        t.setDaemon(true);
        // An exception in another thread does not fail a JUnit test by itself, so it is recorded
        // here and checked at the end.
        t.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        t.start();
      }
      for (Thread t : threads) {
        // A thread still alive after a ten-second join is taken as a deadlock.
        t.join(10000);
        assertFalse("deadlock in round " + round, t.isAlive());
      }
    }
    assertEquals(null, failed[0]);
    table.close();
    con.close();
  }

  @Test
  public void queryParserGivesTheSqlBackForADialect() {
    QueryParser parser = new QueryParser();
    // Identifiers come back in lower case as written, with "Mixed" still quoted. Keywords come
    // back upper case, spaces around operators and after commas are dropped, and the parameter :p
    // and the parentheses are kept.
    parser.setDialect(new SqlDialect(SqlDialect.LOWER_CASE, SqlDialect.MIXED_CASE, 0), null);
    String sql = "select a - (b - c), (a + b) * c, \"Mixed\" || 'x' from t"
        + " where not (a = 1 or b is null) and c = :p order by a desc";
    assertEquals("SELECT a-(b-c),(a+b)*c,\"Mixed\"||'x' FROM t WHERE NOT (a=1 OR b IS NULL) AND c=:p ORDER BY a DESC",
        parser.generateSql(parser.parse(sql)));
    parser.setDialect(new SqlDialect(), null);
    // With the default dialect, identifiers come back upper case.
    assertEquals("SELECT COUNT(*),MAX(A) FROM T GROUP BY B HAVING SUM(C)>2",
        parser.generateSql(parser.parse("select count(*), max(a) from t group by b having sum(c) > 2")));
  }

  @Test
  public void queryParserDoublesTheQuoteInAStringLiteral() {
    QueryParser parser = new QueryParser();
    parser.setDialect(new SqlDialect(), null);
    // The doubled quote parses to one character and is doubled again on output; generating from
    // the reparsed output gives the same text.
    String sql = parser.generateSql(parser.parse("select a from t where b = 'O''Brien'"));
    assertEquals("SELECT A FROM T WHERE B='O''Brien'", sql);
    assertEquals(sql, parser.generateSql(parser.parse(sql)));
  }

  @Test
  public void sqlTypeTellsABooleanFromAnObject() {
    assertTrue(SqlType.isBooleanType(Variant.BOOLEAN));
    assertFalse(SqlType.isBooleanType(Variant.OBJECT));
  }

  /**
   * Columns 6, 9 and 4 of getIndexInfo are index name, column name and NON_UNIQUE. unique=false
   * asks for every index, not only unique ones.
   */
  private static String indexes(DatabaseMetaData md) throws SQLException {
    ResultSet rs = md.getIndexInfo(null, null, "DEPT", false, false);
    StringBuilder b = new StringBuilder();
    while (rs.next()) {
      b.append(b.length() > 0 ? " " : "").append(rs.getString(6)).append(',').append(rs.getString(9))
          .append(',').append(rs.getBoolean(4));
    }
    rs.close();
    return b.toString();
  }
}
