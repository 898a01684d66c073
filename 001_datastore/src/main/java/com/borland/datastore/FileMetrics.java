package com.borland.datastore;

import java.io.File;
import java.util.ArrayList;

/**
 * The log writer of one transactional store (TxManager.logWriter, DataStore.fileMetrics). It
 * keeps the anchor file (AnchorFile, two copies of a LogAnchor) and appends the records of the store's
 * transactions to numbered log files (TxBlockStore), in log directory A and mirrored in B when
 * that is set. A log position (LSN) is the log file number in the high 32 bits and the offset in
 * that file in the low 32 bits.
 * <p>
 * Records: int total length, byte type, int transaction id, int block id, the data, short total
 * length. A transaction logs the image of each page of the data file before it first changes it
 * (BEFORE), and each row change (ROW) with the pages it touched (ROW_PAGE); its commit writes the
 * changed pages to the data file and then logs COMMIT; a rollback takes back its changes
 * (Transaction.rollback) and logs ABORT. Open reads the log from the anchor's checkpoint and takes
 * back the work of every transaction without COMMIT or ABORT as a rollback does, so work committed
 * before a crash stays and unfinished work is dropped.
 * <p>
 * The fields before the constructor are the flush cursor TxBlockStore.fillCursor/updateCursor
 * fill and read.
 */
class FileMetrics {
  /**
   * These are the record type byte at offset 4. Recovery reads them back from existing files, so
   * the numbers must not change.
   */
  static final int BEFORE = 1;
  static final int COMMIT = 2;
  static final int ABORT = 3;
  static final int PAGE = 4;
  /** An XA record (logXA): the block id is its log id, the data its header. */
  static final int XA = 5;
  /** A row change (Transaction.endRow): its data says how to take it back. */
  static final int ROW = 6;
  /** A page a row change touched (the block id): recovery takes the row change back, not the page. */
  static final int ROW_PAGE = 7;
  /** Bytes of a record around its data. */
  static final int OVERHEAD = 15;

  boolean blockAdvanced;
  byte[] blockCopy;
  boolean hasBlockCopy;
  /** The log state kept in the data file (TxStore page): log names, positions, stamp. */
  TxState logState;
  Session page;
  long position;
  boolean sameStore;
  boolean usedAlternate;

  /**
   * The row changes (ROW data) of the transactions recovery found unfinished, oldest first; the
   * first connection attached to the store takes them back (DataStore.attachConnection).
   */
  ArrayList recoveredRows;

  private TxManager manager;
  private StreamErrorListener shutdownListener;
  private DataStore store;
  private AnchorFile anchorFile;
  private LogAnchor anchor;
  private TxBlockStore log;
  private String dirA;
  private String dirB;
  private String baseName;
  private int blockSize;
  private int maxLogSize;
  private long fileId;
  private boolean readOnly;
  private long flushed;
  private long counter;
  private boolean appending;
  private int nextTxId;
  private final ArrayList active = new ArrayList();
  private final Object lock = new Object();
  private BufferCache cache;
  /** The XA records the log holds, oldest first: {Integer logId, byte[] header}. */
  private final ArrayList xaRecords = new ArrayList();
  private final Transaction xaWriter = new Transaction(null);
  /** Set while startLog copies the XA records into a new file (which they may overfill). */
  private boolean carrying;
  /** Log bytes the copied XA records take in the current file; they do not count to its size. */
  private int carriedSpace;

  FileMetrics() {
    logState = new TxState();
  }

  final void setManager(TxManager manager) {
    this.manager = manager;
  }

  final void setShutdownListener(StreamErrorListener listener) {
    this.shutdownListener = listener;
  }

  /** The log state the store keeps; filled in by open(). */
  final TxState getSettings() {
    return logState;
  }

  /** Bytes appended to the log since open (IOMonitor pauses writes by it). */
  final long getCounter() {
    return counter;
  }

  final boolean isOpen() {
    return log != null;
  }

  /**
   * The monitor of the log: the page cache, since appending takes cache blocks and the cache
   * flushes the log before it writes a data page (one lock order for both).
   */
  private final Object guard() {
    // Until open sets a cache, or when the session has none, the private lock is used instead.
    return cache != null ? cache : lock;
  }

  // ------------------------------------------------------------------ open / close

