package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.util.Locale;

/**
 * The open data file of a store. Pages are blockSize bytes; every page starts and ends with the
 * signature byte BlockStream flips on each write. Page 0 is the file header (below), page 1 holds
 * the store's transaction state (TxBlockStore.writeHeader/readHeader), page 2 is the root of the
 * system directory (StreamCleaner) and the first page handed out on a new file (3) is the
 * directory's blob store. Free pages are chained through the int at FREE_NEXT.
 * <p>
 * Header page: magic int at 1, version int at 5, block size int at 9 (read before the block size
 * is known), page count int at 13, first free page int at 17, creation time long at 21, open count
 * int at 29, locale string (short length, then chars) at 33.
 * <p>
 * The pages are cached in the shared BufferCache with this file as their table; a page's store is
 * the row store (RowIndex) using it, or this file for its own pages.
 */
class StoreSession extends ConnectionState {
  /**
   * Written by writeHeader and checked by open; a file without it at OFF_MAGIC is not a data file.
   */
  static final int MAGIC = 0x53544f52;
  /**
   * The version a new file gets; readHeader replaces it with the file's own.
   */
  static final int FILE_VERSION = 327680;
  static final int DEFAULT_BLOCK_SIZE = 4096;
  static final int MIN_BLOCK_SIZE = 1024;
  /**
   * isValidBlockSize also requires a power of two.
   */
  static final int MAX_BLOCK_SIZE = 32768;
  static final int HEADER_PAGE = 0;
  static final int TX_PAGE = 1;
  static final int DIRECTORY_ROOT = 2;
  /**
   * create writes pages 0 to 2, so a new file's page count starts at 3.
   */
  static final int FIRST_FREE_PAGE = 3;

  /**
   * The offsets start at 1 because byte 0 of every page holds the signature.
   */
  private static final int OFF_MAGIC = 1;
  private static final int OFF_VERSION = 5;
  private static final int OFF_BLOCK_SIZE = 9;
  private static final int OFF_PAGE_COUNT = 13;
  private static final int OFF_FREE_HEAD = 17;
  private static final int OFF_CREATED = 21;
  private static final int OFF_OPEN_COUNT = 29;
  private static final int OFF_LOCALE = 33;
  /**
   * Page 0 is the header and is never free, so 0 in FREE_NEXT or in the free head ends the chain.
   */
  private static final int FREE_NEXT = 11;

  /** Dirty page state bits: 4 = to be written to the file, 2 = to be copied to the log. */
  private static final int DIRTY = 4;
  private static final int LOGGED = 2;

  DataStore dataStore;
  /** The catalog of tables and streams; the data store itself. */
  DataStore catalog;
  /** The system directory of this file, set by the data store once it is opened. */
  StreamCleaner directory;
  /** Store settings read by the row layer; this file itself. */
  StoreSession settings;
  /** State bits a row store ORs into a page it changes. */
  int lockMask = DIRTY;
  long startTime;
  Schema schemas;
  /** The store state tables consult: this file itself (pending, getSystemStreamId()). */
  StoreSession state;
  /** Changes made outside a transaction since the last commit(). */
  int pending;

  private String fileName;
  private BlockStream stream;
  private BlockCipher cipher;
  private EventMulticaster events;
  private BufferCache cache;
  private boolean readOnly;
  private boolean logged;
  private int blockSize = DEFAULT_BLOCK_SIZE;
  private int version = FILE_VERSION;
  private long created;
  private int openCount;
  private int cacheSize;
  private int inlineThreshold;
  private Locale locale;
  private long checkpointPosition;
  private boolean logForced;
  /** Page read before it gets its cache slot; used under the cache's lock only. */
  private byte[] readBuffer;
  private TxState txState;
  /** The transactions that changed the header page and have not ended (Transaction.headerShared). */
  final java.util.HashSet headerWriters = new java.util.HashSet();

  StoreSession(DataStore dataStore) {
    this.dataStore = dataStore;
    this.catalog = dataStore;
    this.settings = this;
    this.state = this;
    // Every changed page of this file is written back (Session.applyTableFlags).
    this.stateFlags = DIRTY;
    this.startTime = System.currentTimeMillis();
  }

  // ---------------------------------------------------------------- settings before create/open

  final void setCipher(BlockCipher cipher) {
    this.cipher = cipher;
  }

  final void setEvents(EventMulticaster events) {
    this.events = events;
    if (stream != null) {
      stream.setEvents(events);
    }
  }

