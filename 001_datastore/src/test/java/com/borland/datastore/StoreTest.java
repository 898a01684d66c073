/*
 * Tests for creating, opening and closing a store file, for commit and rollback with log files in
 * two named folders, and for recovery after a process halts without closing. They also check open
 * errors for a missing read-only file and a damaged header, and that a store left by verify and
 * close can be deleted and recreated through JDBC. The static helpers open, table, add and ids are
 * shared with main, which runs in a separate JVM as the crashing process for
 * crashThenReopenKeepsCommittedWork.
 */
package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Create, open and close a store file, with its transaction log and recovery. */
public class StoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A null tx leaves the connection without a transaction manager, so no commit or rollback
   * applies.
   */
  static DataStoreConnection open(String file, TxManager tx) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(file);
    c.setUserName("tester");
    if (tx != null) {
      c.setTxManager(tx);
    }
    c.open();
    return c;
  }

  /**
   * Declares an INT column ID and a STRING column NAME, then opens the table of that name in the
   * store.
   */
  static TableDataSet table(DataStoreConnection c, String name) {
    TableDataSet t = new TableDataSet();
    t.setColumns(new Column[] {new Column("ID", "ID", Variant.INT), new Column("NAME", "NAME", Variant.STRING)});
    t.setStoreName(name);
    t.setStore(c);
    t.open();
    return t;
  }

  /**
   * Adds rows for IDs from to to - 1, with NAME set to "n" + ID; one DataRow is reused and each
   * field gets a new Variant.
   */
  static void add(TableDataSet t, int from, int to) {
    DataRow row = new DataRow(t);
    for (int i = from; i < to; i++) {
      Variant v = new Variant();
      v.setInt(i);
      row.setVariant(0, v);
      v = new Variant();
      v.setString("n" + i);
      row.setVariant(1, v);
      t.addRow(row);
    }
  }

  /**
   * Reads the ID of each row in cursor order and closes the data set before returning them.
   */
  static List<Integer> ids(DataStoreConnection c, String name) {
    TableDataSet t = table(c, name);
    List<Integer> ids = new ArrayList<>();
    for (t.first(); t.inBounds(); t.next()) {
      ids.add(t.getInt("ID"));
    }
    t.close();
    return ids;
  }

  @Test
  public void createCloseReopenKeepsTheDirectory() throws Exception {
    String file = new File(tmp.getRoot(), "a.jds").getPath();
    DataStoreConnection c = open(file, null);
    TableDataSet t = table(c, "people");
    add(t, 0, 3);
    t.close();
    c.close();
    assertTrue(new File(file).length() > 0);

    c = open(file, null);
    assertTrue(c.tableExists("people"));
    StorageDataSet dir = c.openDirectory();
    boolean listed = false;
    for (dir.first(); dir.inBounds(); dir.next()) {
      listed |= "people".equals(dir.getString("StoreName"));
    }
    dir.close();
    assertTrue(listed);
    assertEquals(List.of(0, 1, 2), ids(c, "people"));
    // Shutting down the DataStore also closes the connection that was opened on it.
    DataStore store = c.getDataStore();
    store.shutdown();
    assertFalse(c.isOpen());
  }

  @Test
  public void transactionsCommitRollbackAndLogDirectories() throws Exception {
    File a = tmp.newFolder("logA");
    File b = tmp.newFolder("logB");
    TxManager tx = new TxManager();
    // The A and B log folders are set on the TxManager before the open; after the close, both
    // folders must contain files.
    tx.setALogDir(a.getPath());
    tx.setBLogDir(b.getPath());
    String file = new File(tmp.getRoot(), "t.jds").getPath();
    DataStoreConnection c = open(file, tx);
    TableDataSet t = table(c, "t");
    add(t, 0, 2);
    c.commit();
    // Rows 2 and 3 are added after the commit, so the rollback drops them and leaves IDs 0 and 1.
    add(t, 2, 4);
    t.close();
    c.rollback();
    assertEquals(List.of(0, 1), ids(c, "t"));
    c.close();
    assertTrue(a.list().length > 0);
    assertTrue(b.list().length > 0);

    // A reopen without a transaction manager still shows only the committed rows.
    c = open(file, null);
    assertEquals(List.of(0, 1), ids(c, "t"));
    c.close();
  }

  /**
   * The child of crashThenReopen: commits rows 0..2, adds 3..5; a second connection adds 10..12 to
   * the same table and commits; it halts without close.
   */
  public static void main(String[] args) {
    // args[0] is the store file path passed by the parent test.
    DataStoreConnection c = open(args[0], new TxManager());
    TableDataSet t = table(c, "t");
    add(t, 0, 3);
    c.commit();
    add(t, 3, 6);
    // A second connection adds IDs 10 to 12 to the same table and commits them, while rows 3 to 5
    // of the first connection are still uncommitted.
    DataStoreConnection other = open(args[0], null);
    add(table(other, "t"), 10, 13);
    other.commit();
    // halt ends the JVM without running shutdown hooks or closing anything, leaving the store as a
    // crash would.
    Runtime.getRuntime().halt(0);
  }

  @Test
  public void crashThenReopenKeepsCommittedWork() throws Exception {
    String file = new File(tmp.getRoot(), "c.jds").getPath();
    // Starts main in a new JVM with the same class path; an exit code of 0 shows the child got as
    // far as halt.
    Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), StoreTest.class.getName(), file).inheritIO().start();
    assertEquals(0, child.waitFor());
    DataStoreConnection c = open(file, null);
    // Recovery keeps both connections' commits (0 to 2 and 10 to 12) and drops the uncommitted
    // rows 3 to 5.
    assertEquals(List.of(0, 1, 2, 10, 11, 12), ids(c, "t"));
    c.close();
  }

  @Test
  public void openErrors() throws Exception {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(new File(tmp.getRoot(), "missing.jds").getPath());
    // A read-only open of a missing file must fail and must not create the file.
    c.setReadOnly(true);
    try {
      c.open();
      fail("a missing file opened read-only");
    } catch (DataSetException expected) {
      assertFalse(new File(tmp.getRoot(), "missing.jds").exists());
    }

    String file = new File(tmp.getRoot(), "bad.jds").getPath();
    open(file, null).close();
    // Overwrites the int at offset 9 with 1000, which the check below expects to be refused with a
    // message about a size.
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      raf.seek(9);
      raf.writeInt(1000);
    }
    try {
      open(file, null);
      fail("a bad block size was accepted");
    } catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().toLowerCase().contains("size"));
    }
  }

  @Test
  public void verifyThenCloseClosesTheStore() throws Exception {
    String file = new File(tmp.getRoot(), "v.jds").getPath();
    // Loading the driver class lets DriverManager find it for the dslocal URL.
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    Properties props = new Properties();
    props.setProperty("user", "tester");
    Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + file, props);
    con.createStatement().executeUpdate("CREATE TABLE OLD_TABLE (ID INT)");
    con.close();
    DataStoreConnection c = open(file, null);
    // verify returns the number of errors it finds, and 0 means a sound store.
    assertEquals(0, StreamVerifier.verify(c, System.out, StreamVerifier.PROGRESS, 100));
    c.close();
    // the store's file and its log files
    for (File f : tmp.getRoot().listFiles()) {
      assertTrue(f.delete());
    }
    // The same path now yields a store with no tables at all, so JDBC created a new file instead
    // of reaching the store that was closed and deleted.
    con = DriverManager.getConnection("jdbc:borland:dslocal:" + file, props);
    ResultSet rs = con.getMetaData().getTables(null, null, "%", null);
    assertFalse(rs.next());
    con.close();
  }
}