  /**
   * Opens the anchor and the current log file of the store the manager is bound to, recovers the
   * store from the log when it was not closed cleanly, and starts a new checkpoint.
   */
  final void open() {
    store = manager.logStore.store;
    StoreSession session = store.storeSession;
    cache = session.getCache();
    readOnly = manager.readOnly || session.isReadOnly();
    TxState persisted = session.currentTx();
    String fileName = new File(session.getFileName()).getAbsolutePath();
    File storeFile = new File(fileName);
    baseName = storeFile.getName();
    // "data.jds" gives "data"; a name with no dot, or only a leading one such as ".x", stays
    // whole.
    int dot = baseName.lastIndexOf('.');
    if (dot > 0) {
      baseName = baseName.substring(0, dot);
    }
    dirA = manager.getALogDir();
    // Order of choice: the manager's setting, then the directory the store recorded (only when it
    // has a log id), then the store file's own directory.
    if (dirA == null) {
      dirA = persisted.logId != 0L && persisted.primaryName != null ? persisted.primaryName
        : storeFile.getParent();
    }
    dirB = manager.getBLogDir();
    if (dirB == null && persisted.logId != 0L) {
      dirB = persisted.mirrorName;
    }
    // Both paths are made absolute so the equality check below also catches the same directory
    // written relatively.
    dirA = new File(dirA).getAbsolutePath();
    if (dirB != null) {
      dirB = new File(dirB).getAbsolutePath();
      if (dirB.equals(dirA)) {
        TxException.throwAmbiguousLogDir(fileName, dirA, dirB);
      }
    }
    // The setting is in KB, for example 8 gives 8192 bytes.
    blockSize = manager.getLogBlockSize() * 1024;
    maxLogSize = manager.getMaxLogSize();
    TxState active = manager.activeSettings;
    if (active != null) {
      // Unset (0) settings take their defaults for as long as the manager is open.
      if (active.checkFrequency == 0) {
        active.checkFrequency = TxManager.DEFAULT_CHECK_FREQUENCY;
      }
      if (active.maxLogSize == 0) {
        active.maxLogSize = maxLogSize;
      }
      if (active.maxOpenLogs == 0) {
        active.maxOpenLogs = TxManager.DEFAULT_OPEN_LOGS;
      }
      if (active.logBlockSize == 0) {
        active.logBlockSize = blockSize;
      }
    }
    fileId = session.getCreationTime();

    if (shutdownListener != null) {
      // The status log (TxManager record status) is kept beside the anchor.
      shutdownListener.setFileName(new File(dirA, baseName + "_STATUS").getPath());
      shutdownListener.open();
    }
    String anchorName = anchorName();
    boolean exists = BlockStream.fileExists(anchorName);
    // A read-only store with no anchor opens no log: isOpen is false and append returns 0.
    if (readOnly && !exists) {
      log = null;
      return;
    }
    LogAnchor control = new LogAnchor();
    control.version = 1;
    control.logBlockSize = blockSize;
    control.fileId = fileId;
    control.clean = true;
    anchorFile = new AnchorFile(store.getResponseListeners(), control, anchorName, control, blockSize);
    anchor = anchorFile.getAnchor();
    if (anchor.damaged && anchor.logBlockSize == 0) {
      TxException.throwInvalidAnchorLength(anchorName);
    }
    // A store with no recorded log id drops the foreign logs and starts over from control; one
    // that has a log id refuses.
    if (anchor.fileId != fileId) {
      // The log left by another store of the same name: it does not belong to this file.
      if (persisted.logId != 0L) {
        TxException.throwBirthstampMismatch(Long.toString(anchor.fileId), anchorName,
                                            Long.toString(fileId), fileName);
      }
      deleteLogs(anchor.firstLog, anchor.lastLog);
      anchor.copyFrom(control);
      anchor.firstLog = anchor.lastLog = 0;
      anchor.checkpoint = 0L;
    }
    // The anchor's block size wins over the configured one, because the existing log files were
    // written with it.
    if (anchor.logBlockSize != 0) {
      blockSize = anchor.logBlockSize;
    }
    blockCopy = BufferCache.newBlockBuffer(blockSize);

    if (!anchor.clean && anchor.checkpoint != 0L && readOnly) {
      // Unfinished work may be in the file; it can only be undone by a writable open.
      TxException.throwRecoveryDenied(fileName);
    }
    // Recovery runs only for an unclean anchor that has a checkpoint; a new or cleanly closed log
    // skips it.
    if (!anchor.clean && anchor.checkpoint != 0L) {
      if (shutdownListener != null) {
        shutdownListener.restartBegin(fileName);
      }
      recover();
      if (shutdownListener != null) {
        shutdownListener.restartEnd(fileName);
      }
    }
    if (readOnly) {
      return;
    }
    // The newest log file starts with all the XA records logged before it (startLog).
    readXARecords(anchor.lastLog);
    // Every open starts a fresh log file; the older ones are no longer needed once it is written.
    int number = anchor.lastLog + 1;
    int oldFirst = anchor.firstLog;
    int oldLast = anchor.lastLog;
    session.setLogged(true);
    anchor.firstLog = number;
    anchor.checkpoint = startLog(number, 0L);
    anchor.endPosition = anchor.checkpoint;
    anchor.clean = false;
    writeAnchor();
    flushed = anchor.checkpoint;
    deleteLogs(oldFirst, oldLast);

    // This is the copy of the log state kept in the data file; session.flush puts it on disk.
    logState.logId = fileId;
    logState.hasNames = true;
    logState.primaryName = dirA;
    logState.mirrorName = dirB;
    logState.position = anchor.checkpoint;
    logState.endPosition = anchor.checkpoint;
    logState.initialPosition = anchor.checkpoint;
    logState.firstIndex = anchor.firstLog;
    logState.lastIndex = anchor.lastLog;
    logState.activeIndex = anchor.lastLog;
    logState.committedAt = anchor.checkpoint;
    logState.mode = 0;
    session.addTx(logState);
    session.flush();
    if (manager.activeSettings != null) {
      manager.activeSettings.committedAt = anchor.checkpoint;
    }
  }