  final void setErrorListener(StreamErrorListener listener) {
    if (stream != null) {
      stream.setErrorListener(listener);
    }
  }

  final void setLocale(Locale locale) {
    this.locale = locale;
  }

  final void setVersion(int version) {
    this.version = version;
  }

  /** Minimum number of pages the shared cache keeps; below 48 the cache picks its own size. */
  final void setCacheSize(int cacheSize) {
    this.cacheSize = cacheSize;
  }

  /**
   * A logged file (a store with a TxManager) marks its changed pages with bit 2 as well, so a
   * checkpoint copies them to the log, and writes a page back only after the log is flushed.
   */
  final void setLogged(boolean logged) {
    this.logged = logged;
    this.lockMask = logged ? DIRTY | LOGGED : DIRTY;
    this.stateFlags = this.lockMask;
  }

  final boolean isLogged() {
    return logged;
  }

  // ---------------------------------------------------------------- create / open / close

  /**
   * Creates a new data file: the header page, the transaction page and the directory root page.
   * An existing file is never overwritten.
   */
  void create(String fileName, int blockSize) {
    // A block size of 0 means the default.
    if (blockSize == 0) {
      blockSize = DEFAULT_BLOCK_SIZE;
    }
    if (!isValidBlockSize(blockSize)) {
      DataStoreException.invalidBlockSize(fileName, blockSize);
    }
    if (new File(fileName).exists()) {
      DataStoreException.fileExists(fileName);
    }
    this.fileName = fileName;
    this.blockSize = blockSize;
    this.readOnly = false;
    // Pages 0 to 2 are written at once, so the file is at least as long as open requires: three
    // pages at this block size.
    this.stream = new BlockStream(events, fileName, "rw", blockSize, true);
    initStream();
    this.cache = BufferCache.getOrCreate(cacheSize);
    if (locale == null) {
      locale = Locale.getDefault();
    }
    created = System.currentTimeMillis();
    openCount = 1;
    byte[] blank = BufferCache.newBlockBuffer(blockSize);
    for (int page = 0; page < FIRST_FREE_PAGE; ++page) {
      stream.writeBlock(page, blockSize, blank, 0, blockSize, cipher != null);
    }
    // No transaction is passed, so these header writes are not logged.
    setHeaderInt(OFF_PAGE_COUNT, FIRST_FREE_PAGE, null);
    setHeaderInt(OFF_FREE_HEAD, 0, null);
    writeHeader();
    txState = new TxState();
    writeTxState();
    // Writes the header and transaction pages and syncs the new file.
    flush();
  }

  /**
   * Opens an existing data file. A missing file, a file that is not a data file or one whose block
   * size is out of range throws.
   */
  void open(String fileName, boolean readOnly) {
    File file = new File(fileName);
    if (!file.exists()) {
      DataStoreException.fileNotFound(fileName);
    }
    this.fileName = fileName;
    this.readOnly = readOnly;
    // The block size is not known until the header is read, so the file is first opened at the
    // smallest size and reopened at the real one below.
    this.stream = new BlockStream(events, fileName, readOnly ? "r" : "rw", MIN_BLOCK_SIZE, false);
    boolean ok = false;
    try {
      // Covers the header through the block size int: bytes 0 to 12.
      byte[] start = new byte[OFF_BLOCK_SIZE + 4];
      long length = stream.fileLength();
      if (cipher != null) {
        // The header is encrypted as well, so the block size comes from the smallest block.
        byte[] first = new byte[MIN_BLOCK_SIZE];
        if (length < MIN_BLOCK_SIZE) {
          DataStoreException.invalidStoreFile(fileName);
        }
        stream.readRaw(0L, first, 0, first.length);
        cipher.decrypt(0, new byte[16], 0, first, 0, start, 0, start.length);
      } else if (length < start.length || stream.readRaw(0L, start, 0, start.length) != start.length) {
        DataStoreException.invalidStoreFile(fileName);
      }
      if (Packer.unpackInt(start, OFF_MAGIC) != MAGIC) {
        DataStoreException.invalidStoreFile(fileName);
      }
      int size = Packer.unpackInt(start, OFF_BLOCK_SIZE);
      // The file must hold pages 0 to 2 at that size; for example, 4096 needs 12288 bytes. The
      // long cast keeps the product from overflowing.
      if (!isValidBlockSize(size) || length < (long)size * FIRST_FREE_PAGE) {
        DataStoreException.invalidBlockSize(fileName, size);
      }
      // The probing stream is closed before the file is reopened at the real size.
      stream.closeFiles();
      this.blockSize = size;
      this.stream = new BlockStream(events, fileName, readOnly ? "r" : "rw", size, false);
      initStream();
      this.cache = BufferCache.getOrCreate(cacheSize);
      readHeader();
      // A read-only open leaves the header as it is; only a writable open counts itself.
      if (!readOnly) {
        ++openCount;
        writeHeader();
      }
      ok = true;
    } finally {
      // readHeader may already have cached page 0, so a failed open drops this file's pages and
      // closes the file.
      if (!ok) {
        if (cache != null) {
          cache.invalidateTable(this, null);
        }
        if (stream != null) {
          stream.closeFiles();
          stream = null;
        }
      }
    }
  }

