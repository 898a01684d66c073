package com.borland.datastore;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The log writer of one connection (TxSessionHandle.handle). Every page edit of the data file is
 * announced to it before it is made (the log* methods); the first announcement of a page in a
 * transaction logs the page's image as it was (FileMetrics.BEFORE) and keeps it for rollback.
 * commit() writes the store's changed pages to its file and then logs COMMIT; rollback() takes
 * back the row changes of the transaction (LockedMatrixData: beginRow, endRow) by their inverse changes, puts
 * back the kept images of the other pages it changed, and logs ABORT: the pages a row change
 * touched are shared with the other connections writing the same table, so their images are only
 * for recovery. Without a log (a store with no TxManager) it logs nothing.
 * <p>
 * startPosition, endPosition, buffer and blockLink are used by TxBlockStore for the record just
 * appended or read.
 */
class Transaction {
  final DataStore store;
  TransactionLog log;
  int id;
  long startPosition;
  long endPosition;
  /** Position of this transaction's first record; 0 while it has none. */
  long firstPosition;
  byte[] buffer;
  byte[] record;
  TxBlockLink blockLink;

  /** Page images taken at the first change of each page, by page id. */
  private final HashMap images = new HashMap();
  /**
   * Page ids in the order of their first change. rollback walks it backward, so the oldest image
   * of a page is the last one put back.
   */
  private final ArrayList order = new ArrayList();
  /** The connection whose transaction this is; a rollback opens the tables it changed through it. */
  DataStoreConnection connection;
  static final int INSERTED = 0;
  static final int UPDATED = 1;
  static final int DELETED = 2;
  /**
   * Row changes, oldest first: {table name, Long row, RowVariant[] stored values before, Integer
   * status, Integer kind, Boolean resolvable}.
   */
  private final ArrayList rows = new ArrayList();
  /** The row change under way, else null. */
  private Object[] row;
  /** Pages a row change touched: a rollback takes the row change back instead of the page. */
  private final HashSet rowPages = new HashSet();
  /**
   * Set while undoRows runs. Pages its inverse changes touch count as row pages, and beginRow and
   * pageTaken ignore those changes.
   */
  private boolean undoing;
  /**
   * Set when another transaction changed the header page after this one did (StoreSession
   * .setHeaderInt): the header's image would take back their page allocations too.
   */
  volatile boolean headerShared;
  /** Pages taken outside a row change and not given back; a rollback that keeps the header frees them. */
  private final HashSet taken = new HashSet();

  Transaction(DataStore store) {
    this.store = store;
    this.blockLink = new TxBlockLink();
    // -1 means no log block is loaded yet.
    this.blockLink.block = -1;
  }

  final void ensureBuffer(int size) {
    if (buffer == null || buffer.length < size) {
      buffer = new byte[size];
    }
  }

  /** The store's log writer while it is open, else null. */
  private final FileMetrics writer() {
    DataStore dataStore = store;
    FileMetrics metrics = dataStore == null ? null : dataStore.fileMetrics;
    if (metrics == null || !metrics.isOpen()) {
      return null;
    }
    // A new TransactionLog is made when the store's writer has been replaced, so records never go
    // to a closed log.
    if (log == null || log.writer != metrics) {
      log = new TransactionLog(metrics);
    }
    return metrics;
  }

  /**
   * Index of the last byte of a page that is not zero (0 for a blank page); the bytes after it
   * need not be copied.
   */
  static final int lastUsedIndex(byte[] data) {
    // The loop stops at index 0, so both a blank page and a page whose only non-zero byte is byte
    // 0 give 0. For example, {1, 2, 0, 0} gives 1.
    int index = data.length - 1;
    while (index > 0 && data[index] == 0) {
      --index;
    }
    return index;
  }

  // ------------------------------------------------------------------ page images

  /** Keeps and logs the image of the page unless this transaction already has it. */
  private final void touch(Session page) {
    // Only pages of this store's data file are logged (not log blocks, not another store's).
    if (page == null || store == null || page.table != store.storeSession) {
      return;
    }
    touch(page.id, page.data);
  }