  /**
   * Flushes the log and closes its files. With no transaction left open the anchor is marked
   * clean, so the next open has nothing to recover.
   */
  final void close(long time) {
    synchronized (guard()) {
      if (log != null) {
        flushLog();
        anchor.endPosition = endPosition();
        // The checkpoint goes back to the first record of the oldest open transaction, and the
        // anchor is clean only when none is open.
        anchor.checkpoint = oldestActive(anchor.endPosition);
        anchor.clean = active.isEmpty();
        writeAnchor();
        log.closeCursor(this);
        log = null;
      }
      if (anchorFile != null) {
        anchorFile.closeStream();
        anchorFile = null;
      }
      active.clear();
      store = null;
    }
  }

  // ------------------------------------------------------------------ positions

  /** The log position records are appended at. */
  final long position() {
    synchronized (guard()) {
      return log == null ? flushed : endPosition();
    }
  }

  /** The log position up to which the log is on disk. */
  final long lastPosition() {
    return flushed;
  }

  private final long endPosition() {
    TxBlockLink current = log.current;
    // Example: file 4, boundary 0 and 100 bytes used give (4L << 32) + 100.
    return ((long) log.storeId << 32) + (long) log.boundary + (long) current.usedLength;
  }

  // ------------------------------------------------------------------ writing

  final int newTransactionId() {
    synchronized (guard()) {
      // Ids start at 1 for each FileMetrics and are not read back from the log.
      return ++nextTxId;
    }
  }

  /** Appends one record for the transaction; returns its position. */
  final long append(Transaction tx, int type, int blockId, byte[] data, int offset, int length) {
    synchronized (guard()) {
      if (log == null) {
        return 0L;
      }
      int total = length + OVERHEAD;
      byte[] record = tx.record;
      if (record == null || record.length < total) {
        // The buffer is kept on the transaction and grown with 64 bytes to spare, so similar
        // records reuse it.
        record = tx.record = new byte[total + 64];
      }
      // Example: 100 data bytes give total 115, with the trailing short at offset 113.
      Packer.packInt(record, 0, total);
      record[4] = (byte) type;
      Packer.packInt(record, 5, tx.id);
      Packer.packInt(record, 9, blockId);
      if (length > 0) {
        System.arraycopy(data, offset, record, 13, length);
      }
      Packer.packShort(record, 13 + length, total);
      // No switch happens while XA records are being carried, or in a file holding no more than
      // its first 64 bytes, so a record bigger than a file still goes into the fresh file.
      // carriedSpace lowers the room needed by what the carried records took.
      if (!carrying && !log.hasSpaceFor(total - carriedSpace)
          && endPosition() > ((long) log.storeId << 32) + 64) {
        nextLog();
      }
      // A record that fills the block makes the log take a new cache block, which may write a
      // data page: the log must already be on disk, as no flush can run in mid-record.
      if (log.current.usedLength + total >= blockSize - 1) {
        flushLog();
      }
      // While set, flush() does nothing, so no flush starts in the middle of appendBytes.
      appending = true;
      try {
        log.appendBytes(record, total, this, tx);
      } finally {
        appending = false;
      }
      counter += total;
      // A transaction's first BEFORE record makes it active; from then on its position holds back
      // the checkpoint.
      if (type == BEFORE && tx.firstPosition == 0L) {
        tx.firstPosition = tx.startPosition;
        active.add(tx);
      }
      return tx.startPosition;
    }
  }

