/*
 * Runs a DataStoreServer in-process for each test and talks to it through the remote JDBC URL. The
 * tests check typed rows, a large binary value, transactions, a refused open, the server's status
 * log and shutdown. startServer picks the port, points status logging at a fresh folder and
 * records every status event in events before the server starts; stopServer shuts it down after
 * each test. connect passes user, password and the server's port as properties and names each
 * store by its full path under the temporary folder.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server program and the remote driver (jdbc:borland:dsremote:).
 * The server listens on the port of the setting dsremote.test.port, or on a free one.
 */
public class RemoteDriverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DataStoreServer server;
  private File logDir;
  /**
   * The list is synchronized because listener calls may come from threads other than the test's.
   */
  private final List<ServerStatusEvent> events = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void startServer() throws Exception {
    // A port of 0 means the setting is absent. A free port is then found by binding a ServerSocket
    // to port 0, reading the port the system assigned and closing the socket so the server can
    // bind it.
    int port = Integer.getInteger("dsremote.test.port", 0);
    if (port == 0) {
      try (ServerSocket free = new ServerSocket(0)) {
        port = free.getLocalPort();
      }
    }
    logDir = tmp.newFolder("log");
    server = new DataStoreServer();
    server.setPort(port);
    server.setStatusLogDir(logDir.getPath());
    // Status-event logging and connect and connect-error reporting are switched on so the log and
    // refused-connection tests have entries to read.
    server.setLogStatusEvents(true);
    server.setReportConnect(true);
    server.setReportConnectError(true);
    server.addServerStatusListener(events::add);
    server.start();
  }

  @After
  public void stopServer() {
    // Runs after every test, including one that already shut the server down itself.
    server.shutdown();
  }

  private Connection connect(String file) throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    Properties props = new Properties();
    props.setProperty("user", "tester");
    props.setProperty("password", "secret");
    props.setProperty("port", String.valueOf(server.getPort()));
    // The absolute file path follows the host, so the server opens a file inside this test's
    // folder.
    return DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + new File(tmp.getRoot(), file), props);
  }

  @Test
  public void rowsOfSeveralTypesAndGetTables() throws Exception {
    try (Connection con = connect("rows.jds"); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE item (id INT, name VARCHAR(20), ok BOOLEAN, made DATE, seen TIMESTAMP, big BIGINT)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?, ?, ?)")) {
        ps.setInt(1, 1);
        // The text holds é and the euro sign, so the round trip checks non-ASCII characters over
        // the connection.
        ps.setString(2, "caf\u00e9 \u20ac");
        ps.setBoolean(3, true);
        ps.setDate(4, Date.valueOf("2024-05-01"));
        // The milliseconds in the timestamp check that fractional seconds survive the transfer.
        ps.setTimestamp(5, Timestamp.valueOf("2024-05-06 07:08:09.123"));
        ps.setLong(6, 5000000000L);
        assertEquals(1, ps.executeUpdate());
      }
      assertEquals(1, st.executeUpdate("INSERT INTO item (id) VALUES (2)"));
      try (ResultSet rs = st.executeQuery("SELECT * FROM item ORDER BY id")) {
        assertEquals("NAME", rs.getMetaData().getColumnName(2));
        // findColumn matches the lower-case label to the upper-case column at index 2.
        assertEquals(2, rs.findColumn("name"));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("id"));
        assertEquals("caf\u00e9 \u20ac", rs.getString(2));
        assertTrue(rs.getBoolean(3));
        assertEquals(Date.valueOf("2024-05-01"), rs.getDate(4));
        assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.123"), rs.getTimestamp(5));
        assertEquals(5000000000L, rs.getLong(6));
        assertTrue(rs.next());
        assertNull(rs.getString(2));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
      }
      try (ResultSet rs = con.getMetaData().getTables(null, null, "%", null)) {
        assertTrue(rs.next());
        assertEquals("ITEM", rs.getString("TABLE_NAME"));
      }
    }
  }

  @Test(timeout = 60000)
  public void largeBinaryValue() throws Exception {
    byte[] big = new byte[100000];
    // A Random seeded with 1 gives the same 100000 bytes on every run.
    new java.util.Random(1).nextBytes(big);
    try (Connection con = connect("big.jds"); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE b (id INT, data BINARY)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO b VALUES (1, ?)")) {
        ps.setBytes(1, big);
        assertEquals(1, ps.executeUpdate());
      }
      try (ResultSet rs = st.executeQuery("SELECT data FROM b")) {
        assertTrue(rs.next());
        assertArrayEquals(big, rs.getBytes(1));
      }
      try (ResultSet rs = st.executeQuery("SELECT data FROM b")) {
        assertTrue(rs.next());
        InputStream in = rs.getBinaryStream(1);
        // skip must move the full 30000 bytes. read then returns byte 30000 in the range 0 to 255,
        // hence the & 0xff on the signed byte.
        assertEquals(30000, in.skip(30000));
        assertEquals(big[30000] & 0xff, in.read());
      }
    }
  }

  @Test
  public void rollbackDropsTheRowsCommitKeepsThem() throws Exception {
    try (Connection con = connect("tx.jds"); Statement st = con.createStatement()) {
      st.executeUpdate("CREATE TABLE t (id INT)");
      con.setAutoCommit(false);
      st.executeUpdate("INSERT INTO t VALUES (1)");
      con.rollback();
      st.executeUpdate("INSERT INTO t VALUES (2)");
      con.commit();
      try (ResultSet rs = st.executeQuery("SELECT id FROM t")) {
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
      }
    }
  }

  @Test
  public void refusedConnectionGivesSQLExceptionAndEvent() throws Exception {
    // The file holds plain text instead of a store, so the server refuses to open it.
    Files.write(new File(tmp.getRoot(), "bad.jds").toPath(), "not a store".getBytes());
    try {
      connect("bad.jds");
      fail("a file that is not a store was opened");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("bad.jds"));
    }
    // Takes the first status event with code 2; get throws if no such event arrived.
    ServerStatusEvent refused = events.stream().filter(e -> e.getStatusCode() == 2).findFirst().get();
    assertTrue(refused.getServerConnection().getFileName().endsWith("bad.jds"));
  }

  @Test
  public void logLinePerConnectAndDisconnect() throws Exception {
    connect("log.jds").close();
    File log = new File(logDir, "datastoreserver_log_0000000000");
    List<String> lines = Collections.emptyList();
    // The lines may not be in the file yet when close returns, so the log is reread every 100 ms
    // for up to 50 tries, about 5 seconds, until it holds both lines.
    for (int i = 0; i < 50 && lines.size() < 2; i++, Thread.sleep(100)) {
      lines = Files.readAllLines(log.toPath());
    }
    assertEquals(2, lines.size());
    // Each line starts with a quoted event name. The connect line holds the quoted user, and the
    // disconnect line ends with the quoted file path.
    assertTrue(lines.get(0), lines.get(0).startsWith("\"Connect\"") && lines.get(0).contains("\"tester\""));
    assertTrue(lines.get(1), lines.get(1).startsWith("\"Disconnect\"") && lines.get(1).endsWith("log.jds\""));
  }

  @Test
  public void shutdownEndsTheServerThread() throws Exception {
    Connection con = connect("stop.jds");
    assertTrue(server.isAlive());
    // After shutdown the server thread has ended and holds no connections, and the client
    // connection that is still open fails on its next statement.
    server.shutdown();
    assertFalse(server.isAlive());
    assertTrue(server.getServerConnections().isEmpty());
    try {
      con.createStatement().executeQuery("SELECT 1 FROM nothing");
      fail("the server is gone");
    } catch (SQLException expected) {
    }
  }
}
