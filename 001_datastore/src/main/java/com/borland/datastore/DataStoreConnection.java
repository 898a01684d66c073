package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;
import com.borland.jb.util.EventMulticaster;

import java.io.PrintWriter;

/**
 * A connection to a store file: set the file name and the user name, open(), work with tables
 * (TableDataSet.setStore(connection)) and streams, commit() or rollback(), close(). Every
 * connection of one file shares one open DataStore, which creates the file when it does not exist.
 */
public class DataStoreConnection implements Store {

  /** The rights of a connection: read 0x10, write 0x20 (and 0x08), delete 0x40, admin 0x02. */
  static final int ALL_RIGHTS = 0x7f;
  /**
   * A read-only connection clears exactly these bits in getRights: 0x7f & ~0x68 gives 0x17, which
   * keeps read 0x10 and admin 0x02 but drops write and delete.
   */
  static final int WRITE_RIGHTS = 0x08 | 0x20 | 0x40;

  String fileName;
  String userName;
  String password;
  boolean readOnly;
  long lockWaitTime = 10000L;
  int readOnlyTxDelay;
  int minCacheSize;
  /**
   * The isolation level: a row read stays locked until the transaction ends (no phantom is kept
   * out); at 8 an SQL statement fails on a row another connection holds instead of waiting for it.
   */
  int txIsolation = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
  boolean readOnlyTx;
  /** The manager setTxManager gave; the store uses it when this connection opens it. */
  TxManager pendingTxManager;

  /** The shared open store of this connection's file (null while closed). */
  DataStore dataStore;
  /** The store's data file (the same object as dataStore.storeSession). */
  StoreSession session;
  /** The table and stream catalog of the store: the DataStore itself. */
  DataStore store;
  DataStore catalog;
  /** The store's transaction manager, null when the store is not transactional. */
  TxManager txManager;
  /** This connection's transaction handle (null when the store is not transactional). */
  TxSessionHandle txHandle;
  /** This connection's transaction (txHandle.handle; one that logs nothing when not transactional). */
  Transaction transaction;
  EventMulticaster responseMulticaster;
  Internals internals;
  PrintWriter diagWriter;

  // Connection-local facets, served by this object itself.
  DataStoreConnection tableCache;
  DataStoreConnection writeCache;
  DataStoreConnection lockLog;
  DataStoreConnection lockManager;

  int openMode;
  int lockVersion;
  int pendingCount;
  boolean canCommitEarly;
  boolean closeOnInvalidate;
  boolean debugLocks;
  boolean hasRowWaiters;
  boolean holdsRowLocks;
  boolean structureChanged;
  boolean syncPending;
  boolean waitOnClose;
  LockTx pendingLock;
  TxContext waitingContext;
  LockTx waitingLock;
  /** The XA side of this connection (XAHelp.setXAListener). */
  com.borland.datastore.javax.sql.XAItem xaListener;

  /**
   * Writes an XA record (its header bytes and log id) to the store's transaction log and forces it
   * to disk; the log keeps it over reopens (getXAList). False when the store keeps no log.
   */
  boolean logXA(byte[] xaHeader, int logId) {
    verifyOpen();
    FileMetrics log = dataStore.fileMetrics;
    return log != null && log.logXA(xaHeader, logId);
  }

  /** The XA records the store's log holds, oldest first: a list of {Integer logId, byte[] header}. */
  Object getXAList() {
    verifyOpen();
    FileMetrics log = dataStore.fileMetrics;
    // A store without a log yields an empty, new list rather than null.
    return log != null ? log.getXAList() : new java.util.ArrayList();
  }

  /**
   * Each facet points to this connection, so calls made through a facet reach the methods below.
   */
  public DataStoreConnection() {
    tableCache = this;
    writeCache = this;
    lockLog = this;
    lockManager = this;
  }

  // --- settings ---