  /** The transaction logged its COMMIT or ABORT: recovery no longer needs its records. */
  final void ended(Transaction tx) {
    synchronized (guard()) {
      active.remove(tx);
      tx.firstPosition = 0L;
      long end = log == null ? flushed : endPosition();
      logState.committedAt = end;
      if (manager != null && manager.activeSettings != null) {
        manager.activeSettings.committedAt = end;
      }
    }
  }

  /** Writes the appended records to disk (write-ahead: before any logged page is written). */
  final void flush() {
    synchronized (guard()) {
      if (log != null && !appending) {
        flushLog();
      }
    }
  }

  private final void flushLog() {
    long end = endPosition();
    // Nothing was appended since the last flush.
    if (end == flushed) {
      return;
    }
    log.fillCursor(end, this, true);
    // flushed advances only when fillCursor has left sameStore set and a page; otherwise it keeps
    // its old value.
    if (sameStore && page != null) {
      log.updateCursor(this);
      log.flushStreams();
      flushed = position;
    }
    // Only blocks already on disk may leave the cache.
    log.setCheckpointEnabled(true);
  }

  /**
   * Moves the checkpoint: recovery will start at lsn, or at the first record of the oldest open
   * transaction when that is earlier. Log files before it are deleted.
   */
  final void truncate(long lsn) {
    synchronized (guard()) {
      if (log == null || readOnly) {
        return;
      }
      flushLog();
      long checkpoint = oldestActive(lsn);
      // The checkpoint never moves backward.
      if (checkpoint <= anchor.checkpoint) {
        return;
      }
      anchor.checkpoint = checkpoint;
      anchor.endPosition = endPosition();
      // Example: a checkpoint in file 5 with firstLog 2 deletes files 2 to 4.
      int first = (int) (checkpoint >> 32);
      if (first > anchor.firstLog) {
        deleteLogs(anchor.firstLog, first - 1);
        anchor.firstLog = first;
      }
      writeAnchor();
      logState.position = checkpoint;
      logState.firstIndex = anchor.firstLog;
    }
  }

  private final long oldestActive(long lsn) {
    for (int i = 0; i < active.size(); ++i) {
      long first = ((Transaction) active.get(i)).firstPosition;
      if (first != 0L && first < lsn) {
        lsn = first;
      }
    }
    return lsn;
  }

  private final void writeAnchor() {
    // Each write of the anchor gets a new sequence number.
    ++anchor.sequence;
    anchorFile.writeAnchor(anchor);
  }

  // ------------------------------------------------------------------ log files

  private final String anchorName() {
    return new File(dirA, baseName + "_LOGANCHOR").getPath();
  }

  private final String logName(String dir, String kind, int number) {
    String digits = Integer.toString(number);
    // Example: 7 becomes "0000000007", giving "data_LOGA_0000000007"; numbers longer than 10
    // digits are left as they are.
    while (digits.length() < 10) {
      digits = "0" + digits;
    }
    return new File(dir, baseName + kind + digits).getPath();
  }

  private final void deleteLogs(int first, int last) {
    for (int n = first; n <= last; ++n) {
      // Numbers below 1 are skipped because 0 means no log file (firstLog and lastLog are set to 0
      // for a fresh anchor).
      if (n < 1) {
        continue;
      }
      new File(logName(dirA, "_LOGA_", n)).delete();
      if (dirB != null) {
        new File(logName(dirB, "_LOGB_", n)).delete();
      }
    }
  }