  private final void initStream() {
    if (cipher != null) {
      stream.initBuffers(cipher, 0, 0);
    }
  }

  static final boolean isValidBlockSize(int size) {
    // size & (size - 1) is 0 only for a power of two; for example, 4096 passes and 3072 fails.
    return size >= MIN_BLOCK_SIZE && size <= MAX_BLOCK_SIZE && (size & (size - 1)) == 0;
  }

  /**
   * Writes every changed page and the header, syncs the file, drops this file's pages from the
   * cache and closes it. An aborting open drops the pages without writing them.
   */
  synchronized void close() {
    try {
      // The cache and file are released in finally, even when the flush throws.
      if (stream != null && !aborting && !readOnly) {
        flush();
      }
    } finally {
      if (cache != null) {
        cache.invalidateTable(this, null);
      }
      if (stream != null) {
        stream.closeFiles();
      }
      stream = null;
      // Cleared, so the next open and close write as usual.
      aborting = false;
    }
  }

  /** Writes every changed page of this file and syncs it; nothing to do when it is not open. */
  synchronized void flush() {
    if (stream == null || readOnly) {
      return;
    }
    // The header goes first, so its changed page is written in the same sweep.
    writeHeader();
    // The log is forced once for the whole sweep instead of once per page.
    forceLog();
    // Tells prepareWrite that the log is already forced. It is reset in finally, so a failed sweep
    // does not leave later single writes skipping the force.
    logForced = true;
    try {
      cache.resetTable(this);
    } finally {
      logForced = false;
    }
    // The file is synced once, after every page has been written.
    stream.syncFile();
  }

  private final void forceLog() {
    if (logged && dataStore != null && dataStore.fileMetrics != null) {
      dataStore.fileMetrics.flush();
    }
  }

  final void flushCounts() {
    if (stream != null) {
      flush();
    }
  }

  final boolean isOpen() {
    return stream != null;
  }

  final void checkOpen() {
    if (stream == null) {
      DataStoreException.throwNotOpen();
    }
  }

  final boolean isReadOnly() {
    return readOnly;
  }

  final String getFileName() {
    return fileName;
  }

  final int getBlockSize() {
    return blockSize;
  }

  /** The size the row layer computes its limits from: the block size. */
  final int getLevelCount() {
    return blockSize;
  }

  final int getVersion() {
    return version;
  }

  /** Pages in the file, as the header page (the one copy, which recovery may redo) says. */
  final int getPageCount() {
    // Read from the cached page, so a change made through setHeaderInt or redone by the log is
    // seen at once.
    return Packer.unpackInt(getBuffer(HEADER_PAGE, this).data, OFF_PAGE_COUNT);
  }

  private final int getFreeHead() {
    return Packer.unpackInt(getBuffer(HEADER_PAGE, this).data, OFF_FREE_HEAD);
  }

  final long getCreationTime() {
    return created;
  }

  final BufferCache getCache() {
    return cache;
  }

  final Locale getLocale() {
    return locale;
  }

  /** Bytes the string codecs may need for one character. */
  final int getMaxCharSize() {
    return 3;
  }

  /** Longest blob kept in its row; longer ones go to the blob store. */
  final int getInlineThreshold() {
    // Without a set threshold it is an eighth of a page; for example, 4096 gives 512 bytes.
    return inlineThreshold > 0 ? inlineThreshold : blockSize / 8;
  }

  final void setInlineThreshold(int threshold) {
    this.inlineThreshold = threshold;
  }

  final void setPosition(long position) {
    this.checkpointPosition = position;
  }

  final long getPosition() {
    return checkpointPosition;
  }

  // ---------------------------------------------------------------- header

