/*
 * Tests for named file streams inside a store file and for large column values. They cover
 * writing, seeking and reading back after a reopen, deleting, rollback, and two connections
 * sharing one stream, and the last test keeps large string, byte-array and object values in a
 * table. The helper open attaches no transaction manager, while openTx attaches a TxManager so
 * that commit and rollback apply to stream contents. Most tests close and reopen the connection,
 * so the assertions check what reached the file rather than what a live connection holds in
 * memory.
 */
package com.borland.datastore;

import static org.junit.Assert.*;

import com.borland.dx.dataset.*;
import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStreamTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Opens a connection on the given file with no transaction manager, so writes are not grouped
   * into commits and rollbacks.
   */
  private DataStoreConnection open(File f) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(f.getPath());
    c.setUserName("test");
    c.open();
    return c;
  }

  /**
   * Builds a pattern from i * 13 + 1 truncated to a byte, so neighbouring bytes differ and a block
   * read from the wrong place fails the array comparison; for example b[1] is 14 and b[20] is
   * (byte) 261, which is 5.
   */
  private static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 13 + 1);
    return b;
  }

  @Test
  public void fileStreamOfSeveralBlocks() throws Exception {
    File f = new File(tmp.getRoot(), "fs.jds");
    byte[] b = bytes(20000);
    DataStoreConnection c = open(f);
    FileStream s = c.createFileStream("big");
    // Writes 20000 bytes in seven writes at offsets 0, 3000, ..., 18000; Math.min cuts the last
    // write to 2000 bytes so it stops at the array end.
    for (int o = 0; o < b.length; o += 3000) s.write(b, o, Math.min(3000, b.length - o));
    s.close();
    c.close();

    c = open(f);
    s = c.openFileStream("big");
    byte[] r = new byte[b.length];
    // A single read may return fewer bytes than asked, so the loop keeps reading until the array
    // is full or read returns zero or less.
    int n = 0, k;
    while (n < r.length && (k = s.read(r, n, r.length - n)) > 0) n += k;
    assertArrayEquals(b, r);
    // read() returns the byte as 0 to 255, so the expected signed byte is masked with 0xff before
    // the comparison.
    s.seek(15001);
    assertEquals(b[15001] & 0xff, s.read());
    s.close();
    c.deleteStream("big");
    assertFalse(c.fileStreamExists("big"));
    c.close();

    // A fresh connection shows that the delete reached the file, not just the connection that made
    // it.
    c = open(f);
    assertFalse(c.fileStreamExists("big"));
    c.close();
  }

  /** A rollback undoes what was written to file streams since the last commit. */
  @Test
  public void rollbackUndoesFileStreamWrites() throws Exception {
    File f = new File(tmp.getRoot(), "tx.jds");
    // The stream test below needs a TxManager, because without one there is no commit or rollback
    // to undo writes.
    DataStoreConnection c = openTx(f);
    FileStream s = c.createFileStream("kept");
    s.write(bytes(3), 0, 3);
    s.close();
    c.commit();
    FileStream fresh = c.createFileStream("fresh");
    fresh.write(bytes(5000), 0, 5000);
    fresh.close();
    s = c.openFileStream("kept");
    // Seeking to 3, the end of the committed data, makes the next write append, which is why
    // available() reports 5 before the rollback.
    s.seek(3);
    s.write(bytes(2), 0, 2);
    s.close();
    assertEquals(5, c.openFileStream("kept").available());
    // The rollback restores "kept" to its 3 committed bytes, and "fresh", created after the
    // commit, still opens but reads as empty.
    c.rollback();
    assertEquals(3, c.openFileStream("kept").available());
    assertEquals(0, c.openFileStream("fresh").available());
    c.close();

    // Reopened without a transaction manager, the file holds only the committed 3 bytes, and
    // read() answers -1 right after them.
    c = open(f);
    s = c.openFileStream("kept");
    byte[] r = new byte[3];
    assertEquals(3, s.read(r, 0, 3));
    assertArrayEquals(bytes(3), r);
    assertEquals(-1, s.read());
    assertEquals(0, c.openFileStream("fresh").available());
    c.close();
  }

  private DataStoreConnection openTx(File f) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(f.getPath());
    c.setUserName("test");
    c.setTxManager(new TxManager());
    c.open();
    return c;
  }

  /**
   * Collects at most 64 bytes: once the buffer is full, the requested length becomes 0, that read
   * answers 0 and the loop stops, so longer streams are cut at 64 bytes.
   */
  private static String readAll(FileStream s) throws Exception {
    byte[] b = new byte[64];
    int n = 0, k;
    while ((k = s.read(b, n, b.length - n)) > 0) n += k;
    return new String(b, 0, n);
  }

  /** A stream another connection writes opens after that connection's commit. */
  @Test
  public void fileStreamBetweenTwoConnections() throws Exception {
    File f = new File(tmp.getRoot(), "two.jds");
    DataStoreConnection a = openTx(f), b = openTx(f);
    FileStream s = a.createFileStream("s");
    s.write("123456789".getBytes(), 0, 9);
    // The 9 digits are committed, and the A's written next overwrite them without a commit, so
    // another connection must not see them yet.
    a.commit();
    s.seek(0);
    s.write("AAAAAAAAA".getBytes(), 0, 9);
    // A one-element array lets the thread hand back either the text it read or the text of its
    // exception.
    String[] seen = new String[1];
    Thread t = new Thread(() -> {
      try {
        FileStream sb = b.openFileStream("s");
        seen[0] = readAll(sb);
        sb.seek(0);
        sb.write("BB".getBytes(), 0, 2);
        b.commit();
      } catch (Exception e) {
        seen[0] = e.toString();
      }
    });
    t.start();
    // The pause gives connection b time to reach the stream while a still holds uncommitted
    // writes; the expected "AAAAAAAAA-more" shows b's read saw the data only after a's second
    // commit.
    Thread.sleep(300);
    s.write("-more".getBytes(), 0, 5);
    a.commit();
    t.join();
    assertEquals("AAAAAAAAA-more", seen[0]);
    s.seek(0);
    // b overwrote and committed the first two bytes, so a sees "BB" followed by its own remaining
    // seven A's and the appended "-more".
    assertEquals("BBAAAAAAA-more", readAll(a.openFileStream("s")));
    a.close();
    b.close();
  }

  /** A file stream another connection is writing is not deleted under it. */
  @Test
  public void deleteOfAFileStreamWaitsForItsWriter() throws Exception {
    File f = new File(tmp.getRoot(), "del.jds");
    DataStoreConnection a = openTx(f), b = openTx(f);
    FileStream s = a.createFileStream("s");
    s.write(bytes(10), 0, 10);
    a.commit();
    FileStream sb = b.openFileStream("s");
    sb.seek(10);
    sb.write(bytes(5), 0, 5);
    // With a 200 ms wait, the delete gives up with LOCK_TIMEOUT instead of waiting for b's
    // uncommitted append to finish.
    a.setLockWaitTime(200);
    try {
      a.deleteStream("s");
      fail("deleted a stream another connection writes");
    } catch (TxException e) {
      assertEquals(TxException.LOCK_TIMEOUT, e.getErrorCode());
    }
    // Rolling back a ends its delete attempt so b can commit its 5 appended bytes, and the stream
    // then holds 10 + 5 = 15.
    a.rollback();
    b.commit();
    assertEquals(15, a.openFileStream("s").available());
    a.close();
    b.close();
  }

  /**
   * A read of 0 bytes answers 0, not the end of the stream; a stream kept open across a
   * rollback reads its committed length.
   */
  @Test
  public void zeroByteReadAndStreamKeptOpenAcrossRollback() throws Exception {
    DataStoreConnection c = openTx(new File(tmp.getRoot(), "z.jds"));
    byte[] b = bytes(30000);
    FileStream s = c.createFileStream("s");
    s.write(b, 0, 10);
    c.commit();
    // The same stream object stays open across the rollback, and after seeking to 0 it must read
    // only the 10 committed bytes, not the 20000 rolled back.
    s.seek(10);
    s.write(b, 0, 20000);
    c.rollback();
    s.seek(0);
    assertArrayEquals(Arrays.copyOf(b, 10), s.readAllBytes());
    s = c.createFileStream("big");
    s.write(b, 0, b.length);
    c.commit();
    s.seek(0);
    // A request for 0 bytes answers 0, not -1, so the read does not look like the end of the
    // stream.
    assertEquals(0, s.read(b, 0, 0));
    assertArrayEquals(b, s.readAllBytes());
    c.close();
  }

  @Test
  public void largeColumnValues() throws Exception {
    File f = new File(tmp.getRoot(), "t.jds");
    // A 6000-byte array and a 3000-character string, cycling through a to z, give values larger
    // than a small inline field.
    byte[] bin = bytes(6000);
    char[] chars = new char[3000];
    for (int i = 0; i < chars.length; i++) chars[i] = (char) ('a' + i % 26);
    String text = new String(chars);
    DataStoreConnection c = open(f);
    TableDataSet t = new TableDataSet();
    t.setStore(c);
    t.setStoreName("blobs");
    t.setColumns(new Column[] {new Column("id", "id", Variant.INT),
        new Column("txt", "txt", Variant.STRING), new Column("bin", "bin", Variant.BYTE_ARRAY),
        new Column("obj", "obj", Variant.OBJECT)});
    t.open();
    DataRow row = new DataRow(t);
    Variant v = new Variant();
    v.setInt(1);
    row.setVariant(0, v);
    v.setString(text);
    row.setVariant(1, v);
    v.setByteArray(bin, bin.length);
    row.setVariant(2, v);
    // The object column stores the char array itself, and the check after reopening casts the
    // value back to char[].
    v.setObject(chars);
    row.setVariant(3, v);
    t.addRow(row);
    t.close();
    c.close();

    // Reopening with no columns given makes the data set take the four columns stored with the
    // table.
    c = open(f);
    t = new TableDataSet();
    t.setStore(c);
    t.setStoreName("blobs");
    t.open();
    assertEquals(1, t.getRowCount());
    t.first();
    assertEquals(1, t.getInt("id"));
    assertEquals(text, t.getString("txt"));
    Variant x = new Variant();
    t.getVariant(2, x);
    assertTrue(Arrays.equals(bin, x.getByteArray()));
    t.getVariant(3, x);
    assertArrayEquals(chars, (char[]) x.getObject());
    t.close();
    c.close();
  }
}