  private final TxBlockStore newStore(int number) {
    TxBlockStore created = new TxBlockStore(manager.getCipher());
    created.readOnly = readOnly;
    created.setBlockSize(blockSize);
    created.setConfiguredSize(maxLogSize);
    created.setFileId(fileId);
    created.setStoreId(number);
    created.setAccessType(readOnly ? "r" : "rw");
    created.setPrimaryName(logName(dirA, "_LOGA_", number));
    created.setMirrorName(dirB == null ? null : logName(dirB, "_LOGB_", number));
    created.setCursor(this);
    return created;
  }

  /** Creates log file number and makes it the one appended to; returns its first position. */
  private final long startLog(int number, long previous) {
    // Any leftover file with this number is removed before the new one is created.
    new File(logName(dirA, "_LOGA_", number)).delete();
    if (dirB != null) {
      new File(logName(dirB, "_LOGB_", number)).delete();
    }
    TxBlockStore created = newStore(number);
    created.reopen();
    if (shutdownListener != null) {
      created.setRecoveryLog(shutdownListener);
    }
    // (number << 32) | 9 is the position of the file's first record, the same start readXARecords
    // and recover use.
    long start = created.allocateRecord(((long) number << 32) | 9L, previous, true);
    created.setCheckpointEnabled(true);
    log = created;
    anchor.lastLog = number;
    page = null;
    // Every log file starts with the XA records logged before it, on disk before it is used.
    carrying = true;
    long before = endPosition();
    try {
      for (int i = 0; i < xaRecords.size(); ++i) {
        Object[] record = (Object[]) xaRecords.get(i);
        byte[] header = (byte[]) record[1];
        append(xaWriter, XA, ((Integer) record[0]).intValue(), header, 0, header.length);
      }
    } finally {
      carrying = false;
    }
    // The carried records plus one block are not counted against the file's size, so a file filled
    // only by them does not roll over again right away.
    carriedSpace = xaRecords.isEmpty() ? 0 : (int) (endPosition() - before) + blockSize;
    if (!xaRecords.isEmpty()) {
      flushLog();
    }
    return start;
  }

  /** The log file is full: closes it and goes on in the next one. */
  private final void nextLog() {
    flushLog();
    long previous = endPosition();
    TxBlockStore full = log;
    full.closeCursor(this);
    // Pages written while the next file is made need no flush: the log is on disk up to here.
    log = null;
    // The new file's first position is treated as flushed, since everything before it was flushed
    // above.
    flushed = startLog(full.storeId + 1, previous);
    writeAnchor();
  }

  // ------------------------------------------------------------------ XA records

  /** Appends an XA record and forces the log to disk; false when the log is not open to write. */
  final boolean logXA(byte[] header, int logId) {
    synchronized (guard()) {
      // A header has to fit in one log block with its 15 bytes of overhead: with 8192-byte blocks
      // that is at most 8177 bytes.
      if (log == null || readOnly || header == null || header.length + OVERHEAD > blockSize) {
        return false;
      }
      // The stored copy does not follow later changes the caller makes to header.
      byte[] copy = (byte[]) header.clone();
      append(xaWriter, XA, logId, copy, 0, copy.length);
      // The record is on disk before it is listed and before true is returned.
      flushLog();
      xaRecords.add(new Object[] {new Integer(logId), copy});
      return true;
    }
  }

  /** The XA records the log holds, oldest first: a list of {Integer logId, byte[] header}. */
  final ArrayList getXAList() {
    synchronized (guard()) {
      // The list is a new one, but the header arrays in it are the same objects.
      return new ArrayList(xaRecords);
    }
  }

  /** Reads the XA records of log file number (the newest one holds them all). */
  private final void readXARecords(int number) {
    xaRecords.clear();
    if (number < 1 || !BlockStream.fileExists(logName(dirA, "_LOGA_", number))) {
      return;
    }
    Transaction reader = new Transaction(null);
    TxBlockStore file = newStore(number);
    try {
      file.open();
      long lsn = ((long) number << 32) | 9L;
      long end = file.recoverTo(lsn, false);
      reader.ensureBuffer(blockSize + 64);
      // Only the low 32 bits are compared: offsets within this one file.
      while ((int) lsn < (int) end) {
        int next = file.readRecord(reader, lsn, true);
        if (next <= 0) {
          break;
        }
        byte[] buffer = reader.buffer;
        if (buffer[4] == XA) {
          byte[] header = new byte[Packer.unpackInt(buffer, 0) - OVERHEAD];
          System.arraycopy(buffer, 13, header, 0, header.length);
          xaRecords.add(new Object[] {new Integer(Packer.unpackInt(buffer, 9)), header});
        }
        lsn = ((long) number << 32) | (long) next;
      }
    } catch (com.borland.dx.dataset.DataSetException unreadable) {
      // A log file cut short by a crash ends its records here.
    } finally {
      // A throwaway FileMetrics is passed so this one's flush cursor fields stay untouched.
      file.closeCursor(new FileMetrics());
    }
  }