  private final void readHeader() {
    Session header = getBuffer(HEADER_PAGE, this);
    byte[] data = header.data;
    version = Packer.unpackInt(data, OFF_VERSION);
    int pageCount = Packer.unpackInt(data, OFF_PAGE_COUNT);
    created = Packer.unpackLong(data, OFF_CREATED);
    openCount = Packer.unpackInt(data, OFF_OPEN_COUNT);
    // The locale name is a short count, then one 2-byte char per character.
    int length = Packer.unpackShort(data, OFF_LOCALE);
    StringBuffer name = new StringBuffer();
    for (int i = 0; i < length; ++i) {
      name.append((char)Packer.unpackShort(data, OFF_LOCALE + 2 + 2 * i));
    }
    locale = parseLocale(name.toString());
    // Needs pages 0 to 2, and at most one page past the file's end; for example, a 12288-byte file
    // with 4096-byte pages accepts up to 4 pages.
    if (pageCount < FIRST_FREE_PAGE || (long)pageCount * blockSize > stream.fileLength() + blockSize) {
      DataStoreException.invalidStoreFile(fileName);
    }
  }

  /**
   * Reads the header again from the cached page 0 and forgets the cached transaction state, after
   * the log put older images of pages 0 and 1 back.
   */
  final synchronized void reloadHeader() {
    if (stream != null) {
      byte[] data = getBuffer(HEADER_PAGE, this).data;
      version = Packer.unpackInt(data, OFF_VERSION);
      created = Packer.unpackLong(data, OFF_CREATED);
      openCount = Packer.unpackInt(data, OFF_OPEN_COUNT);
    }
    // Cleared, so currentTx() reads page 1 again.
    txState = null;
  }

  private final void writeHeader() {
    Session header = getBuffer(HEADER_PAGE, this);
    byte[] data = header.data;
    Packer.packInt(data, OFF_MAGIC, MAGIC);
    Packer.packInt(data, OFF_VERSION, version);
    Packer.packInt(data, OFF_BLOCK_SIZE, blockSize);
    Packer.packLong(data, OFF_CREATED, created);
    Packer.packInt(data, OFF_OPEN_COUNT, openCount);
    String name = locale == null ? "" : locale.toString();
    // Leaves the page's last byte for the signature; for example, 1024-byte pages allow (1024 -
    // 36) / 2 = 494 chars.
    int max = (blockSize - 1 - OFF_LOCALE - 2) / 2;
    if (name.length() > max) {
      name = name.substring(0, max);
    }
    Packer.packShort(data, OFF_LOCALE, name.length());
    for (int i = 0; i < name.length(); ++i) {
      Packer.packShort(data, OFF_LOCALE + 2 + 2 * i, name.charAt(i));
    }
    // Only marked changed; it reaches the file with the next flush or cache sweep.
    header.state |= DIRTY;
  }

  private static final Locale parseLocale(String name) {
    if (name.length() == 0) {
      return Locale.getDefault();
    }
    // The limit of 3 keeps any underscores inside the variant; for example, "en_US" gives new
    // Locale("en", "US").
    String[] parts = name.split("_", 3);
    if (parts.length == 1) {
      return new Locale(parts[0]);
    }
    if (parts.length == 2) {
      return new Locale(parts[0], parts[1]);
    }
    return new Locale(parts[0], parts[1], parts[2]);
  }

  /** Logs (when tx is given) and stores an int of the header page. */
  private final void setHeaderInt(int offset, int value, TxSessionHandle tx) {
    Transaction writer = tx == null ? null : tx.handle;
    synchronized (headerWriters) {
      // the header's image that the others took no longer holds this change
      for (java.util.Iterator it = headerWriters.iterator(); it.hasNext(); ) {
        Transaction other = (Transaction) it.next();
        if (other != writer) {
          other.headerShared = true;
        }
      }
      if (writer != null) {
        headerWriters.add(writer);
      }
    }
    Session header = getBuffer(HEADER_PAGE, this);
    if (tx != null && tx.handle != null) {
      // Logged before the change is made, so the log holds the old value.
      tx.handle.logInt(header, offset, value);
      // Taken again: the log block that logging adds may have been given the header page's slot.
      header = getBuffer(HEADER_PAGE, this);
    }
    Packer.packInt(header.data, offset, value);
    // The file's state flags are added, so a logged file also marks the header for the log.
    header.state |= stateFlags | DIRTY;
  }

  // ---------------------------------------------------------------- transaction state

  /** The transaction state persisted in this file (log position, log names and settings). */
  final synchronized TxState currentTx() {
    // Read from page 1 on first use; a closed file gives a blank state.
    if (txState == null) {
      txState = new TxState();
      if (stream != null) {
        TxBlockStore.readHeader(getBuffer(TX_PAGE, this).data, txState);
      }
    }
    return txState;
  }