  private final void touch(int pageId, byte[] data) {
    FileMetrics metrics = writer();
    if (metrics == null || data == null) {
      return;
    }
    Integer key = new Integer(pageId);
    synchronized (this) {
      // This is true only the first time a page is touched inside a row change or an undo, so
      // ROW_PAGE is logged at most once per page.
      boolean rowPage = (row != null || undoing) && rowPages.add(key);
      if (!images.containsKey(key)) {
        // The id is drawn at the first logged record. end resets it to 0, so the next transaction
        // on this object gets a new one.
        if (id == 0) {
          id = metrics.newTransactionId();
        }
        // The image is copied because the caller goes on to change data. Without the copy the kept
        // image would follow the edits.
        byte[] image = (byte[]) data.clone();
        images.put(key, image);
        order.add(key);
        // The BEFORE record is appended before the caller makes its change.
        metrics.append(this, FileMetrics.BEFORE, pageId, image, 0, image.length);
      }
      if (rowPage) {
        metrics.append(this, FileMetrics.ROW_PAGE, pageId, null, 0, 0);
      }
    }
  }

  /**
   * Puts a page image back: into the cached page when the page is cached, else into a page read
   * from the file; either way it is marked changed so the next flush writes it.
   */
  static final void restorePage(StoreSession session, int pageId, byte[] image) {
    Session page = null;
    BufferCache cache = session.getCache();
    synchronized (cache) {
      // A page is matched by id and by its owning session, because the cache holds pages of other
      // files too.
      for (Session s = cache.getHashBucket(pageId); s != null; s = s.hashNext) {
        if (s.id == pageId && s.table == session) {
          page = s;
          break;
        }
      }
    }
    if (page == null) {
      page = session.getBuffer(pageId, null);
    }
    byte[] data = page.data;
    // The end bytes are the signature of the copy in the cache; they are kept.
    System.arraycopy(image, 1, data, 1, Math.min(image.length, data.length) - 2);
    page.markWritten();
  }

  // ------------------------------------------------------------------ edits of a page

  final void logInt(Session page, int offset, int value) {
    touch(page);
  }

  final void logShort(Session page, int offset, short value) {
    touch(page);
  }

  final void logLong(Session page, int offset, long value) {
    touch(page);
  }

  final void logByte(Session page, int offset, byte value) {
    touch(page);
  }

  final void logAdd(Session page, int offset, int delta) {
    touch(page);
  }

  final void logSet(Session page, int offset, int value) {
    touch(page);
  }

  final void logIncrement(Session page) {
    touch(page);
  }

  final void logRowIdIncrement(Session page) {
    touch(page);
  }

  final void logIntChange(Session page, int offset, int oldValue, int newValue) {
    touch(page);
  }

  /** Bytes offset..offset+length of the page are about to change. */
  final void logBefore(Session page, int offset, int length) {
    touch(page);
  }

  /** Bytes offset..offset+length of the page have changed. */
  final void logAfter(Session page, int offset, int length) {
    touch(page);
  }

  final void logRange(Session page, int offset, int length) {
    touch(page);
  }

  final void logInsert(Session page, int offset, int length) {
    touch(page);
  }

  final void logDelete(Session page, int offset, int length) {
    touch(page);
  }

  /** A field of a record in page pageNumber (whose bytes are pageData) is about to change. */
  final void logField(byte[] pageData, int start, int position, int pageNumber, int offset,
                      int fieldPosition, int length) {
    StoreSession session = store == null ? null : store.storeSession;
    // Only arrays the size of a block are logged as page images.
    if (session != null && pageData != null && pageData.length == session.getBlockSize()) {
      touch(pageNumber, pageData);
    }
  }

  /**
   * Image of a record (before or after a change); the page itself is logged by the page edits,
   * so nothing more is needed to undo it.
   */
  final void logRecord(byte[] data, int offset, int length) {
  }

  /** A row operation (type, row store, row); undone through the images of the pages it changes. */
  final void logRecord(int type, int index, byte[] row, int length) {
  }

  final void logOperation(int type, long row, byte[] data, int length) {
  }

  /** A row store saved its header; its pages are logged by their edits. */
  final void logSave() {
  }