  // ------------------------------------------------------------------ recovery

  /**
   * Reads the log from the checkpoint and takes back the work of the transactions that neither
   * committed nor rolled back: their row changes are kept for the first connection to take back
   * (recoveredRows); the images of their other pages are put back, newest first, and that of the
   * header only when no other transaction changed it.
   */
  private final void recover() {
    ArrayList records = new ArrayList();
    java.util.HashSet ended = new java.util.HashSet();
    ArrayList rows = new ArrayList();
    java.util.HashSet rowPages = new java.util.HashSet();
    java.util.HashSet headerWriters = new java.util.HashSet();
    Transaction reader = new Transaction(store);
    int first = (int) (anchor.checkpoint >> 32);
    for (int number = first; number <= anchor.lastLog; ++number) {
      if (number < 1 || !BlockStream.fileExists(logName(dirA, "_LOGA_", number))) {
        continue;
      }
      TxBlockStore file = newStore(number);
      try {
        file.open();
        // Only the checkpoint's file starts at the checkpoint; later files start at their first
        // record.
        long start = number == first ? anchor.checkpoint : ((long) number << 32) | 9L;
        long end = file.recoverTo(start, false);
        reader.ensureBuffer(blockSize + 64);
        long lsn = start;
        while ((int) lsn < (int) end) {
          int next = file.readRecord(reader, lsn, true);
          if (next <= 0) {
            break;
          }
          byte[] buffer = reader.buffer;
          int total = Packer.unpackInt(buffer, 0);
          int type = buffer[4];
          Integer id = new Integer(Packer.unpackInt(buffer, 5));
          int length = total - OVERHEAD;
          // A total below OVERHEAD gives empty data instead of a negative array size.
          byte[] data = new byte[Math.max(length, 0)];
          System.arraycopy(buffer, 13, data, 0, data.length);
          Integer page = new Integer(Packer.unpackInt(buffer, 9));
          if (type == COMMIT || type == ABORT) {
            ended.add(id);
          } else if (type == BEFORE) {
            records.add(new Object[] {id, page, data});
            if (page.intValue() == StoreSession.HEADER_PAGE) {
              headerWriters.add(id);
            }
          } else if (type == ROW) {
            rows.add(new Object[] {id, data});
          } else if (type == ROW_PAGE) {
            rowPages.add(id + ":" + page);
          }
          lsn = ((long) number << 32) | (long) next;
        }
      } catch (com.borland.dx.dataset.DataSetException unreadable) {
        // A log file cut short by the crash ends the log here.
        break;
      } finally {
        file.closeCursor(new FileMetrics());
      }
    }
    boolean restored = false;
    // Newest first, so the oldest image of a page is written last and is the one that stays.
    for (int i = records.size() - 1; i >= 0; --i) {
      Object[] record = (Object[]) records.get(i);
      boolean header = ((Integer) record[1]).intValue() == StoreSession.HEADER_PAGE;
      // Page images are skipped for ended transactions and for pages that the same transaction's
      // row changes cover. The header is restored only when exactly one transaction, ended or not,
      // logged an image of it.
      if (!ended.contains(record[0]) && !rowPages.contains(record[0] + ":" + record[1])
          && (!header || headerWriters.size() == 1)) {
        Transaction.restorePage(store.storeSession, ((Integer) record[1]).intValue(),
                                (byte[]) record[2]);
        restored = true;
      }
    }
    if (restored) {
      // The header is reloaded from the restored pages before the store is flushed.
      store.storeSession.reloadHeader();
      store.storeSession.flush();
    }
    // Row changes stay in log order, oldest first, for the first connection to take back.
    for (int i = 0; i < rows.size(); ++i) {
      Object[] row = (Object[]) rows.get(i);
      if (!ended.contains(row[0])) {
        if (recoveredRows == null) {
          recoveredRows = new ArrayList();
        }
        recoveredRows.add(row[1]);
      }
    }
  }
}