  /** Makes state the persisted transaction state; it is written with the next flush. */
  final synchronized void addTx(TxState state) {
    txState = state;
    writeTxState();
  }

  private final void writeTxState() {
    // A read-only or closed file keeps the state in memory only.
    if (stream != null && !readOnly) {
      Session page = getBuffer(TX_PAGE, this);
      TxBlockStore.writeHeader(page.data, txState);
      page.state |= DIRTY;
    }
  }

  // ---------------------------------------------------------------- pages

  /**
   * Returns the cached page id, reading it from the file when it is not cached. owner becomes the
   * page's store; null means this file.
   */
  final Session getBuffer(int id, Block owner) {
    Block store = owner == null ? this : owner;
    BufferCache cache = this.cache;
    if (cache == null) {
      DataStoreException.throwNotOpen();
    }
    // The first lookup takes no lock. The second, under the cache lock, keeps two threads from
    // both giving the same page a slot.
    Session session = cache.findBlock(id, this, store);
    if (session == null) {
      synchronized (cache) {
        session = cache.findBlock(id, this, store);
        if (session == null) {
          // Read first, so an unreadable page leaves no slot behind.
          if (readBuffer == null || readBuffer.length != blockSize) {
            readBuffer = new byte[blockSize];
          }
          readPage(id, readBuffer);
          session = cache.allocateBlock(id, blockSize, this, store);
          System.arraycopy(readBuffer, 0, session.data, 0, blockSize);
        }
      }
    }
    session.clearPinned();
    ++accessCount;
    return session;
  }

  private final void readPage(int id, byte[] data) {
    checkOpen();
    // The long cast keeps large page numbers from overflowing; page id ends at byte (id + 1) *
    // blockSize.
    if ((long)(id + 1) * blockSize > stream.fileLength()) {
      // A page past the end of the file (allocated, not yet written) starts blank.
      java.util.Arrays.fill(data, (byte)0);
      data[0] = 85;
      data[blockSize - 1] = 85;
    } else {
      stream.readBlock(id, blockSize, data, 0, blockSize, cipher != null);
    }
  }

  /**
   * Hands out a page for owner: the first free page, or a new one at the end of the file. The page
   * is blank and marked changed; tx logs the header change.
   */
  synchronized int allocatePage(Block owner, TxSessionHandle tx) {
    checkWritable();
    int pageCount = getPageCount();
    int page = getFreeHead();
    Session session;
    if (page != 0) {
      // An out-of-range link in the free page ends the chain rather than handing out a page past
      // the file.
      int next = Packer.unpackInt(getBuffer(page, owner).data, FREE_NEXT);
      if (next < 0 || next >= pageCount) {
        next = 0;
      }
      setHeaderInt(OFF_FREE_HEAD, next, tx);
      // Taken after the header: reading the header page may have given this page's slot away.
      session = getBuffer(page, owner);
    } else {
      // A new page is numbered by the old page count.
      page = pageCount;
      // The blank block is written at once, so the file always covers every handed-out page.
      byte[] blank = BufferCache.newBlockBuffer(blockSize);
      stream.writeBlock(page, blockSize, blank, 0, blockSize, cipher != null);
      setHeaderInt(OFF_PAGE_COUNT, page + 1, tx);
      session = getBuffer(page, owner);
    }
    byte[] data = session.data;
    // Clears bytes 1 to blockSize - 2 and keeps the signature bytes at both ends.
    java.util.Arrays.fill(data, 1, blockSize - 1, (byte)0);
    session.markAllocated();
    session.markWritten();
    if (tx != null && tx.handle != null) {
      // true on allocation; freePage reports false.
      tx.handle.pageTaken(page, true);
    }
    ++allocationCount;
    ++pending;
    return page;
  }

  /** Same as allocatePage, for a new stream's root page; the page number is its handle. */
  final int newStoreHandle(Block owner, TxSessionHandle tx) {
    return allocatePage(owner, tx);
  }

