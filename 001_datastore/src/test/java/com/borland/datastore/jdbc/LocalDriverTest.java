/*
 * Drives the embedded JDBC driver end to end against a store file in a fresh temporary folder per
 * test. Each test opens connections with connect, runs SQL and checks results, visibility between
 * transactions, read-only refusal, metadata, the SQL log and file size. Tests that open two or
 * more connections share one store file, so locks held by one connection decide when the other's
 * statements return. The threaded tests sleep briefly so a waiting statement is already blocked
 * before the other side commits or rolls back. Two tests reopen the file with DataStoreConnection
 * afterwards and require StreamVerifier to return 0.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local JDBC driver (jdbc:borland:dslocal:) through DriverManager. */
public class LocalDriverTest {
  /**
   * TemporaryFolder gives each test method its own empty directory, so test.jds is absent at the
   * start of every test and no state carries over between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every call opens the same test.jds path, so two calls in one test give two connections to one
   * store. Loading the driver class by name lets it register with DriverManager before
   * getConnection. The readonly property is set only when asked for, so a false argument gives a
   * writable connection.
   */
  private Connection connect(boolean readOnly) throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    Properties props = new Properties();
    props.setProperty("user", "tester");
    if (readOnly) {
      props.setProperty("readonly", "true");
    }
    // a store file that does not exist yet is created on connect
    return DriverManager.getConnection("jdbc:borland:dslocal:" + tmp.getRoot() + "/test.jds", props);
  }

  /**
   * Returns column 1 of the first row of a single-row query such as COUNT(*) or SUM. A query that
   * yields no row fails the assertion rather than returning 0. The result set is closed on return,
   * so the same statement can be reused for the next query.
   */
  private static int count(Statement st, String sql) throws SQLException {
    try (ResultSet rs = st.executeQuery(sql)) {
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }

  /**
   * Table t is created through one connection and then seen, empty, through a second read-only
   * connection to the same file. This shows the table outlived the first connection's close.
   */
  @Test
  public void connectsCreatesReopensReadOnlyAndCloses() throws Exception {
    Connection con = connect(false);
    assertFalse(con.isClosed());
    assertTrue(con.getAutoCommit());
    assertFalse(con.isReadOnly());
    con.createStatement().executeUpdate("CREATE TABLE t (id INT)");
    con.close();
    assertTrue(con.isClosed());
    try {
      con.createStatement().executeQuery("SELECT * FROM t");
      fail("statement on a closed connection");
    } catch (SQLException e) {
      assertEquals("08003", e.getSQLState());
    }
    try (Connection ro = connect(true)) {
      assertTrue(ro.isReadOnly());
      assertEquals(0, count(ro.createStatement(), "SELECT COUNT(*) FROM t"));
    }
  }

  @Test
  public void rowsOfSeveralTypesGoInAndComeOut() throws Exception {
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      // DDL reports an update count of 0.
      assertEquals(0, st.executeUpdate("CREATE TABLE item (id INT, name VARCHAR(20), qty SMALLINT, ok BOOLEAN,"
          + " made DATE, at TIME, seen TIMESTAMP, big BIGINT, data BINARY)"));
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
        // Two fully populated rows are derived from i. For i = 2 the row holds qty 20, ok true,
        // made 2024-05-02, big 10000000000 and data {2, 7, 9}. The single-digit i keeps the date
        // and time strings valid.
        for (int i = 1; i <= 2; i++) {
          ps.setInt(1, i);
          ps.setString(2, "item" + i);
          ps.setShort(3, (short) (i * 10));
          ps.setBoolean(4, i == 2);
          ps.setDate(5, Date.valueOf("2024-05-0" + i));
          ps.setTime(6, Time.valueOf("08:30:0" + i));
          ps.setTimestamp(7, Timestamp.valueOf("2024-05-06 07:08:0" + i));
          ps.setLong(8, 5000000000L * i);
          ps.setBytes(9, new byte[] {(byte) i, 7, 9});
          assertEquals(1, ps.executeUpdate());
        }
      }
      // Row 3 sets only id, so every other column is null; that row is checked after the loop.
      assertEquals(1, st.executeUpdate("INSERT INTO item (id) VALUES (3)"));
      try (ResultSet rs = st.executeQuery("SELECT * FROM item ORDER BY id")) {
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(9, md.getColumnCount());
        // The column declared as name comes back upper-cased. Lookups by "id", "NAME" and later
        // "name" all resolve, so label lookup ignores case.
        assertEquals("NAME", md.getColumnName(2));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        for (int i = 1; i <= 2; i++) {
          assertTrue(rs.next());
          assertEquals(i, rs.getInt(1));
          assertEquals(i, rs.getInt("id"));
          assertEquals("item" + i, rs.getString(2));
          assertEquals("item" + i, rs.getString("NAME"));
          assertEquals(i * 10, rs.getShort("qty"));
          assertEquals(i == 2, rs.getBoolean(4));
          assertEquals(Date.valueOf("2024-05-0" + i), rs.getDate("made"));
          assertEquals(Time.valueOf("08:30:0" + i), rs.getTime(6));
          assertEquals(Timestamp.valueOf("2024-05-06 07:08:0" + i), rs.getTimestamp("seen"));
          assertEquals(5000000000L * i, rs.getLong(8));
          assertArrayEquals(new byte[] {(byte) i, 7, 9}, rs.getBytes("data"));
          // The binary stream starts at the first stored byte, which is i.
          try (InputStream in = rs.getBinaryStream(9)) {
            assertEquals(i, in.read());
          }
          // The INT column also converts through getObject to an Integer, through getString to its
          // decimal text and through getBigDecimal.
          assertEquals(Integer.valueOf(i), rs.getObject(1));
          assertEquals(String.valueOf(i), rs.getString(1));
          assertEquals(new java.math.BigDecimal(i), rs.getBigDecimal("id"));
          // wasNull reflects only the last getter call, here the non-null id.
          assertFalse(rs.wasNull());
        }
        assertTrue(rs.next());
        assertNull(rs.getString("name"));
        assertTrue(rs.wasNull());
        // A null SMALLINT reads as 0 through getInt, so only wasNull tells it apart from a stored
        // zero.
        assertEquals(0, rs.getInt("qty"));
        assertTrue(rs.wasNull());
        // The table holds exactly three rows: the two prepared inserts and the id-only insert.
        assertFalse(rs.next());
      }
    }
  }

  @Test
  public void largeBinaryValueSkipsAsHexText() throws Exception {
    // The pattern is i * 7 cut to a byte, so values repeat every 256 positions.
    byte[] big = new byte[20000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) (i * 7);
    }
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE b (data BINARY)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO b VALUES (?)")) {
        ps.setBytes(1, big);
        assertEquals(1, ps.executeUpdate());
      }
      try (ResultSet rs = st.executeQuery("SELECT data FROM b")) {
        assertTrue(rs.next());
        // On a BINARY column, getAsciiStream gives the bytes as uppercase hex text, two characters
        // per byte, so 20000 bytes give 40000 characters.
        InputStream in = rs.getAsciiStream(1);
        // two hex digits a byte: 10001 digits end in the middle of byte 5000
        assertEquals(10001, in.skip(10001));
        // After 10001 characters the next one is the low digit of byte 5000. For example, 5000 * 7
        // = 35000, and 35000 mod 256 = 184, which is B8, so the expected character is '8'.
        assertEquals(String.format("%02X", big[5000]).charAt(1), in.read());
      }
    }
  }

  @Test
  public void rollbackRemovesAnInsertAndCommitKeepsOne() throws Exception {
    // With auto-commit off, the uncommitted insert is visible to its own connection and rollback
    // removes it. A rollback right after commit has nothing left to undo, so row 2 stays.
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE acct (id INT, owner VARCHAR(10))");
      con.setAutoCommit(false);
      st.executeUpdate("INSERT INTO acct VALUES (1, 'ann')");
      assertEquals(1, count(st, "SELECT COUNT(*) FROM acct"));
      con.rollback();
      assertEquals(0, count(st, "SELECT COUNT(*) FROM acct"));
      st.executeUpdate("INSERT INTO acct VALUES (2, 'bob')");
      con.commit();
      con.rollback();
      assertEquals(1, count(st, "SELECT COUNT(*) FROM acct WHERE id = 2"));
    }
  }

  /** A row another connection has not committed is waited for, or refused at level 8. */
  @Test
  public void secondConnectionWaitsForUncommittedRows() throws Exception {
    try (Connection a = connect(false); Connection b = connect(false); Statement sa = a.createStatement();
         Statement sb = b.createStatement()) {
      // Before any change, a new connection runs at the isolation level its metadata reports as
      // the default.
      assertEquals(b.getMetaData().getDefaultTransactionIsolation(), b.getTransactionIsolation());
      sa.executeUpdate("CREATE TABLE city (id INT)");
      sa.executeUpdate("INSERT INTO city VALUES (1)");
      a.setAutoCommit(false);
      sa.executeUpdate("INSERT INTO city VALUES (2)");
      // At SERIALIZABLE, B's read of a table that holds A's uncommitted row fails at once instead
      // of waiting.
      b.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      try {
        count(sb, "SELECT COUNT(*) FROM city");
        fail("uncommitted row read");
      } catch (SQLException e) {
        assertEquals(6026, e.getErrorCode());
      }
      // At READ_COMMITTED the same count waits on A's uncommitted row. The helper thread commits A
      // after 300 ms, and the count then returns 2: row 1 plus A's row 2.
      b.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      Thread committer = new Thread(() -> {
        try {
          Thread.sleep(300);
          a.commit();
        } catch (Exception e) {
          // A Runnable lambda cannot throw checked exceptions, so a failure is rethrown unchecked
          // in the helper thread.
          throw new RuntimeException(e);
        }
      });
      committer.start();
      assertEquals(2, count(sb, "SELECT COUNT(*) FROM city"));
      // join makes sure the committer is finished with a before try-with-resources closes it.
      committer.join();
    }
  }

  /** Two connections insert into one table at once, committing every 25 rows; both batches land. */
  @Test
  public void twoWritersOfOneTableBothCommit() throws Exception {
    // This connection only creates the table and counts at the end; each writer opens its own
    // connection to the same file under its own user name.
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE t (w INT, n INT)");
      // Errors from both writer threads are collected here under the list's own lock, since
      // ArrayList is not thread-safe, and are checked on the main thread.
      List<Throwable> errors = new ArrayList<Throwable>();
      Thread[] writers = new Thread[2];
      for (int w = 0; w < writers.length; w++) {
        final int id = w;
        writers[w] = new Thread(() -> {
          Properties props = new Properties();
          props.setProperty("user", "w" + id);
          props.setProperty("lockWaitTime", "2000");
          String url = "jdbc:borland:dslocal:" + tmp.getRoot() + "/test.jds";
          try (Connection c = DriverManager.getConnection(url, props);
               PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
            c.setAutoCommit(false);
            for (int i = 1; i <= 100; i++) {
              ps.setInt(1, id);
              ps.setInt(2, i);
              ps.executeUpdate();
              // Commits follow rows 25, 50, 75 and 100, four per writer, so every row is committed
              // before the connection closes.
              if (i % 25 == 0)
                c.commit();
            }
          } catch (Throwable e) {
            synchronized (errors) {
              errors.add(e);
            }
          }
        });
        writers[w].start();
      }
      for (Thread t : writers)
        t.join();
      // Comparing with the string form makes a failure print the collected exceptions.
      assertEquals("[]", errors.toString());
      // 200 rows is 100 from each of the two writers; writer 1's share is then checked on its own.
      assertEquals(200, count(st, "SELECT COUNT(*) FROM t"));
      assertEquals(100, count(st, "SELECT COUNT(*) FROM t WHERE w = 1"));
    }
  }

  /**
   * A rollback takes back its own rows only; the other connection's committed rows, in the
   * same table and in another one written a row each in turn, stay, and the store verifies.
   */
  @Test
  public void rollbackLeavesTheOtherConnectionsCommittedRows() throws Exception {
    try (Connection a = connect(false); Connection b = connect(false); Statement sa = a.createStatement();
         Statement sb = b.createStatement()) {
      // t is used for the single-row case, t1 is written only by A, and t2 only by B.
      sa.executeUpdate("CREATE TABLE t (k INT, v VARCHAR(20))");
      sa.executeUpdate("CREATE TABLE t1 (k INT, v VARCHAR(20))");
      sa.executeUpdate("CREATE TABLE t2 (k INT, v VARCHAR(20))");
      sa.executeUpdate("INSERT INTO t VALUES (1, 'one')");
      a.setAutoCommit(false);
      b.setAutoCommit(false);
      sa.executeUpdate("INSERT INTO t VALUES (10, 'ten')");
      sb.executeUpdate("INSERT INTO t VALUES (20, 'twenty')");
      b.commit();
      a.rollback();
      // The sum is 21: row 1 committed while auto-commit was on, plus B's committed 20. A's 10 was
      // rolled back.
      assertEquals(21, count(sa, "SELECT SUM(k) FROM t"));
      PreparedStatement pa = a.prepareStatement("INSERT INTO t1 VALUES (?, ?)");
      PreparedStatement pb = b.prepareStatement("INSERT INTO t2 VALUES (?, ?)");
      // The inserts alternate A then B for 1500 rows each, so both connections' uncommitted rows
      // are added to the store in turn.
      for (int i = 0; i < 1500; i++) {
        pa.setInt(1, i);
        pa.setString(2, "a" + i);
        pa.executeUpdate();
        pb.setInt(1, i);
        pb.setString(2, "b" + i);
        pb.executeUpdate();
      }
      b.commit();
      a.rollback();
      // After A's rollback t1 is empty, while B's 1500 committed rows in t2 are visible to A.
      assertEquals(0, count(sa, "SELECT COUNT(*) FROM t1"));
      assertEquals(1500, count(sa, "SELECT COUNT(*) FROM t2"));
      // A commits with nothing pending. B then adds 1500 more rows to t2 alone, for 3000 in all.
      a.commit();
      for (int i = 1500; i < 3000; i++) {
        pb.setInt(1, i);
        pb.setString(2, "b" + i);
        pb.executeUpdate();
      }
      b.commit();
      assertEquals(3000, count(sa, "SELECT COUNT(*) FROM t2"));
    }
    // With every JDBC connection closed, the file is opened directly and verified with its output
    // discarded; the verifier must return 0.
    com.borland.datastore.DataStoreConnection c = new com.borland.datastore.DataStoreConnection();
    c.setFileName(tmp.getRoot() + "/test.jds");
    c.setUserName("tester");
    c.open();
    assertEquals(0, com.borland.datastore.StreamVerifier.verify(c, new java.io.PrintStream(
        new java.io.ByteArrayOutputStream()), com.borland.datastore.StreamVerifier.PROGRESS, 100));
    c.close();
  }

  /**
   * While A's UPDATE waits for a row B read, B's INSERT goes on and B commits, and B's
   * rollback gives its rows back without waiting; A's updates follow.
   */
  @Test
  public void readerWritesAndRollsBackWhileAWriterWaitsForItsRows() throws Exception {
    String url = "jdbc:borland:dslocal:" + tmp.getRoot() + "/test.jds";
    // A and B are kept outside try-with-resources, so the finally block closes whichever of them
    // were opened, even when the test fails midway.
    Connection[] ab = new Connection[2];
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE t (k INT, v VARCHAR(20))");
      st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
      st.executeUpdate("INSERT INTO t VALUES (2, 'two')");
      for (int i = 0; i < 2; i++) {
        Properties props = new Properties();
        props.setProperty("user", i == 0 ? "a" : "b");
        props.setProperty("lockWaitTime", i == 0 ? "6000" : "3000");
        ab[i] = DriverManager.getConnection(url, props);
        ab[i].setAutoCommit(false);
      }
      Statement sb = ab[1].createStatement();
      for (int round = 1; round <= 2; round++) {
        try (ResultSet rs = sb.executeQuery("SELECT * FROM t")) {
          while (rs.next())
            ; // B holds every row it read
        }
        // Round 1 updates row k = 1 and round 2 updates row k = 2, each a row B has just read.
        String sql = "UPDATE t SET v = 'a-upd' WHERE k = " + round;
        // The one-element array lets the lambda report back. It stays -1 until the thread sets it,
        // becomes -2 if the statement or commit threw, and otherwise holds the update count.
        int[] updated = {-1};
        Thread writer = new Thread(() -> {
          try (Statement sa = ab[0].createStatement()) {
            updated[0] = sa.executeUpdate(sql);
            ab[0].commit();
          } catch (SQLException e) {
            updated[0] = -2;
          }
        });
        writer.start();
        // The 300 ms sleep gives A's UPDATE time to start waiting on B's rows before B acts.
        Thread.sleep(300);
        // In round 1, B's INSERT must succeed while A waits, and B's commit then frees A. In round
        // 2, B's rollback frees A with no change from B.
        if (round == 1) {
          assertEquals(1, sb.executeUpdate("INSERT INTO t VALUES (3, 'three')"));
          ab[1].commit();
        } else {
          ab[1].rollback();
        }
        writer.join();
        // In each round A's UPDATE must end with exactly one row changed, not with a timeout or an
        // error.
        assertEquals(1, updated[0]);
      }
      StringBuilder rows = new StringBuilder();
      try (ResultSet rs = st.executeQuery("SELECT k, v FROM t")) {
        while (rs.next())
          rows.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
      }
      // The expected string shows both updates and B's committed row 3. With no ORDER BY, it
      // relies on rows coming back in insertion order.
      assertEquals("1=a-upd 2=a-upd 3=three ", rows.toString());
    } finally {
      for (Connection c : ab) {
        if (c != null)
          c.close();
      }
    }
  }

  /** An UPDATE that waited for rows another connection then rolled back finds its own row. */
  @Test
  public void updateAfterWaitingForRowsARollbackTookBack() throws Exception {
    try (Connection a = connect(false); Connection b = connect(false); Statement sa = a.createStatement();
         Statement sb = b.createStatement()) {
      sa.executeUpdate("CREATE TABLE t (k INT)");
      a.setAutoCommit(false);
      b.setAutoCommit(false);
      // B inserts 50 and 51, and A then inserts 60; none of these rows is committed.
      sb.executeUpdate("INSERT INTO t VALUES (50)");
      sb.executeUpdate("INSERT INTO t VALUES (51)");
      sa.executeUpdate("INSERT INTO t VALUES (60)");
      int[] updated = {-1};
      // The UPDATE runs on its own thread, so the main thread can roll B back while the UPDATE
      // waits.
      Thread writer = new Thread(() -> {
        try {
          updated[0] = sa.executeUpdate("UPDATE t SET k = 61 WHERE k = 60");
        } catch (SQLException e) {
          updated[0] = -2;
        }
      });
      writer.start();
      Thread.sleep(300);
      b.rollback();
      writer.join();
      assertEquals(1, updated[0]);
      // The sum is 61, A's updated row alone, because B's 50 and 51 were rolled back.
      assertEquals(61, count(sa, "SELECT SUM(k) FROM t"));
    }
  }

  /** A read-only connection refuses DELETE and CREATE TABLE with the read-only message. */
  @Test
  public void readOnlyConnectionRefusesDeleteAndCreate() throws Exception {
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE city (id INT)");
      st.executeUpdate("INSERT INTO city VALUES (2)");
    }
    try (Connection ro = connect(true); Statement st = ro.createStatement()) {
      try {
        // The DELETE is refused with a message that names the table in upper case. The count that
        // follows shows the row is still there.
        st.executeUpdate("DELETE FROM city WHERE id = 2");
        fail("delete on a read-only connection");
      } catch (SQLException e) {
        assertEquals("Store CITY is read-only", e.getMessage());
      }
      assertEquals(1, count(st, "SELECT COUNT(*) FROM city"));
      try {
        // CREATE TABLE is refused with a message that names the store file path, not a table.
        st.executeUpdate("CREATE TABLE other (id INT)");
        fail("create on a read-only connection");
      } catch (SQLException e) {
        assertEquals("Store " + tmp.getRoot() + "/test.jds is read-only", e.getMessage());
      }
    }
  }

  @Test
  public void getTablesAndGetColumnsListTheTable() throws Exception {
    try (Connection con = connect(false)) {
      con.createStatement().executeUpdate("CREATE TABLE city (id INT, name VARCHAR(30))");
      DatabaseMetaData md = con.getMetaData();
      List<String> tables = new ArrayList<>();
      // A null catalog, schema and types with the pattern % list every table. Column 4 is
      // TABLE_TYPE in the JDBC getTables layout.
      try (ResultSet rs = md.getTables(null, null, "%", null)) {
        while (rs.next()) {
          tables.add(rs.getString("TABLE_NAME") + ":" + rs.getString(4));
        }
      }
      assertTrue(tables.toString(), tables.contains("CITY:TABLE"));
      List<String> columns = new ArrayList<>();
      try (ResultSet rs = md.getColumns(null, null, "CITY", "%")) {
        while (rs.next()) {
          assertEquals("CITY", rs.getString(3));
          // In the JDBC getColumns layout, column 3 is TABLE_NAME and column 17 is
          // ORDINAL_POSITION, so each entry reads name:type:position.
          columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("DATA_TYPE") + ":" + rs.getInt(17));
        }
      }
      // Columns come back in declaration order, with upper-cased names and positions counted from
      // 1.
      assertEquals("[ID:" + Types.INTEGER + ":1, NAME:" + Types.VARCHAR + ":2]", columns.toString());
    }
  }

  @Test
  public void statementErrorSurfacesAsSQLException() throws Exception {
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE e (id INT)");
      try {
        st.executeQuery("SELECT nosuch FROM e");
        fail("unknown column accepted");
      } catch (SQLException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains("NOSUCH"));
        assertEquals("42000", ex.getSQLState());
      }
      // the connection stays usable after the error
      assertEquals(0, count(st, "SELECT COUNT(*) FROM e"));
    }
  }

  /**
   * The timeout turns a hang in repeated create and drop into a failure after 30 seconds.
   */
  @Test(timeout = 30000)
  public void tablesAreDroppedAndCreatedInALoop() throws Exception {
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      for (int i = 0; i < 6; i++) {
        st.executeUpdate("CREATE TABLE t" + i + " (c INT)");
        st.executeUpdate("DROP TABLE t" + i);
      }
      // The upper-case T5 matches the name as it is stored; an empty result shows the last DROP
      // took effect.
      assertFalse(con.getMetaData().getTables(null, null, "T5", null).next());
    }
  }

  @Test
  public void roundsOfDropCreateInsertAndSelectLeaveTheFileAtOneSize() throws Exception {
    // as JdbcExample: the dropped table and the SELECT's blob store give their pages back
    java.io.File file = new java.io.File(tmp.getRoot(), "test.jds");
    // Each round opens a fresh connection, recreates fruit and closes it, then records the file
    // length once the connection is closed.
    List<Long> sizes = new ArrayList<>();
    for (int round = 0; round < 5; round++) {
      try (Connection con = connect(false); Statement st = con.createStatement()) {
        // Round 0 has no fruit table yet, so it only creates one.
        if (round > 0) {
          st.executeUpdate("DROP TABLE fruit");
        }
        st.executeUpdate("CREATE TABLE fruit (id INT, name VARCHAR(20))");
        st.executeUpdate("INSERT INTO fruit VALUES (1, 'apple')");
        try (ResultSet rs = st.executeQuery("SELECT id, name FROM fruit ORDER BY id")) {
          assertTrue(rs.next());
        }
      }
      sizes.add(file.length());
    }
    // Round 0's size is left out of the comparison. The four sizes from rounds 1 to 4 must all
    // equal round 1's, so the file stops growing after the second round.
    assertEquals(java.util.Collections.nCopies(4, sizes.get(1)), sizes.subList(1, 5));
    com.borland.datastore.DataStoreConnection c = new com.borland.datastore.DataStoreConnection();
    c.setFileName(file.getPath());
    c.setUserName("tester");
    c.open();
    assertEquals(0, com.borland.datastore.StreamVerifier.verify(c, new java.io.PrintStream(new java.io.ByteArrayOutputStream()),
        com.borland.datastore.StreamVerifier.PROGRESS, 10));
    c.getDataStore().shutdown();
  }

  @Test
  public void sqlLogIsWrittenToTheDriverManagerLogWriter() throws Exception {
    StringWriter log = new StringWriter();
    // The driver logs to the DriverManager log writer. Autoflush makes each println reach the
    // StringWriter at once.
    DriverManager.setLogWriter(new PrintWriter(log, true));
    try (Connection con = connect(false); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE logged (id INT)");
      con.setAutoCommit(false);
      st.executeUpdate("INSERT INTO logged VALUES (1)");
      PreparedStatement ps = con.prepareStatement("INSERT INTO logged VALUES (?)");
      ps.setInt(1, 42);
      ps.executeUpdate();
      con.rollback();
    } finally {
      // The writer is reset in finally so later tests do not log into this buffer, even when this
      // test fails.
      DriverManager.setLogWriter(null);
    }
    String text = log.toString();
    assertTrue(text, text.contains("Connect: "));
    assertTrue(text, text.contains("Prepare:  CREATE TABLE logged (id INT)"));
    assertTrue(text, text.contains("Execute:  INSERT INTO logged VALUES (1)"));
    // Parameter 1 of the prepared INSERT appears with index 0 in the Set entry.
    assertTrue(text, text.contains("Set:  0 value:  42"));
    assertTrue(text, text.contains("COMMIT"));
    assertTrue(text, text.contains("ROLLBACK"));
    assertTrue(text, text.contains("DisConnect: "));
  }
}