  final void logRowIdReset() {
  }

  /** A copy of a page written out by a checkpoint (BufferCache.writeBlocks): logged as is. */
  final void writeBlock(int pageId, byte[] data, int lastIndex) {
    FileMetrics metrics = writer();
    if (metrics != null) {
      synchronized (this) {
        if (id == 0) {
          id = metrics.newTransactionId();
        }
        // lastIndex + 1 bytes are logged, so the zero bytes after lastUsedIndex are left out.
        metrics.append(this, FileMetrics.PAGE, pageId, data, 0, lastIndex + 1);
      }
    }
  }

  /** The store gave this transaction a page (taken), or took one back. */
  final synchronized void pageTaken(int pageId, boolean taken) {
    // Pages taken inside a row change or an undo are not kept here. Without a log nothing is kept.
    if (row == null && !undoing && writer() != null) {
      if (taken) {
        this.taken.add(new Integer(pageId));
      } else {
        this.taken.remove(new Integer(pageId));
      }
    }
  }

  // ------------------------------------------------------------------ row changes

  /**
   * A change of kind to the row of table starts (an insert has row -1): the row's stored values
   * and status are kept to take it back.
   */
  final void beginRow(TableData table, long rowId, int kind) {
    if (writer() == null || undoing) {
      return;
    }
    RowVariant[] before = null;
    int status = 0;
    // An insert has no stored values yet, so before stays null and the status stays 0.
    if (kind != INSERTED) {
      RowVariant[] stored = table.readRow(rowId);
      before = new RowVariant[stored.length];
      for (int i = 0; i < stored.length; ++i) {
        before[i] = new RowVariant();
        before[i].setVariant(stored[i]);
        // Every column is marked changed so an undo writes all of them back.
        before[i].changed = true;
      }
      status = table.getStatus(rowId);
    }
    synchronized (this) {
      // The stored row is read outside the lock, and only the assignment of row is made under it.
      row = new Object[] {table.storeName, new Long(rowId), before, new Integer(status),
                          new Integer(kind), Boolean.valueOf(table.resolvable)};
    }
  }

  /** The row change ended; rowId is the row written (an insert's new row). It is logged for recovery. */
  final synchronized void endRow(long rowId) {
    FileMetrics metrics = writer();
    if (row != null && metrics != null) {
      // An insert begins with row id -1. The written row id replaces it so the undo can delete
      // that row.
      row[1] = new Long(rowId);
      rows.add(row);
      byte[] data = encode(row);
      metrics.append(this, FileMetrics.ROW, 0, data, 0, data.length);
    }
    // row is cleared even without a log, so a later page touch is not taken for part of this row
    // change.
    row = null;
  }