  /** Puts page on the free chain. */
  synchronized void freePage(int page, Block owner) {
    checkWritable();
    // The fixed pages 0 to 2 and pages past the end are never freed; the call is ignored.
    if (page < FIRST_FREE_PAGE || page >= getPageCount()) {
      return;
    }
    TxSessionHandle tx = owner == null ? null : owner.tx;
    int freeHead = getFreeHead();
    Session session = getBuffer(page, owner);
    if (tx != null && tx.handle != null) {
      // The page's old link is logged before it is overwritten.
      tx.handle.logInt(session, FREE_NEXT, freeHead);
      // Taken again: the log block that logging adds may have been given this page's slot.
      session = getBuffer(page, owner);
    }
    // The freed page becomes the head, so the next allocation reuses it first. For example, with
    // head 7, freeing 9 links 9 to 7 and makes 9 the head.
    Packer.packInt(session.data, FREE_NEXT, freeHead);
    session.markWritten();
    setHeaderInt(OFF_FREE_HEAD, page, tx);
    if (tx != null && tx.handle != null) {
      tx.handle.pageTaken(page, false);
    }
    ++pending;
  }

  private final void checkWritable() {
    checkOpen();
    if (readOnly) {
      DataSetException.readOnlyStore(fileName);
    }
  }

  // ---------------------------------------------------------------- cache callbacks

  boolean prepareWrite(Session session) {
    if (readOnly || aborting) {
      return false;
    }
    // Write-ahead: the log records of the page (its before-image) go to disk before the page does.
    if (!logForced) {
      forceLog();
    }
    return true;
  }

  void writeBlock(Session session) {
    if (stream == null || readOnly || aborting) {
      // The bits are cleared, so the page counts as clean and is dropped unwritten.
      session.state &= ~(DIRTY | LOGGED);
      return;
    }
    // Only a page marked for the log needs the log forced first. When prepareWrite refuses, the
    // page stays dirty.
    if (logged && (session.state & LOGGED) != 0 && !prepareWrite(session)) {
      return;
    }
    stream.writeBlock(session.id, blockSize, session.data, 0, blockSize, cipher != null);
    session.state &= ~(DIRTY | LOGGED);
  }

  // ---------------------------------------------------------------- row stores

  /**
   * Records that index saved its changes: its root page gets the time of the save in bytes 1 to 8
   * (the directory's cleaner compares it with the start time of the oldest session).
   */
  final void save(TxSessionHandle tx, RowIndex index) {
    if (readOnly || stream == null) {
      return;
    }
    Session root = getBuffer(index.rowHandle, index);
    long now = System.currentTimeMillis();
    if (tx != null && tx.handle != null) {
      tx.handle.logLong(root, 1, now);
      // Taken again: the log block that logging adds may have been given the root page's slot.
      root = getBuffer(index.rowHandle, index);
    }
    // The save time is a long at offset 1, after the signature byte.
    Packer.packLong(root.data, 1, now);
    root.markWritten();
  }

  /**
   * Called after index reverted its header to the saved root page: its pages stay cached, as the
   * log restored their contents; only its change count moves so cursors reposition.
   */
  final void revert(TxSessionHandle tx, RowIndex index) {
    ++index.modCount;
  }

  /** A discarded index gives its root page back to the file. */
  final void releaseIndex(RowIndex index, TxSessionHandle tx) {
    // Root pages below FIRST_FREE_PAGE are the fixed pages and are never freed.
    if (!readOnly && stream != null && index.rowHandle >= FIRST_FREE_PAGE) {
      freePage(index.rowHandle, index);
    }
  }

  /** The stream id of the system directory: its root page. */
  final int getSystemStreamId() {
    return DIRECTORY_ROOT;
  }

  /**
   * Ends a group of changes made outside a transaction. An unlogged file writes its changed pages
   * back, so they outlive the process; a logged one leaves that to the log.
   */
  final synchronized void commit() {
    // pending is reset for every file, including logged and read-only ones.
    pending = 0;
    if (!logged && !readOnly && stream != null) {
      writeHeader();
      cache.resetTable(this);
    }
    // A logged file leaves its pages to the log's commit, which flushes the file itself.
  }

  // ---------------------------------------------------------------- table catalog
  // The tables and indexes of the store live in the directory; the catalog (the data store) does
  // that work and these forward to it.

  /**
   * Fills properties, read from a directory row, with what opening the stream needs: for a table
   * its stored columns and their codecs, for an index its keys (TableData.entryProperties). The
   * row alone gives them, so a stream being deleted opens too (StreamCleaner.processDeletes).
   * False when the stream's layout is not known here.
   */
  final boolean loadProperties(StreamProperties properties, int type, TxSessionHandle tx) {
    // With no directory yet, no stream can be opened.
    StreamProperties opened = directory == null ? null : TableData.entryProperties(this, properties, type, tx);
    if (opened == null) {
      return false;
    }
    properties.session = this;
    properties.pageBuffer = this;
    properties.dataFile = this;
    properties.type = type;
    // A stream is known by its root page, so one number serves as handle, base handle and root
    // page.
    properties.handle = properties.baseHandle = properties.rootPage = opened.rootPage;
    properties.indexHandle = opened.indexHandle;
    properties.columns = opened.columns;
    properties.columnCount = opened.columnCount;
    properties.fieldTypes = opened.fieldTypes;
    properties.keyCount = opened.keyCount;
    properties.cursorState = opened.cursorState;
    properties.blockSize = blockSize;
    return true;
  }

