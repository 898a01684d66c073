/*
 * Tests for tables kept in a store through TableDataSet. They cover values of many types kept over
 * a reopen, sorts and locates, unique sorts and their duplicates, restructuring, deletes across
 * many pages, read-only refusal, row and table locks between connections, deleting streams, and
 * StreamVerifier on sound and damaged files. The helpers open a connection on t1's file, open
 * table "t1" with given or stored columns, turn boxed Java values into Variants, and render a
 * column in cursor order as space-separated text, which most assertions compare. A few tests drive
 * the codecs, sorted-record cursors and TxContext lock queues directly, without opening a store.
 */
package com.borland.datastore;

import static org.junit.Assert.*;

import com.borland.dx.dataset.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tables kept in a store through TableDataSet: rows, sorts, unique keys, restructure, locks, verify. */
public class TableTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  private DataStoreConnection open(boolean tx) throws Exception {
    return open(tx, "t.jds");
  }

  /**
   * The tx flag decides whether a TxManager is attached; the file is named inside the temporary
   * folder.
   */
  private DataStoreConnection open(boolean tx, String file) throws Exception {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(dir.getRoot() + "/" + file);
    c.setUserName("u");
    if (tx) c.setTxManager(new TxManager());
    c.open();
    return c;
  }

  /**
   * With no columns given, the data set takes the columns already stored with t1.
   */
  private static TableDataSet table(DataStoreConnection c, Column... columns) {
    TableDataSet t = new TableDataSet();
    t.setStore(c);
    t.setStoreName("t1");
    if (columns.length > 0) t.setColumns(columns);
    t.open();
    return t;
  }

  /**
   * Chooses the Variant setter from the boxed type; anything not listed falls through to the
   * String cast, so any other non-String value throws ClassCastException, and null reaches
   * setString as null.
   */
  private static void set(ReadWriteRow r, int i, Object o) {
    Variant v = new Variant();
    if (o instanceof Integer) v.setInt((Integer) o);
    else if (o instanceof Long) v.setLong((Long) o);
    else if (o instanceof Short) v.setShort((Short) o);
    else if (o instanceof Byte) v.setByte((Byte) o);
    else if (o instanceof Double) v.setDouble((Double) o);
    else if (o instanceof BigDecimal) v.setBigDecimal((BigDecimal) o);
    else if (o instanceof Boolean) v.setBoolean((Boolean) o);
    else if (o instanceof Date) v.setDate((Date) o);
    else if (o instanceof byte[]) v.setByteArray((byte[]) o, ((byte[]) o).length);
    else v.setString((String) o);
    r.setVariant(i, v);
  }

  /**
   * Values fill columns 0, 1, 2 and so on in order; columns left out are not set before the row is
   * added.
   */
  private static void add(TableDataSet t, Object... values) {
    DataRow r = new DataRow(t);
    for (int i = 0; i < values.length; i++) set(r, i, values[i]);
    t.addRow(r);
  }

  /** The value of column i of every row in the data set's order, as text. */
  private static String column(DataSet t, int i) {
    // Nulls print as "null", byte arrays through Arrays.toString, and a space is put before every
    // value but the first.
    StringBuilder b = new StringBuilder();
    for (t.first(); t.inBounds(); t.next()) {
      Variant v = new Variant();
      t.getVariant(i, v);
      Object o = v.isNull() ? null : v.getObject();
      b.append(b.length() == 0 ? "" : " ").append(o instanceof byte[] ? Arrays.toString((byte[]) o) : o);
    }
    return b.toString();
  }

  private static Column col(String name, int type) {
    return new Column(name, name, type);
  }

  @Test
  public void rowsOfSeveralTypesAreKeptOverReopen() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING), col("big", Variant.LONG),
        col("small", Variant.SHORT), col("flag", Variant.BOOLEAN), col("day", Variant.DATE), col("raw", Variant.BYTE_ARRAY),
        col("tiny", Variant.BYTE), col("real", Variant.DOUBLE), col("dec", Variant.BIGDECIMAL));
    // For row i, big is i << 40 (1099511627776 for i = 1), tiny is i - 2, real is 1.5 - i, and dec
    // is (25i - 50) with scale 1, giving -2.5 for i = 1 and 0.0 for i = 2.
    for (int i = 1; i <= 3; i++)
      add(t, i, "n" + i, (long) i << 40, (short) -i, i == 2, Date.valueOf("2020-01-0" + i), new byte[] {(byte) i, 7},
          (byte) (i - 2), 1.5 - i, BigDecimal.valueOf(25 * i - 50, 1));
    t.first();
    // The second row gets "edited" and the third row is deleted, so two rows reach the file.
    t.next();
    set(t, 1, "edited");
    t.post();
    t.last();
    t.deleteRow();
    t.close();
    c.close();

    c = open(false);
    t = table(c);
    assertEquals(2, t.getRowCount());
    assertEquals("n1 edited", column(t, 1));
    assertEquals("1099511627776 2199023255552", column(t, 2));
    assertEquals("-1 -2", column(t, 3));
    assertEquals("false true", column(t, 4));
    assertEquals("2020-01-01 2020-01-02", column(t, 5));
    assertEquals("[1, 7] [2, 7]", column(t, 6));
    assertEquals("-1 0", column(t, 7));
    assertEquals("0.5 -0.5", column(t, 8));
    assertEquals("-2.5 0.0", column(t, 9));
    // Sorting ascending on real puts row 2 (-0.5) ahead of row 1 (0.5), giving IDs "2 1".
    t.setSort(new SortDescriptor("byReal", new String[] {"real"}, null, false, false, null));
    assertEquals("2 1", column(t, 0));
    c.close();
  }

  /** Field forms no table makes today: each is written where, and as long as, it is read. */
  @Test
  public void twoByteBooleanAndLongFieldsAreWrittenWhereAndAsLongAsTheyAreRead() {
    // A Transaction with a 12-byte buffer gives the codecs a row buffer to write into without
    // opening any store.
    Transaction tx = new Transaction(null);
    tx.ensureBuffer(12);
    BooleanColumnCodec b = new BooleanColumnCodec();
    b.flags = 2; // the two byte form
    b.page = new TxStreamReader(null, tx);
    Variant v = new Variant();
    v.setBoolean(true);
    // The length encodeVariant reports must equal getEncodedLength at the same offset, and
    // writeValue must then consume 2 bytes and return true.
    assertEquals(b.getEncodedLength(tx.buffer, 0), b.encodeVariant(tx.buffer, 0, v));
    Variant read = new Variant();
    assertEquals(2, b.writeValue(0, read));
    assertTrue(read.getBoolean());
    // The first four bytes are 7 so the check on row[0] shows the 8-byte long written at offset 4
    // leaves the bytes before it alone.
    byte[] row = {7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0};
    v.setLong(5L << 40);
    assertEquals(8, new LongFieldCodec().encodeVariant(row, 4, v));
    assertEquals(7, row[0]);
    assertEquals(5L << 40, Packer.unpackLong(row, 4));
  }

  @Test
  public void stringEncoderReadsItsBytesOneByOne() throws Exception {
    // After encoding "ab", read returns each byte in turn and then -1.
    StringEncoder e = new StringEncoder();
    e.encode("ab", null, 0, 0, false);
    assertEquals('a', e.read());
    assertEquals('b', e.read());
    assertEquals(-1, e.read());
  }

  @Test
  public void sortsOrderTheRowsAndLocateFindsOne() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    int id = 0;
    for (String s : new String[] {"b", "C", "a", "D"}) add(t, ++id, s);
    // The case-sensitive ascending sort puts the capitals C and D before a and b.
    t.setSort(new SortDescriptor("byName", new String[] {"name"}, null, false, false, null));
    assertEquals("C D a b", column(t, 1));
    // The fourth argument true makes the order ignore case, and the boolean array {true} below
    // makes it descending.
    t.setSort(new SortDescriptor("byNameCi", new String[] {"name"}, null, true, false, null));
    assertEquals("a b C D", column(t, 1));
    t.setSort(new SortDescriptor("byNameCiDesc", new String[] {"name"}, new boolean[] {true}, true, false, null));
    assertEquals("D C b a", column(t, 1));
    // Under the case-insensitive descending sort, the new "c" lands among the other c's, ahead of
    // "C".
    add(t, 5, "c");
    assertEquals("D c C b a", column(t, 1));
    DataRow key = new DataRow(t);
    set(key, 1, "a");
    // Locate finds "a" as ID 3, at position 4 of the order "D c C b a", counting from 0.
    assertTrue(t.locate(key, 0));
    assertEquals(3, t.getInt("id"));
    assertEquals(4, t.getRow());
    t.close();
    c.close();

    c = open(false);
    t = new TableDataSet();
    t.setStore(c);
    t.setStoreName("t1");
    // This sort is set before open, using the constructor without the case flags, and orders IDs
    // descending: 5 4 3 2 1.
    t.setSort(new SortDescriptor("byId", new String[] {"id"}, new boolean[] {true}, null, 0));
    t.open();
    assertEquals("5 4 3 2 1", column(t, 0));
    c.close();
  }

  @Test
  public void caseInsensitiveLocateFindsARowWhateverItsCase() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("name", Variant.STRING));
    for (String s : new String[] {"apple", "Banana", "cherry"}) add(t, s);
    t.setSort(new SortDescriptor("byNameCi", new String[] {"name"}, null, true, false, null));
    DataRow key = new DataRow(t);
    set(key, 0, "banana");
    // Locate with options 0 misses "Banana" even though the sort ignores case; only
    // Locate.CASE_INSENSITIVE finds it.
    assertFalse(t.locate(key, 0));
    assertTrue(t.locate(key, Locate.CASE_INSENSITIVE));
    assertEquals("Banana", t.getString("name"));
    c.close();
  }

  @Test
  public void sortOverALongStringWalksTheRowsAndLocates() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("name", Variant.STRING), col("qty", Variant.INT));
    // A 900-character name forces the sort to handle a long key; the case-sensitive order Apple,
    // banana, kiwi, y... gives qty "1 3 0 2".
    String[] names = {"kiwi", "Apple", "y".repeat(900), "banana"};
    for (int i = 0; i < names.length; i++) add(t, names[i], i);
    t.setSort(new SortDescriptor("byName", new String[] {"name"}, null, false, false, null));
    assertEquals("1 3 0 2", column(t, 1));
    DataRow key = new DataRow(t);
    set(key, 0, "kiwi");
    assertTrue(t.locate(key, 0));
    assertEquals(0, t.getInt("qty"));
    c.close();
  }

  /** The cursors over sorted records: one steps back onto the first record, one seeks forward in a run file. */
  @Test
  public void sortedRecordCursorsStepToTheRecordAsked() throws Exception {
    OffsetCursor records = new OffsetCursor();
    // Three records are described by a 6-byte buffer and the offsets {0, 2, 4, 6}; after seeking
    // to record 1, previous must land on record 0.
    records.init(new byte[6], 6, new int[] {0, 2, 4, 6}, 3);
    assertTrue(records.seekIndex(1));
    assertTrue(records.previous());
    assertEquals(0, records.getIndex());
    java.io.File run = dir.newFile("run");
    java.nio.file.Files.write(run.toPath(), new byte[] {0, 1, 'a', 0, 1, 'b', 0, 1, 'c'});
    SortCursorBuilder runs = new SortCursorBuilder(null);
    // The run file is read through a FileBlockReader built with a block size of 16, and the
    // segment cursor seeks to the third record and reads 'c' as its first byte.
    runs.currentBlock = new FileBlockReader(run.getPath(), 16);
    runs.currentBlock.open();
    SegmentCursor segment = new SegmentCursor(runs);
    assertTrue(segment.seekIndex(2));
    assertEquals(2, segment.getIndex());
    assertEquals('c', segment.readByte(0));
  }

  @Test
  public void uniqueSortRefusesADuplicateRow() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    add(t, 1, "a");
    add(t, 2, "b");
    add(t, 1, "moved");
    // The fifth argument true makes the sort unique; the row "moved", which repeats ID 1, is set
    // aside into getDuplicates instead of making the sort fail.
    t.setSort(new SortDescriptor("pk", new String[] {"id"}, null, false, true, null));
    StorageDataSet duplicates = t.getDuplicates();
    assertEquals("moved", column(duplicates, 1));
    duplicates.close();
    try {
      add(t, 2, "again");
      fail("duplicate key accepted");
    } catch (ValidationException e) {
      assertEquals(6, e.getErrorCode());
    }
    add(t, 3, "c");
    t.last();
    set(t, 0, 1);
    try {
      t.post();
      fail("duplicate key written by an update");
    } catch (ValidationException e) {
      t.cancel();
    }
    assertEquals("1 2 3", column(t, 0));
    assertEquals("a b c", column(t, 1));
    c.close();
  }

  @Test
  public void restructureKeepsTheRows() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING), col("n", Variant.INT));
    for (int i = 1; i <= 3; i++) add(t, i, "r" + i, i * 10);
    // Adding extra, dropping name and changing n to STRING take effect only when restructure runs.
    t.addColumn(col("extra", Variant.LONG));
    t.dropColumn("name");
    t.changeColumn(1, col("n", Variant.STRING));
    t.restructure();
    t.close();
    c.close();

    // After the reopen, the three columns are id, n (the numbers now as text) and extra, which is
    // null in every old row.
    c = open(false);
    t = table(c);
    assertEquals(3, t.getColumnCount());
    assertEquals(Variant.STRING, t.getColumn("n").getDataType());
    assertEquals("1 2 3", column(t, 0));
    assertEquals("10 20 30", column(t, 1));
    assertEquals("null null null", column(t, 2));
    t.close();
    // Columns declared in a new order set getNeedsRestructure, yet column 0 already reads as n;
    // restructure then puts id at position 1.
    t = table(c, col("n", Variant.STRING), col("id", Variant.INT), col("extra", Variant.LONG));
    assertTrue(t.getNeedsRestructure());
    assertEquals("10 20 30", column(t, 0));
    t.restructure();
    assertEquals("1 2 3", column(t, 1));
    c.close();
  }

  @Test
  public void addRowAfterRestructureOnPlainAndTransactionalStores() throws Exception {
    // Runs once on a plain store and once on a transactional one; the file is deleted at the end
    // of each pass so the second pass starts empty.
    for (boolean tx : new boolean[] {false, true}) {
      DataStoreConnection c = open(tx);
      TableDataSet t = table(c, col("k", Variant.STRING), col("n", Variant.INT));
      add(t, "a", 1);
      add(t, "b", 2);
      t.addColumn(col("extra", Variant.INT));
      t.restructure(); // of a table whose first column is a string
      assertEquals("a b", column(t, 0));
      assertEquals("1 2", column(t, 1));
      // Rows added after the restructure carry the third column.
      add(t, "c", 3, 30);
      t.close();
      c.commit();
      c.close();
      c = open(tx);
      t = table(c);
      // 696 more rows bring the total to 699, filling many pages, and the first rows stay in
      // insertion order: "a b c r4".
      for (int i = 4; i < 700; i++) add(t, "r" + i, i, i);
      assertEquals("a b c r4", column(t, 0).substring(0, 8));
      assertEquals(699, t.getRowCount());
      t.close();
      assertEquals(0, StreamVerifier.verify(c, new PrintStream(new ByteArrayOutputStream()), StreamVerifier.PROGRESS, 10));
      // The store is shut down before the file is deleted, so no connection still has it open.
      c.getDataStore().shutdown();
      assertTrue(new java.io.File(dir.getRoot(), "t.jds").delete());
    }
  }

  @Test
  public void deletesAtSeveralPositionsOfATableOfManyPages() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    java.util.List<Integer> ids = new java.util.ArrayList<>();
    for (int i = 0; i < 2000; i++) {
      add(t, i, "row" + i);
      ids.add(i);
    }
    // A fixed seed makes the sequence of deleted positions the same on every run.
    java.util.Random random = new java.util.Random(1);
    while (ids.size() > 50) {
      t.goToRow(random.nextInt(ids.size()));
      // ids.remove(index) returns the removed ID, and it must match the row under the cursor, so
      // the list mirrors the table after each delete.
      assertEquals(ids.remove(t.getRow()).intValue(), t.getInt("id"));
      t.deleteRow();
    }
    // The list's text "[a, b, ...]" stripped of brackets and commas matches the space-separated
    // column text.
    assertEquals(ids.toString().replaceAll("[\\[\\],]", ""), column(t, 0));
    c.close();
  }

  @Test
  public void readOnlyConnectionRefusesToDeleteARowOfTheTable() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT));
    add(t, 1);
    add(t, 2);
    c.close();
    c = new DataStoreConnection();
    c.setFileName(dir.getRoot() + "/t.jds");
    c.setReadOnly(true);
    c.open();
    t = table(c);
    try {
      // Calling MatrixData directly, past the TableDataSet, checks that the store itself refuses
      // the delete on a read-only connection.
      MatrixData.getData(t).deleteRow(t.getInternalRow());
      fail("a read-only connection deleted a row");
    } catch (DataSetException e) {
      assertEquals("Store t1 is read-only", e.getMessage());
    }
    assertEquals("1 2", column(t, 0));
    c.close();
  }

  @Test
  public void theOriginalValuesOfARowNotChangedAreItsValues() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    add(t, 1, "a");
    MatrixData data = MatrixData.getData(t);
    Variant[] row = {new Variant(), new Variant()};
    // For a row that was added and never changed, the original values read back are its current
    // values.
    data.getOriginalRow(t.getInternalRow(), row);
    assertEquals("1 a", row[0].getInt() + " " + row[1].getString());
    Variant name = new Variant();
    data.getOriginalVariant(t.getInternalRow(), 1, name);
    assertEquals("a", name.getString());
    c.close();
  }

  @Test
  public void secondWriterOfALockedRowWaitsThenFails() throws Exception {
    DataStoreConnection c1 = open(true);
    TableDataSet t1 = table(c1, col("id", Variant.INT), col("name", Variant.STRING));
    add(t1, 1, "a");
    c1.commit();
    DataStoreConnection c2 = open(true);
    c2.setLockWaitTime(200);
    TableDataSet t2 = table(c2);
    // c1 changes the row and does not commit, so it keeps the row lock.
    t1.first();
    set(t1, 1, "mine");
    t1.post();
    long start = System.currentTimeMillis();
    try {
      // c2's post waits its 200 ms for that lock, then fails with ROW_LOCK_TIMEOUT; the elapsed
      // time check shows it really waited.
      t2.first();
      set(t2, 1, "theirs");
      t2.post();
      fail("the locked row was written");
    } catch (DataSetException e) {
      assertEquals(TxException.ROW_LOCK_TIMEOUT, e.getErrorCode());
      assertTrue(System.currentTimeMillis() - start >= 200);
    }
    c2.rollback();
    c1.commit();
    t2.close();
    // After c2 rolls back and c1 commits, reopening t2 shows c1's committed "mine".
    t2.open();
    assertEquals("mine", column(t2, 1));
    c2.commit();
    // The row added here is rolled back, so t1 still shows only "mine".
    add(t1, 2, "dropped");
    c1.rollback();
    assertEquals("mine", column(t1, 1));
    // a connection closed with a changed row leaves the row to the others
    t1.first();
    set(t1, 1, "dropped");
    t1.post();
    // c1 closes with its change uncommitted, and the lock it held must not block c2's write that
    // follows.
    c1.close();
    t2.first();
    set(t2, 1, "theirs");
    t2.post();
    assertEquals("theirs", column(t2, 1));
    c2.close();
  }

  @Test
  public void failedCallsLeaveTheTableToTheOtherConnections() throws Exception {
    DataStoreConnection c1 = open(true);
    TableDataSet t1 = table(c1, col("id", Variant.INT));
    t1.setSort(new SortDescriptor("pk", new String[] {"id"}, null, false, true, null));
    add(t1, 1);
    add(t1, 2);
    c1.commit();
    DataRow key = new DataRow(t1);
    set(key, 0, "one");
    try {
      t1.locate(key, 0);
      fail("a text key located an int");
    } catch (DataSetException e) {
    }
    try {
      add(t1, 2);
      fail("duplicate key accepted");
    } catch (ValidationException e) {
    }
    t1.last();
    set(t1, 0, 1);
    try {
      t1.post();
      fail("duplicate key written by an update");
    } catch (ValidationException e) {
      t1.cancel();
    }
    DataStoreConnection c2 = open(true);
    c2.setLockWaitTime(200);
    // With only a 200 ms wait, c2 can still open the table and count its two rows, so none of c1's
    // failed calls left the table held.
    assertEquals(2, table(c2).getRowCount());
    c2.close();
    c1.close();
  }

  @Test
  public void rollbackKeepsTheTableOnADataSetStillOpenOnIt() throws Exception {
    DataStoreConnection c = open(true);
    TableDataSet a = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    add(a, 2, "b");
    add(a, 1, "a");
    c.commit();
    a.close();
    // b opens t1 with its stored columns; its uncommitted row 3 is dropped by the rollback, so a
    // sort by name gives IDs 1 2.
    TableDataSet b = table(c);
    add(b, 3, "c");
    c.rollback();
    a.setStoreName("t2"); // the closed data set now serves another table
    a.setColumns(new Column[] {col("x", Variant.INT)});
    a.open();
    b.setSort(new SortDescriptor(new String[] {"name"}));
    assertEquals("1 2", column(b, 0));
    c.close();
  }

  @Test
  public void rollbackWaitsOnlyForTheTablesOfItsOwnDataSets() throws Exception {
    DataStoreConnection c1 = open(true);
    table(c1, col("id", Variant.INT)).close();
    DataStoreConnection c2 = open(true);
    TableDataSet t2 = new TableDataSet();
    t2.setStore(c2);
    t2.setStoreName("t2");
    t2.setColumns(new Column[] {col("id", Variant.INT)});
    t2.open();
    c2.commit();
    TxContext inT2 = c2.getDataStore().lockTable.acquire(c2, "t2", 1, 0);
    inT2.acquireQueue(c2); // as while a statement of c2 runs on t2
    c1.setLockWaitTime(200);
    // c1 has no data set on t2, so its rollback returns within the 200 ms wait even though c2
    // holds t2's queue.
    c1.rollback();
    inT2.unlockQueue(c2, true);
    c2.close();
    c1.close();
  }

  @Test
  public void readingAnOriginalValueLeavesTheTableToTheOtherConnections() throws Exception {
    DataStoreConnection c1 = open(true);
    TableDataSet t1 = table(c1, col("id", Variant.INT));
    add(t1, 1);
    c1.commit();
    t1.first();
    Variant original = new Variant();
    // Reading the original value of a committed row must not leave a lock that stops c2 reading
    // the table.
    MatrixData.getData(t1).getOriginalVariant(t1.getInternalRow(), 0, original);
    assertEquals(1, original.getInt());
    DataStoreConnection c2 = open(true);
    c2.setLockWaitTime(200);
    assertEquals("1", column(table(c2), 0));
    c2.close();
    c1.close();
  }

  @Test
  public void closingTheDataSetsOfEveryConnectionDropsAClosedOne() throws Exception {
    DataStoreConnection c = open(true);
    table(c, col("id", Variant.INT)).close();
    StoreSession session = c.getDataStore().storeSession;
    // Closing every data set of the session's schemas leaves the schemas field null.
    session.schemas.closeAllSets(null, session, false, null);
    assertNull(session.schemas);
    c.close();
  }

  /** A table lock request, woken while another connection takes the table first, waits again. */
  @Test
  public void aTableLockRequestWokenBeforeAnotherTakesTheTableWaitsAgain() throws Exception {
    // A TxContext and connections that are never opened are enough to exercise the lock queue
    // directly.
    TxContext context = new TxContext();
    DataStoreConnection holder = new DataStoreConnection(), waiter = new DataStoreConnection();
    waiter.setLockWaitTime(0);
    LockTx held = context.acquireLock(holder, new LockTx("t1", 1), 8195);
    // The waiter asks for t1 in a mode that the holder's lock blocks, and the loop below waits
    // until its thread is WAITING.
    Thread t = new Thread(() -> context.acquireLock(waiter, new LockTx("t1", 1), 1071));
    t.setDaemon(true);
    t.start();
    while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
    LockTx taken;
    // Inside the monitor, the held lock is released and the table is given at once to a third
    // connection, before the woken waiter can take the monitor back.
    synchronized (context) {
      context.grantedLocks.unlink(held);
      context.clearGrants();
      taken = context.acquireLock(new DataStoreConnection(), new LockTx("t1", 1), 8195);
    }
    // The waiter must see the table taken and go back to WAITING rather than take a lock that
    // clashes with the third connection's.
    for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
    assertEquals(Thread.State.WAITING, t.getState());
    // Releasing that lock lets the waiter finish within 5 seconds.
    context.grantedLocks.unlink(taken);
    context.clearGrants();
    t.join(5000);
    assertFalse(t.isAlive());
  }

  /** Two releases before the first woken waiter runs wake the waiter behind it too. */
  @Test
  public void aSecondReleaseWakesTheWaiterBehindOneAlreadyWoken() throws Exception {
    TxContext context = new TxContext();
    // Two connections hold locks on t1 in two modes; the loop queues two waiters, starting the
    // second only after the first is WAITING.
    LockTx exclusive = context.acquireLock(new DataStoreConnection(), new LockTx("t1", 1), 8195);
    LockTx open = context.acquireLock(new DataStoreConnection(), new LockTx("t1", 1), 879);
    Thread[] waiters = new Thread[2];
    for (int i = 0; i < 2; i++) {
      DataStoreConnection c = new DataStoreConnection();
      c.setLockWaitTime(0);
      waiters[i] = new Thread(() -> context.acquireLock(c, new LockTx("t1", 1), 1071));
      waiters[i].setDaemon(true);
      waiters[i].start();
      while (waiters[i].getState() != Thread.State.WAITING) Thread.sleep(10);
    }
    // Both releases happen in one synchronized block, so no waiter runs between them, and both
    // waiters must still be woken and finish.
    synchronized (context) {
      context.grantedLocks.unlink(exclusive);
      context.clearGrants();
      context.grantedLocks.unlink(open);
      context.clearGrants();
    }
    for (Thread t : waiters) {
      t.join(2000);
      assertFalse(t.isAlive());
    }
  }

  /** A connection's release drops every request it left waiting for the table. */
  @Test
  public void aReleaseDropsAllTheConnectionsWaitingRequests() throws Exception {
    TxContext context = new TxContext();
    DataStoreConnection c = new DataStoreConnection();
    // Two waiting requests owned by c are appended straight to waitingLocks, with no thread
    // waiting on them.
    for (int mode : new int[] {1071, 2055}) {
      LockTx request = new LockTx("t1", 1);
      request.owner = c;
      context.waitingLocks.append(request, mode);
    }
    // releaseConnection must unlink both of c's queued requests, leaving the waiting list empty.
    context.releaseConnection(c, false);
    assertNull(context.waitingLocks.head);
  }

  @Test
  public void deleteStreamRemovesATableThenAFileStream() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("name", Variant.STRING), col("length", Variant.INT));
    add(t, "Rhine", 1233);
    add(t, "Elbe", 1094);
    t.close();
    FileStream s = c.createFileStream("notes");
    s.write(new byte[100], 0, 100);
    s.close();
    // deleteStream takes a table name or a file stream name; a name that exists as neither fails
    // with TABLE_NOT_FOUND.
    c.deleteStream("t1");
    assertFalse(c.tableExists("t1"));
    c.deleteStream("notes");
    assertFalse(c.fileStreamExists("notes"));
    try {
      c.deleteStream("nothere");
      fail("deleted a missing stream");
    } catch (DataStoreException e) {
      assertEquals(DataStoreException.TABLE_NOT_FOUND, e.getErrorCode());
    }
    StorageDataSet dir = c.openDirectory();
    assertEquals(0, dir.getRowCount());
    dir.close();
    c.close();
    // on a transactional store the Deleter has given the table back by the close
    c = open(true);
    t = table(c, col("name", Variant.STRING));
    add(t, "Oder");
    t.close();
    c.deleteStream("t1");
    c.close();
    // After the reopen the directory is empty, so the transactional delete reached the file.
    c = open(true);
    dir = c.openDirectory();
    assertEquals(0, dir.getRowCount());
    dir.close();
    c.close();
  }

  @Test
  public void deletingATableSortedOnLongStringsLeavesASoundStore() throws Exception {
    for (boolean tx : new boolean[] {false, true}) {
      // Each pass uses its own file, "false.jds" or "true.jds", so the plain and transactional
      // runs do not share a store.
      DataStoreConnection c = open(tx, tx + ".jds");
      TableDataSet t = table(c, col("name", Variant.STRING), col("n", Variant.INT));
      // 600 rows with names over 60 characters build a sort index before the table is deleted; the
      // 2000 rows of t2 added next must still read back in order and verify with no errors.
      for (int i = 0; i < 600; i++) add(t, "big-" + i + "-" + "y".repeat(60), i);
      t.setSort(new SortDescriptor("byName", new String[] {"name"}, null, false, false, null));
      t.close();
      c.commit();
      c.deleteStream("t1");
      c.commit();
      t = new TableDataSet();
      t.setStore(c);
      t.setStoreName("t2");
      t.setColumns(new Column[] {col("name", Variant.STRING), col("n", Variant.INT)});
      t.open();
      StringBuilder expected = new StringBuilder();
      for (int i = 0; i < 2000; i++) {
        add(t, "n" + i, i);
        expected.append(i == 0 ? "" : " ").append(i);
      }
      t.close();
      c.commit();
      c.close();
      c = open(tx, tx + ".jds");
      t = new TableDataSet();
      t.setStore(c);
      t.setStoreName("t2");
      t.open();
      assertEquals(expected.toString(), column(t, 1));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int errors = StreamVerifier.verify(c, new PrintStream(out, true), StreamVerifier.PROGRESS, 10);
      // The verifier's output becomes the failure message, so any error it found is shown.
      assertEquals(out.toString(), 0, errors);
      c.close();
    }
  }

  @Test
  public void verifyReportsASoundStore() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    for (int i = 0; i < 300; i++) add(t, i, "name" + i);
    // A row with a 2000-character name, the sort on name and a 60000-byte file stream give verify
    // long values, an index and a multi-block stream to check.
    add(t, 300, new String(new char[2000]).replace('\0', 'x'));
    t.setSort(new SortDescriptor("byName", new String[] {"name"}, null, false, false, null));
    t.close();
    FileStream file = c.createFileStream("file");
    file.write(new byte[60000], 0, 60000);
    file.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(0, StreamVerifier.verify(c, new PrintStream(out, true), StreamVerifier.PROGRESS, 10));
    // The progress output must name the table t1.
    assertTrue(out.toString(), out.toString().contains("t1"));
    c.close();
  }

  @Test
  public void silentVerifyCountsTheErrorsOfADamagedStore() throws Exception {
    DataStoreConnection c = open(false);
    TableDataSet t = table(c, col("id", Variant.INT), col("name", Variant.STRING));
    for (int i = 0; i < 2000; i++) add(t, i, "name-" + i + "-xxxxxxxxxxxxxxxxxxxxxxxx");
    t.close();
    c.close();
    // a wrong left neighbour in the header of a leaf block of the table
    try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(dir.getRoot() + "/t.jds", "rw")) {
      f.seek(9 * 4096 + 19);
      f.writeInt(12);
    }
    c = open(false);
    PrintStream out = new PrintStream(new ByteArrayOutputStream(), true);
    int errors = StreamVerifier.verify(c, out, StreamVerifier.PROGRESS, 100);
    assertTrue(errors > 0);
    // The SILENT_VERBOSE run must count the same errors as the PROGRESS run on the same damaged
    // file.
    assertEquals(errors, StreamVerifier.verify(c, out, StreamVerifier.SILENT_VERBOSE, 100));
    c.close();
  }
}