  /** A row change as the log keeps it (FileMetrics.ROW): its values by type and object. */
  private static final byte[] encode(Object[] change) {
    RowVariant[] values = (RowVariant[]) change[2];
    Object[] kept = null;
    if (values != null) {
      kept = new Object[values.length * 2];
      for (int i = 0; i < values.length; ++i) {
        Object value = values[i].getObject();
        // Streams are kept as their bytes so they can be serialized. decode turns them back into a
        // stream over those bytes.
        if (value instanceof java.io.InputStream) {
          value = values[i].getByteArray();
        }
        kept[2 * i] = new Integer(values[i].getType());
        kept[2 * i + 1] = value;
      }
    }
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try {
      java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
      // This has the same layout as the row change, with the values replaced by alternating type
      // and value entries.
      out.writeObject(new Object[] {change[0], change[1], kept, change[3], change[4], change[5]});
      out.close();
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
    return bytes.toByteArray();
  }

  /** The row change encode kept. */
  private static final Object[] decode(byte[] data) {
    Object[] change = null;
    try {
      change = (Object[]) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data)).readObject();
    } catch (Exception e) {
      com.borland.dx.dataset.DataSetException.throwExceptionChain(e);
    }
    Object[] kept = (Object[]) change[2];
    if (kept != null) {
      RowVariant[] values = new RowVariant[kept.length / 2];
      for (int i = 0; i < values.length; ++i) {
        RowVariant v = values[i] = new RowVariant();
        Object value = kept[2 * i + 1];
        switch (((Integer) kept[2 * i]).intValue()) {
          case Variant.BYTE: v.setByte(((Number) value).byteValue()); break;
          case Variant.SHORT: v.setShort(((Number) value).shortValue()); break;
          case Variant.INT: v.setInt(((Number) value).intValue()); break;
          case Variant.LONG: v.setLong(((Number) value).longValue()); break;
          case Variant.FLOAT: v.setFloat(((Number) value).floatValue()); break;
          case Variant.DOUBLE: v.setDouble(((Number) value).doubleValue()); break;
          case Variant.BOOLEAN: v.setBoolean(((Boolean) value).booleanValue()); break;
          case Variant.BIGDECIMAL: v.setBigDecimal((java.math.BigDecimal) value); break;
          case Variant.STRING: v.setString((String) value); break;
          case Variant.DATE: v.setDate((java.sql.Date) value); break;
          case Variant.TIME: v.setTime((java.sql.Time) value); break;
          case Variant.TIMESTAMP: v.setTimestamp((java.sql.Timestamp) value); break;
          case Variant.INPUTSTREAM: v.setInputStream(new java.io.ByteArrayInputStream((byte[]) value)); break;
          case Variant.BYTE_ARRAY: v.setByteArray((byte[]) value, ((byte[]) value).length); break;
          case Variant.OBJECT: v.setObject(value); break;
          // A type not listed above becomes a null of that type.
          default: v.setNull(((Integer) kept[2 * i]).intValue());
        }
        v.changed = true;
      }
      change[2] = values;
    }
    return change;
  }

  /** Takes back the row changes (FileMetrics.ROW data, oldest first) that a crash left unfinished. */
  final void undoRecovered(ArrayList records) {
    synchronized (this) {
      for (int i = 0; i < records.size(); ++i) {
        rows.add(decode((byte[]) records.get(i)));
      }
    }
    // undoRows runs outside the lock, because the tables it opens make their page edits through
    // this transaction.
    undoRows();
    synchronized (this) {
      rows.clear();
    }
  }

  /**
   * Takes the row changes back, newest first, through tables opened anew on the connection: an
   * inserted row is deleted, an updated one gets its values back, a deleted one is inserted again
   * (under a new row id, which older changes of it then use).
   */
  private final void undoRows() {
    Object[] changes;
    synchronized (this) {
      row = null;
      // Without a connection no table can be opened, so nothing is taken back.
      if (rows.isEmpty() || connection == null) {
        return;
      }
      changes = rows.toArray();
      undoing = true;
    }
    HashMap tables = new HashMap();
    HashMap moved = new HashMap();
    try {
      // The newest change is undone first, so each inverse meets the row as the later changes left
      // it.
      for (int i = changes.length - 1; i >= 0; --i) {
        Object[] change = (Object[]) changes[i];
        TableDataSet table = (TableDataSet) tables.get(change[0]);
        if (table == null) {
          table = new TableDataSet();
          table.setStoreName((String) change[0]);
          table.setStore(connection);
          if (!((Boolean) change[5]).booleanValue()) {
            // as the change was made: no hidden insert, update or delete index
            MatrixData.setResolvable(table, -1);
          }
          table.open();
          tables.put(change[0], table);
        }
        MatrixData data = MatrixData.getData(table);
        Long rowId = (Long) change[1];
        // moved maps an original row id to the id of its reinserted row. For example, if row 7 was
        // deleted and comes back as 12, an older update of row 7 is undone on row 12.
        if (moved.containsKey(rowId)) {
          rowId = (Long) moved.get(rowId);
        }
        RowVariant[] before = (RowVariant[]) change[2];
        switch (((Integer) change[4]).intValue()) {
          case INSERTED:
            data.deleteRow(rowId.longValue());
            break;
          case UPDATED:
            data.updateRow(rowId.longValue(), before, before, null);
            data.setStatus(rowId.longValue(), ((Integer) change[3]).intValue());
            break;
          default:
            // the indexes read the new row's keys from its source row
            DataRow source = new DataRow(table);
            for (int c = 0; c < before.length; ++c) {
              source.setVariant(c, before[c]);
            }
            // The key is the original id from the change, the one older changes of this row carry.
            moved.put(change[1], new Long(data.insertRow(source, before, ((Integer) change[3]).intValue())));
        }
      }
    } finally {
      // The tables are closed and undoing is reset even when an undo throws.
      for (java.util.Iterator it = tables.values().iterator(); it.hasNext(); ) {
        ((TableDataSet) it.next()).close();
      }
      synchronized (this) {
        undoing = false;
      }
    }
  }

  // ------------------------------------------------------------------ end of a transaction

  /** True while this transaction has changed pages not yet committed or rolled back. */
  final synchronized boolean isActive() {
    return !images.isEmpty();
  }

  /** A step of a long operation: lets the manager take a checkpoint when one is due. */
  final void advance() {
    FileMetrics metrics = writer();
    TxManager manager = store == null ? null : store.txManager;
    if (metrics != null && manager != null) {
      manager.startCheckpointIfDue();
    }
  }

  /**
   * Makes the changes of this transaction durable: the store's changed pages go to its file
   * (each after the log records they need), then COMMIT is logged and the log is flushed.
   */
  final void commit() {
    FileMetrics metrics = writer();
    synchronized (this) {
      // With no log or no changed page, only the state is cleared and nothing is logged.
      if (metrics == null || images.isEmpty()) {
        end(null);
        return;
      }
    }
    // The data pages are written before COMMIT is logged.
    store.storeSession.flush();
    synchronized (this) {
      metrics.append(this, FileMetrics.COMMIT, 0, null, 0, 0);
      // The log is flushed before commit returns, so the COMMIT record is on disk by then.
      metrics.flush();
      end(metrics);
    }
    if (store.txManager != null) {
      store.txManager.startCheckpointIfDue();
    }
  }

  /**
   * Takes back the row changes of this transaction, then puts back the other pages it changed,
   * newest change first, and logs ABORT.
   */
  final void rollback() {
    FileMetrics metrics = writer();
    StoreSession session = store == null ? null : store.storeSession;
    Object[] keys;
    synchronized (this) {
      if (metrics == null || images.isEmpty() || session == null) {
        end(null);
        return;
      }
    }
    undoRows();
    synchronized (this) {
      keys = order.toArray();
    }
    Integer header = new Integer(StoreSession.HEADER_PAGE);
    // When another transaction changed the header after this one, the header counts as a row page
    // and its image is not put back.
    if (headerShared) {
      rowPages.add(header);
    }
    for (int i = keys.length - 1; i >= 0; --i) {
      // Row pages are skipped because undoRows has already taken back their row changes.
      if (!rowPages.contains(keys[i])) {
        restorePage(session, ((Integer) keys[i]).intValue(), (byte[]) images.get(keys[i]));
      }
    }
    // The header is read again after its page may have been put back.
    session.reloadHeader();
    if (rowPages.contains(header)) {
      // the header keeps its allocations: the pages taken outside row changes go back
      for (java.util.Iterator it = taken.iterator(); it.hasNext(); ) {
        session.freePage(((Integer) it.next()).intValue(), null);
      }
    }
    // The restored pages are written before ABORT is logged.
    session.flush();
    synchronized (this) {
      metrics.append(this, FileMetrics.ABORT, 0, null, 0, 0);
      metrics.flush();
      end(metrics);
    }
  }

  /**
   * end clears all kept state. The id is reset only when a record was logged, since only then was
   * an id drawn.
   */
  private final void end(FileMetrics metrics) {
    images.clear();
    order.clear();
    rows.clear();
    rowPages.clear();
    taken.clear();
    row = null;
    if (store != null && store.storeSession != null) {
      // The transaction leaves headerWriters and headerShared is cleared under the same lock, so
      // no other transaction sees only one of the two changes.
      synchronized (store.storeSession.headerWriters) {
        store.storeSession.headerWriters.remove(this);
        headerShared = false;
      }
    }
    if (metrics != null) {
      metrics.ended(this);
      id = 0;
    }
  }
}