  final SortDescriptor getSortDescriptor(StreamProperties properties) {
    return properties.indexDescriptor;
  }

  final StreamProperties getStreamProperties(TxSessionHandle tx, String storeName) {
    return TableData.getStreamProperties(this, tx, storeName, dataStore);
  }

  final RowIndex openTable(StorageDataSet dataSet, IndexSet table, int type, int flags, int options, boolean open,
      DataStoreConnection connection, TxSessionHandle tx) {
    return TableData.openTable(this, dataSet, table, type, flags, options, open, connection, tx);
  }

  /** Registers the table's stored indexes of the given type with it. */
  final void openIndex(IndexSet table, int type) {
    TableData.openIndex(this, table, type);
  }

  final RowIndex createIndex(DataStoreConnection connection, Schema schema, SortDescriptor sort, Object filter,
      int visibleMask, int invisibleMask, int type, TxSessionHandle tx) {
    return TableData.createIndex(this, connection, schema, sort, filter, visibleMask, invisibleMask, type, tx);
  }

  /** A new row store with the data set's columns for the table's own use; not in the directory. */
  final RowIndex createMatrixIndex(StorageDataSet dataSet, int flags, IndexSet table) {
    return createStreamIndex(dataSet, flags, TableData.TABLE, table);
  }

  /**
   * A new row store of the given type with the data set's columns (one field each, ordered by row
   * id), for the table's own use; it is not entered in the directory.
   */
  final RowIndex createStreamIndex(StorageDataSet dataSet, int flags, int type, IndexSet table) {
    TxSessionHandle tx = table == null ? null : table.session;
    // The handle is the new store's root page.
    int handle = newStoreHandle(this, tx);
    String name = table == null ? dataSet.getStoreName() : table.storeName;
    StreamProperties properties = TableData.tableProperties(this, name, dataSet.getColumns(), handle, null);
    properties.type = type;
    RowIndex rows = new RowIndex();
    rows.resetWith(properties, tx);
    rows.storeName = name;
    return rows;
  }

  final boolean dropIndex(DataStoreConnection connection, String storeName, SortDescriptor sort, RowFilterListener filter) {
    return TableData.dropIndex(this, connection, storeName, sort, filter);
  }

  /** The fetch index kept for the table; none is kept in the file. */
  final RowIndex findFetchIndex(String storeName, IndexSet table) {
    return null;
  }

  /** Gives the pages of a fetch index back: its root page, and the store is released. */
  final void freeIndex(DataStoreConnection connection, String storeName, RowIndex index) {
    index.closeCursor();
  }

  /**
   * The table's index now belongs to newName; the directory entries move with the table
   * (DataStore.rename), so only the open store is renamed.
   */
  final void renameIndex(DataStoreConnection connection, RowIndex index, String oldName, String newName) {
    // Only a name equal to oldName changes.
    if (oldName != null && oldName.equals(index.storeName)) {
      index.storeName = newName;
    }
    if (oldName != null && oldName.equals(index.tableName)) {
      index.tableName = newName;
    }
  }

  /** The last data set of a temporary table (cursor flag 4) closed: the table goes. */
  final void releaseStore(DataStoreConnection connection, String storeName) {
    // Nothing is dropped before the directory is set or in a read-only file.
    if (dataStore != null && directory != null && !readOnly) {
      dataStore.dropTable(connection, storeName);
    }
  }

  /**
   * The loader has already put the restructured rows in place of the table's; the table drops
   * what it has open so it reopens on them.
   */
  final void commitRestructure(DataStoreConnection connection, StorageDataSet dataSet, IndexSet table,
      StreamProperties properties) {
    table.reset();
  }

  /**
   * The destination stream of a stream copy into this file (StreamCleaner.copyStream). Store
   * copies are not part of the store yet: nothing calls copyMatchingStreams.
   */
  final RowIndex openStore(String storeName, StreamProperties properties, int columnCount, Column[] columns,
      int keyCount, SortDescriptor sort, SortDescriptor indexDescriptor, int[] keyFields, int cursorFlags, int type,
      int initialRows, int storeFlags, Locale locale, Object filter, DataStoreConnection connection,
      TxSessionHandle tx) {
    throw new UnsupportedOperationException();
  }