  public void setFileName(String fileName) {
    checkClosed();
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setUserName(String userName) {
    checkClosed();
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public void setPassword(String password) {
    checkClosed();
    this.password = password;
  }

  String getCredentials() {
    return password;
  }

  void setCredentials(String password) {
    this.password = password;
  }

  public void setReadOnly(boolean readOnly) {
    checkClosed();
    this.readOnly = readOnly;
  }

  /** Whether this connection (or the store it is open on) is read-only. */
  public boolean isReadOnly() {
    DataStore ds = dataStore;
    // The ds != this test matters when the store is itself the connection: calling ds.isReadOnly()
    // on itself would recurse without end.
    return readOnly || (ds != null && ds != this && ds.isReadOnly());
  }

  public void setLockWaitTime(long lockWaitTime) {
    this.lockWaitTime = lockWaitTime;
  }

  /**
   * The int is widened to long; both setters store the same field.
   */
  public void setLockWaitTime(int lockWaitTime) {
    this.lockWaitTime = lockWaitTime;
  }

  public long getLockWaitTime() {
    return lockWaitTime;
  }

  public void setReadOnlyTxDelay(int delay) {
    readOnlyTxDelay = delay;
  }

  public int getReadOnlyTxDelay() {
    return readOnlyTxDelay;
  }

  public void setMinCacheSize(int size) {
    minCacheSize = size;
  }

  public int getMinCacheSize() {
    return minCacheSize;
  }

  public void setTxIsolation(int level) {
    txIsolation = level;
  }

  public int getTxIsolation() {
    return txIsolation;
  }

  public void setReadOnlyTx(boolean readOnlyTx) {
    this.readOnlyTx = readOnlyTx;
  }

  public boolean isReadOnlyTx() {
    return readOnlyTx;
  }

  /**
   * The transaction manager of a store this connection opens: with one, the store is
   * transactional (a disabled manager makes it non-transactional again). A store that was made
   * transactional stays so when later opened without a manager.
   */
  public void setTxManager(TxManager txManager) {
    checkClosed();
    pendingTxManager = txManager;
  }

  public TxManager getTxManager() {
    // Before the open, this returns the manager that setTxManager gave. Afterwards, it returns the
    // one the store really uses, which may differ.
    return dataStore != null ? dataStore.txManager : pendingTxManager;
  }

  public void addResponseListener(com.borland.dx.dataset.ResponseListener listener) {
    responseMulticaster = EventMulticaster.add(responseMulticaster, listener);
  }

  private final void checkClosed() {
    // The file, user and open options only take effect at open, so changing them on an open
    // connection throws.
    if (dataStore != null)
      DataStoreException.connectionOpen();
  }

  // --- Store ---

  public Store opening(StorageDataSet dataSet) {
    return this;
  }

  public StoreInternals getStoreInternals() {
    if (internals == null)
      internals = new Internals(this);
    // The store reference is refreshed on every call, so one Internals object follows the
    // connection through opens and closes.
    internals.dataStore = dataStore;
    return internals;
  }

  // --- lifecycle ---

  public boolean isOpen() {
    return dataStore != null;
  }

  /** Opens the connection on its file's store; the store is opened (or created) when needed. */
  public synchronized void open() {
    // A second open on an open connection does nothing. The method is synchronized so that two
    // threads cannot bind it twice.
    if (dataStore != null)
      return;
    if (fileName == null)
      DataStoreException.fileNotFound(null);
    // openShared opens or creates the store of the file, or returns the one already open.
    // attachConnection then calls bind.
    DataStore.openShared(this).attachConnection(this);
  }

  /** Binds the connection to the open store (DataStore.attachConnection). */
  void bind(DataStore ds) {
    dataStore = ds;
    session = ds.storeSession;
    store = ds;
    catalog = ds;
    txManager = ds.txManager;
    txHandle = ds.newTxHandle();
    // Every connection has a Transaction; without a TxManager it logs nothing.
    transaction = txHandle != null ? txHandle.handle : new Transaction(ds);
    // The back-link lets the transaction find the connection that owns it.
    transaction.connection = this;
    // The store's read-only state is copied into this connection's own flag, and unbind does not
    // clear it. The connection stays read-only after close until setReadOnly(false) is called.
    if (ds.readOnly)
      readOnly = true;
    if (internals != null)
      internals.dataStore = ds;
  }

  void unbind() {
    if (internals != null)
      internals.dataStore = null;
    // A DataStore's own txManager is the store's (the same field); it stays until the store closes.
    if (dataStore != this)
      txManager = null;
    dataStore = null;
    session = null;
    store = null;
    catalog = null;
    txHandle = null;
    transaction = null;
  }

  /** Closes the connection: uncommitted work is rolled back; the last one closes the store. */
  public synchronized void close() {
    DataStore ds = dataStore;
    if (ds == null)
      return;
    // Kept before closeConnection because unbind nulls txHandle. processPending below still needs
    // it to free the pages of streams this connection deleted.
    TxSessionHandle h = txHandle;
    closeConnection();
    // While openMode is 2, the store stays open even after its last user connection closes.
    if (openMode != 2 && ds.getUserConnectionCount() == 0) {
      // a connection that deleted streams waits for the cleaner to give their pages back before
      // the store closes (waitOnClose, StreamCleaner.lockStream): its Deleter may not have run
      if (waitOnClose) {
        ds.directory().processPending(h, false);
        ds.directory().run();
      }
      ds.shutdown(false, false);
    }
  }

  /**
   * Ends this connection's work on the store (its open work is rolled back) and detaches it; the
   * store itself stays open.
   */
  final void closeConnection() {
    DataStore ds = dataStore;
    if (ds == null)
      return;
    fireStorageClosing();
    try {
      // A store whose session is already gone has nothing to roll back, so the connection only
      // releases its locks and detaches.
      if (txHandle != null && ds.storeSession != null) {
        endStreams(false);
        txHandle.handle.rollback();
      }
    }
    finally {
      // The nested finally blocks make sure detachConnection always runs, even when the rollback
      // or the lock release throws. A failed close therefore never leaves the connection bound.
      try {
        if (ds.lockTable != null)
          ds.lockTable.releaseConnection(this, true);
      }
      finally {
        ds.detachConnection(this);
      }
    }
  }

  /** Makes this connection's changes permanent (and writes them to the file). */
  public void commit() {
    DataStore ds = dataStore;
    if (ds == null)
      return;
    if (txHandle != null) {
      endStreams(true);
      txHandle.handle.commit();
      ++lockVersion; // the row locks this connection took go stale (TxContext.lockRow)
      if (ds.lockTable != null)
        ds.lockTable.releaseConnection(this, false);
      // the streams the transaction deleted give their pages back before the commit returns
      if (waitOnClose) {
        // The flag is cleared here, so a later close does not wait for the cleaner a second time.
        waitOnClose = false;
        ds.directory().processPending(txHandle, false);
        ds.directory().run();
      }
    }
    else if (!isReadOnly() && ds.storeSession != null) {
      ds.storeSession.flush();
    }
  }

  /** Drops this connection's changes since its last commit (only a transactional store can). */
  public void rollback() {
    // Without a transaction handle, rollback does nothing: the changes already made stay.
    DataStore ds = dataStore;
    if (ds == null)
      return;
    if (txHandle != null) {
      // the open data sets of this connection keep row counts in memory: closed before the
      // changes are taken back, opened again after
      java.util.Vector open = new java.util.Vector();
      // The closed data sets are gathered in open and reopened only after the rollback and lock
      // release. Without schemas, nothing is closed or reopened.
      if (ds.storeSession.schemas != null)
        ds.storeSession.schemas.closeAllSets(this, ds.storeSession, false, open);
      endStreams(false);
      txHandle.handle.rollback();
      ++lockVersion; // the row locks this connection took go stale (TxContext.lockRow)
      if (ds.lockTable != null)
        ds.lockTable.releaseConnection(this, false);
      for (int i = 0; i < open.size(); i++)
        ((StorageDataSet) open.elementAt(i)).open();
    }
  }

  public DataStore getDataStore() {
    return dataStore;
  }

  boolean isDataStore() {
    return false;
  }

  void verifyOpen() {
    if (dataStore == null)
      DataStoreException.throwNotOpen();
  }

  Object getOpenMonitor() {
    return getMonitor();
  }

  /** The object that serializes work on the store's tables. */
  Object getMonitor() {
    // Before the open, the connection is its own monitor. Once open, every connection of the file
    // shares the store's monitor.
    return dataStore != null ? dataStore : this;
  }

  /** The rights of the connection's user (see ALL_RIGHTS); a read-only one lacks the write rights. */
  public int getRights() {
    return isReadOnly() ? ALL_RIGHTS & ~WRITE_RIGHTS : ALL_RIGHTS;
  }

  int getVersion() {
    return dataStore != null ? dataStore.version : 0;
  }

  boolean canWrite() {
    // Only the write bit 0x20 decides whether the connection can write. The delete and admin bits
    // are not consulted.
    return (getRights() & 0x20) != 0;
  }

  void failReadOnly() {
    DataSetException.readOnlyStore(fileName);
  }

  void ensureWritable() {
    if (!canWrite())
      failReadOnly();
  }

  /** Writes every changed block of the store to its file. */
  void flushStore() {
    DataStore ds = dataStore;
    if (ds != null && ds.storeSession != null)
      ds.storeSession.flush();
  }

  void prepareUpdate() {
    // The open comes first because the read-only check depends on the store's state, which is only
    // known once the store is bound.
    open();
    ensureWritable();
  }

  /** Whether the connection must read the store's state again before it opens (never here). */
  boolean isSyncRequired() {
    return syncPending;
  }

  void resync() {
    syncPending = false;
  }

  void attach(StorageDataSet dataSet) {
    open();
  }

  void beginStructureChange() {
    structureChanged = true;
  }

  boolean isHostLocking() {
    return dataStore != null && dataStore.lockTable != null;
  }

  /** The lock level to use for a request of the given level. */
  int getLockLevel(int level) {
    return level;
  }

  void prepareLock() {
  }

  // --- locks ---

  /**
   * Takes the table or stream lock at level and returns the lock context of the stream; a store
   * without a lock manager (not transactional) gives a context of its own that holds no lock.
   */
  TxContext acquireLock(String name, LockTx lock, int flags, int level, int id) {
    verifyOpen();
    LockManager locks = dataStore.lockTable;
    // Each call returns a new, lock-free context; there is nothing to share without a lock
    // manager.
    if (locks == null)
      return new TxContext();
    TxContext context = (TxContext) locks.lock(this, lock, level);
    // When lock returns no context, the stream's existing context is looked up instead.
    return context != null ? context : locks.getContext(name, flags, id);
  }

  void lock(String name, LockTx lock, int flags, int level, int id) {
    acquireLock(name, lock, flags, level, id);
  }

  /** Releases every lock of this connection (lockManager.releaseLocks()). */
  void releaseLocks() {
    DataStore ds = dataStore;
    if (ds != null && ds.lockTable != null)
      ds.lockTable.releaseConnection(this, false);
  }

  /** The open table of the name of this connection (tableCache.findIndex), or null. */
  IndexSet findIndex(String tableName) {
    return null;
  }

  /** The open stream holder of the name of this connection (tableCache.findStreamHolder), or null. */
  IndexRef findStreamHolder(String tableName) {
    // Names are matched with identifierEquals, not equals. When no stream was touched in the
    // transaction, the list is null and nothing is found.
    for (int i = 0; writtenStreams != null && i < writtenStreams.size(); i++) {
      IndexRef holder = (IndexRef) writtenStreams.get(i);
      if (com.borland.dx.dataset.MatrixData.identifierEquals(holder.name, tableName))
        return holder;
    }
    return null;
  }

  /**
   * The holders of the file streams read or written in this transaction (FileStreamTable.refresh):
   * a stream opened again goes on in its holder; their lengths go to the directory when the
   * transaction commits, and a rollback drops them.
   */
  private java.util.ArrayList writtenStreams;

  void streamWritten(FileStreamTable holder) {
    if (writtenStreams == null)
      writtenStreams = new java.util.ArrayList();
    // A holder already listed is not added again, so it ends only once at commit or rollback.
    if (!writtenStreams.contains(holder))
      writtenStreams.add(holder);
  }

  private void endStreams(boolean commit) {
    // The list is detached before the holders end, so each holder ends at most once. A holder that
    // calls streamWritten during end starts a new list.
    java.util.ArrayList written = writtenStreams;
    writtenStreams = null;
    for (int i = 0; written != null && i < written.size(); i++)
      ((FileStreamTable) written.get(i)).end(commit);
  }

  /** The automatic lock this connection keeps on the table (tableCache.findAutoLock), or null. */
  Object findAutoLock(DataStoreConnection connection, String tableName) {
    return null;
  }

  void updateLockMode(DataStoreConnection connection, int id, int mode) {
  }

  /** Writes the connection's pending changes (writeCache.flush()). */
  void flush() {
  }

  /** Logs a lock operation (lockLog.log()) when lock debugging is on. */
  void log(String operation) {
    if (debugLocks) {
      // The connection's own diagnostic writer wins over the driver log. When neither is set, the
      // message is dropped.
      PrintWriter out = diagWriter != null ? diagWriter : DriverLog.currentLogWriter();
      if (out != null) {
        out.println(TxContext.describeConnection(this) + " " + operation);
        out.flush();
      }
    }
  }

  // --- tables and streams ---

  public boolean tableExists(String name) {
    verifyOpen();
    return dataStore.exists(this, name, TableData.TABLE);
  }

  /**
   * Deletes the table or file stream of the name: its open data sets close and its streams are
   * marked deleted, and the directory's cleaner frees their pages (at once on a store without
   * transactions, else on its Deleter thread).
   */
  public void deleteStream(String name) {
    verifyOpen();
    ensureWritable();
    // The name must be either a table or a file stream; if it is neither, the method throws before
    // any transaction ends.
    if (!tableExists(name) && !fileStreamExists(name))
      DataStoreException.tableNotFound(name);
    // a delete commits the transaction (StreamCleaner.purgeStream): the streams written in it end
    endStreams(true);
    // The drop, the purge and the pending processing run under the session monitor as one step, so
    // no other connection sees the stream half-deleted.
    synchronized (session) {
      dataStore.dropTable(this, name);
      dataStore.directory().purgeStream(this, name);
      dataStore.directory().processPending(txHandle, false);
    }
  }

  /**
   * Takes the access lock of mode on the stream of the name (flags 1 or 8 as LockTx.tableFlags,
   * id its directory id); closeStream(name) gives it back. Without a lock manager (a store that is
   * not transactional) only the open state is checked.
   */
  void accessStream(String name, Object holder, int flags, int mode, int id) {
    verifyOpen();
    LockManager locks = dataStore.lockTable;
    if (locks != null) {
      LockTx lock = new LockTx(name, flags);
      lock.tableId = id;
      // The access is only recorded when the lock manager returns a lock. closeStream gives back
      // only what was recorded here.
      if (locks.lock(this, lock, mode) != null) {
        synchronized (this) {
          if (accessLocks == null)
            accessLocks = new java.util.ArrayList();
          accessLocks.add(new Object[] {name, Integer.valueOf(mode), Integer.valueOf(id)});
        }
      }
    }
  }

  /**
   * Locks the table of the name for this connection's transaction (exclusive write lock, kept
   * until commit or rollback); a store that is not transactional takes no locks.
   */
  public void lockTableStream(String name) {
    verifyOpen();
    LockManager locks = dataStore.lockTable;
    if (locks != null)
      locks.lock(this, new LockTx(name, 1), 2055);
  }

  /** Prepares a stream for reading its directory row (as accessStream). */
  void prepareStream(String name, Object holder, int flags, int mode, int id) {
    accessStream(name, holder, flags, mode, id);
  }

  /** Gives back the access locks accessStream took on the stream of the name. */
  public void closeStream(String name) {
    DataStore ds = dataStore;
    Object[][] taken;
    // The matching entries are collected and removed under this monitor, but the unlocking happens
    // outside it. Walking backwards keeps remove(i) from shifting entries that are still to be
    // visited.
    synchronized (this) {
      if (accessLocks == null || accessLocks.isEmpty())
        return;
      java.util.ArrayList match = new java.util.ArrayList();
      for (int i = accessLocks.size() - 1; i >= 0; --i) {
        Object[] entry = (Object[]) accessLocks.get(i);
        if (com.borland.dx.dataset.MatrixData.identifierEquals((String) entry[0], name)) {
          match.add(entry);
          accessLocks.remove(i);
        }
      }
      taken = (Object[][]) match.toArray(new Object[match.size()][]);
    }
    // On a closed store, or one without a lock manager, the entries are dropped without unlocking
    // anything.
    if (ds == null || ds.lockTable == null)
      return;
    for (int i = 0; i < taken.length; ++i)
      ds.lockTable.unlock(this, name, ((Integer) taken[i][1]).intValue(), ((Integer) taken[i][2]).intValue());
  }

  /** The streams accessStream locked: {name, mode, id}. */
  private java.util.ArrayList accessLocks;

  /** Opens the file stream of the name for reading and writing; a missing one throws. */
  public FileStream openFileStream(String name) {
    return fileStream(name, false);
  }

  /** Opens the file stream of the name, creating it (empty) when it does not exist. */
  public FileStream createFileStream(String name) {
    return fileStream(name, true);
  }

  /** Whether the store has a file stream of the name. */
  public boolean fileStreamExists(String name) {
    verifyOpen();
    return dataStore.exists(this, name, FileStreamTable.FILE_STREAM);
  }

  private final FileStream fileStream(String name, boolean create) {
    verifyOpen();
    if (create)
      ensureWritable();
    // A stream already read or written in this transaction continues in its existing holder, so
    // its pending length is not lost.
    FileStreamTable holder = (FileStreamTable) findStreamHolder(name);
    // a new stream's directory row commits the transaction (StreamCleaner.writeStreamRow)
    if (holder == null && create && !fileStreamExists(name))
      endStreams(true);
    if (holder == null)
      holder = FileStreamTable.open(this, name, create);
    // This can only fail on a plain open (create false) of a stream that does not exist.
    if (holder == null)
      DataStoreException.streamNotFound(name);
    // A transactional store locks the stream while it is read or written.
    return dataStore.lockTable != null ? new LockedFileStream(this, holder) : new FileStream(this, holder);
  }

  /** The properties of the stream a directory row (of openDirectory()) describes. */
  StreamProperties getStreamProperties(ReadRow row) {
    verifyOpen();
    return dataStore.directory().readStreamRow(txHandle, row);
  }

  public StorageDataSet openDirectory() {
    verifyOpen();
    return dataStore.openDirectory(this);
  }

  /**
   * Prepares a table this connection just opened for a bulk load (restructure): a table being
   * written must be writable, and in a transactional store the table is locked at mode.
   */
  void initTable(StorageDataSet dataSet, int mode, boolean create) {
    verifyOpen();
    if (create)
      ensureWritable();
    LockManager locks = dataStore.lockTable;
    if (locks != null)
      locks.lock(this, new LockTx(dataSet.getStoreName(), 1), mode);
  }

  // --- the SQL engine's access (SqlHelp) ---

  /** Temp tables of SQL statements stay in memory (the JDBC inMemTemp property). */
  boolean inMemoryTemp;
  /** The lock mode SQL statements take (8: row locks only, never a table lock instead). */
  int lockMode;
  /** Set when the JDBC connection requires a transaction for its statements. */
  boolean txRequired;
  private java.util.Vector accessListeners;

  void setTxRequired() {
    txRequired = true;
    // A JDBC connection commits and rolls back, so a store it opens without a manager gets one.
    if (pendingTxManager == null && !readOnly)
      pendingTxManager = new TxManager();
  }

  /** The connection SQL temp tables and blobs are made on: this one. */
  DataStoreConnection tempConnection() {
    return this;
  }

  Object syncMonitor() {
    return getMonitor();
  }

  /** Locks the table of dss for this connection's transaction at opt (a store-wide lock for it). */
  void csLock(StorageDataSet dss, int opt, boolean singleThread) {
    verifyOpen();
    LockManager locks = dataStore.lockTable;
    if (locks != null)
      locks.lock(this, new LockTx(dss.getStoreName(), 1), opt);
  }

  synchronized void addAccessListener(com.borland.dx.dataset.AccessListener listener) {
    if (accessListeners == null)
      accessListeners = new java.util.Vector();
    accessListeners.addElement(listener);
  }

  /** Tells the access listeners (SqlHelp) that the storage goes away (id 2, reason 7), once. */
  private void fireStorageClosing() {
    java.util.Vector listeners;
    synchronized (this) {
      listeners = accessListeners;
      // The listeners are swapped out under the monitor, so a second close fires nothing. They are
      // called outside the lock.
      accessListeners = null;
    }
    if (listeners == null)
      return;
    com.borland.dx.dataset.AccessEvent event = new com.borland.dx.dataset.AccessEvent(this, 2, 7);
    for (int i = 0; i < listeners.size(); i++)
      ((com.borland.dx.dataset.AccessListener) listeners.elementAt(i)).accessChange(event);
  }

  /**
   * A cursor of its own over the rows of the table of the name (an SQL scan): it opens a data set
   * on the table, which closes again with the cursor.
   */
  RowCursor openTable(String name) {
    verifyOpen();
    com.borland.dx.dataset.TableDataSet ds = new com.borland.dx.dataset.TableDataSet();
    ds.setStoreName(name);
    ds.setStore(this);
    ds.open();
    return tableCursor(ds);
  }

  /** Creates the table of the name with columns (a temp table of a statement) and opens a cursor on it. */
  RowCursor createTable(String name, com.borland.dx.dataset.Column[] columns, int options) {
    verifyOpen();
    com.borland.dx.dataset.TableDataSet ds = new com.borland.dx.dataset.TableDataSet();
    // The columns are cloned so that the caller's Column objects are not bound to this data set.
    com.borland.dx.dataset.Column[] copy = new com.borland.dx.dataset.Column[columns.length];
    for (int i = 0; i < columns.length; i++)
      copy[i] = (com.borland.dx.dataset.Column) columns[i].clone();
    ds.setColumns(copy);
    ds.setStoreName(name);
    ds.setStore(this);
    ds.open();
    return tableCursor(ds);
  }

  private static RowCursor tableCursor(StorageDataSet ds) {
    IndexSet table = IndexSet.getIndexSet(ds);
    RowCursor main = table.rowIndex.getMainCursor();
    RowCursor c = new RowCursor(main, main.columnMap);
    c.dataSet = ds;
    // The cursor owns the data set, which closes together with the cursor.
    c.ownedDataSet = ds;
    c.readVia = main;
    c.blobState = null;
    return c;
  }
}