  // ---------------------------------------------------------------- schemas

  final synchronized void addSchema(Schema schema) {
    schemas = Schema.prepend(schemas, schema);
  }

  final synchronized void removeSchema(DataStoreConnection connection, String name) {
    schemas = Schema.removeFromChain(this, connection, schemas, name);
  }

  /**
   * True when dataSet has the given columns: same count, names (case ignored) and data types;
   * exact also compares precision and scale.
   */
  final boolean columnsMatch(StorageDataSet dataSet, Column[] columns, boolean exact) {
    Column[] current = dataSet.getColumns();
    if (current == null || columns == null) {
      // Two null column sets match; a single null does not.
      return current == columns;
    }
    if (current.length != columns.length) {
      return false;
    }
    for (int i = 0; i < columns.length; ++i) {
      Column a = current[i];
      Column b = columns[i];
      if (!a.getColumnName().equalsIgnoreCase(b.getColumnName()) || a.getDataType() != b.getDataType()) {
        return false;
      }
      if (exact && (a.getPrecision() != b.getPrecision() || a.getScale() != b.getScale())) {
        return false;
      }
    }
    return true;
  }

  // ---- the SQL engine's access (SqlHelp: connection.session)

  /** Serializes the statements that read a read-only store. */
  final Object roMonitor = new Object();
  /** Options of the field codecs SQL cursors make (createFieldType); none are defined yet. */
  int options;

  /** The directory entry of a table (type -32768, the only type kept with properties), or null. */
  final StreamProperties getStreamProperties(DataStoreConnection connection, String name, short type) {
    return type == TableData.TABLE ? getStreamProperties(connection.txHandle, name) : null;
  }

  final boolean parseProperties(StreamProperties sp, int type, Object listener) {
    return TableData.parseProperties(this, sp, type, dataStore != null ? dataStore.txHandle : null);
  }

  /** A new blob store for the values of an SQL statement's rows (SqlHelp.mkBlob). */
  final CursorState createCursorState(DataStoreConnection connection, String name, Object listener) {
    TxSessionHandle tx = TableData.logged(connection.txHandle);
    int handle = newStoreHandle(this, tx);
    CursorState blobs = new CursorState(CursorState.createProperties(this, 16, name, handle, 0, 0, 0), tx, true);
    blobs.recreateStore();
    // hasSavedState is set, so releasing the store gives its pages back through releaseIndex.
    blobs.hasSavedState = true; // its release gives its pages back (releaseIndex)
    return blobs;
  }

  /**
   * The codec of a column of an SQL cursor's row: fixed width for the fixed types, else inline
   * up to maxInline bytes.
   */
  static FieldType createFieldType(Column column, boolean key, boolean descending, int maxInline,
      boolean packed, boolean raw, Object listener, Locale locale, Object encoding, int version, int options,
      boolean blobs) {
    switch (column.getDataType()) {
      case com.borland.dx.dataset.Variant.BYTE:
        return new ByteFieldCodec();
      case com.borland.dx.dataset.Variant.SHORT:
        return new FlagColumn();
      case com.borland.dx.dataset.Variant.FLOAT:
        return new DoubleFieldCodec(true);
      case com.borland.dx.dataset.Variant.DOUBLE:
        return new DoubleFieldCodec(false);
      case com.borland.dx.dataset.Variant.BIGDECIMAL:
        return new DecimalFieldCodec(column.getPrecision(), column.getScale());
      case com.borland.dx.dataset.Variant.INT:
        return new IntFieldCodec();
      case com.borland.dx.dataset.Variant.LONG:
        return new LongColumnCodec();
      case com.borland.dx.dataset.Variant.BOOLEAN:
        return new BooleanColumnCodec();
      case com.borland.dx.dataset.Variant.DATE:
        return new DateFieldCodec(true);
      case com.borland.dx.dataset.Variant.TIME:
        return new DateCodec(true);
      case com.borland.dx.dataset.Variant.TIMESTAMP:
        return new TimestampCodec(true);
      case com.borland.dx.dataset.Variant.STRING:
        return new LocalizedStringEncoder(maxInline, locale);
      case com.borland.dx.dataset.Variant.OBJECT:
        return new ObjectValueCodec(maxInline, null);
      // Every type not listed gets the binary codec with the inline limit.
      default:
        return new BinaryFieldCodec(maxInline);
    }
  }
}
