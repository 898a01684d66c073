package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The open store of one file, shared by all the connections of that file. It is itself a
 * connection: opening a DataStore opens (or creates) its file; a DataStoreConnection opened on the
 * same file name shares the DataStore that has the file open. The store closes when its last
 * connection closes, or on shutdown().
 */
public class DataStore extends DataStoreConnection {

  /** The block size of new store files unless setBlockSize says otherwise. */
  public static final int DEFAULT_BLOCK_SIZE = 4096;
  /** The version written into new files; versions at or above 327680 keep UTC times. */
  static final int CURRENT_VERSION = 327680;

  /** The open stores by canonical file name. */
  private static final HashMap openStores = new HashMap();

  boolean closed = true;
  StreamErrorListener errorListener;
  FileMetrics fileMetrics;
  StoreSession storeSession;
  /** The store-wide lock manager; only a transactional store has one. */
  LockManager lockTable;
  int fileVersion;
  int version;
  private int blockSize = DEFAULT_BLOCK_SIZE;
  /** The transaction of the directory's own work (null when not transactional). */
  private TxSessionHandle directoryTx;
  private boolean verified;
  private String key;
  private final ArrayList connections = new ArrayList();
  /** The user connections the last shutdown() closed, attached again by a reopen (open()). */
  private DataStoreConnection[] reopenList;

  public DataStore() {}

  // --- settings of new files ---

  /** The block size (in bytes) a new store file is created with. */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public int getBlockSize() {
    return storeSession != null ? storeSession.getBlockSize() : blockSize;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  // --- opening and closing ---

  /** Opens the store itself (the file is created when it does not exist yet). */
  public synchronized void open() {
    if (dataStore != null) {
      // a store attached for its directory (openDirectory, openMode 2) keeps it as data sets open
      return;
    }
    openMode = 0;
    // Lock order in this class is the store first, then openStores; openShared takes openStores
    // alone.
    synchronized (openStores) {
      DataStore shared = findOpen(fileName);
      if (shared != null && shared != this) {
        // Another DataStore has the file open: this one becomes one of its connections.
        super.open();
        return;
      }
      // Only a closed store opens its file, so a second open() just attaches again.
      if (closed)
        openStore(this);
    }
    DataStoreConnection[] reopen = reopenList;
    // The list is used once; a later open() without a shutdown in between attaches only this
    // store.
    reopenList = null;
    if (reopen == null) {
      attachConnection(this);
      return;
    }
    // Reopened after shutdown() by its transaction manager (TxHandle.reopenStore): the
    // connections the shutdown closed are attached again.
    for (int i = 0; i < reopen.length; ++i) {
      // Connections already bound to a store are skipped.
      if (reopen[i].dataStore == null)
        attachConnection(reopen[i]);
    }
  }

  /** Closes every connection of the store and the store's file. */
  public void shutdown() {
    shutdown(true, false);
  }

  /**
   * Closes the store. Unless force is set, a store that still has connections stays open; auto
   * marks a shutdown that an auto-shutdown timer requested.
   */
  public void shutdown(boolean force, boolean auto) {
    DataStoreConnection[] list;
    synchronized (this) {
      if (closed)
        return;
      // A non-forced shutdown leaves a store with user connections open; the directory connection
      // (openMode 2) does not count.
      if (!force && getUserConnectionCount() > 0)
        return;
      // The snapshot is taken under the lock; the closes below run outside it.
      list = (DataStoreConnection[]) connections.toArray(new DataStoreConnection[connections.size()]);
      // A store no user opened as a connection itself remembers its user connections, so that
      // open() after this shutdown (a reopen) gives them back their store.
      reopenList = null;
      if (!connections.contains(this) || openMode == 2) {
        ArrayList users = new ArrayList();
        for (int i = 0; i < list.length; ++i) {
          if (list[i] != this && list[i].openMode != 2)
            users.add(list[i]);
        }
        if (!users.isEmpty())
          reopenList = (DataStoreConnection[]) users.toArray(new DataStoreConnection[users.size()]);
      }
    }
    for (int i = 0; i < list.length; ++i) {
      if (list[i] != this) {
        try {
          // A failing connection does not stop the others or the close of the file.
          list[i].closeConnection();
        }
        catch (RuntimeException ignored) {}
      }
    }
    synchronized (this) {
      // The store's own connection closes last, then the file.
      if (connections.contains(this))
        closeConnection();
      closeStore();
    }
  }

  /** Finds the DataStore that has the file open, or null. */
  static final DataStore findOpen(String fileName) {
    // No file name means no shared store.
    if (fileName == null)
      return null;
    synchronized (openStores) {
      return (DataStore) openStores.get(keyOf(fileName));
    }
  }

  /** The DataStore of the file opened for the connection: found open, else opened now. */
  static final DataStore openShared(DataStoreConnection connection) {
    // Lookup and open both happen under openStores, so two connections of one file never open it
    // twice.
    synchronized (openStores) {
      DataStore store = findOpen(connection.fileName);
      if (store == null) {
        store = new DataStore();
        store.fileName = connection.fileName;
        store.userName = connection.userName;
        store.password = connection.password;
        store.readOnly = connection.readOnly;
        store.pendingTxManager = connection.pendingTxManager;
        store.responseMulticaster = connection.responseMulticaster;
        // The opener's cache size applies to the new store.
        store.openStore(connection);
      }
      return store;
    }
  }

  private static final String keyOf(String fileName) {
    File file = new File(fileName);
    // The canonical path makes different spellings of one file map to the same store. A path that
    // cannot be resolved falls back to the absolute one.
    try {
      return file.getCanonicalPath();
    }
    catch (IOException e) {
      return file.getAbsolutePath();
    }
  }

  /**
   * Opens the file, or creates it when it does not exist: a new file gets its header, the system
   * directory and, with a transaction manager, its log. Opening a missing file read-only fails.
   */
  private final void openStore(DataStoreConnection opener) {
    if (fileName == null)
      DataStoreException.fileNotFound(null);
    String name = keyOf(fileName);
    // Existence is checked on the canonical path, before anything opens the file.
    boolean create = !new File(name).exists();
    if (create && readOnly)
      DataStoreException.fileNotFound(fileName);
    // Any failure below closes whatever got opened.
    boolean succeeded = false;
    try {
      storeSession = new StoreSession(this);
      storeSession.setEvents(responseMulticaster);
      storeSession.setCacheSize(opener.minCacheSize);
      if (create) {
        // Set before create, so the new file gets the current version.
        storeSession.setVersion(CURRENT_VERSION);
        storeSession.create(fileName, blockSize);
      }
      else
        storeSession.open(fileName, readOnly);
      fileVersion = version = storeSession.getVersion();
      // From here on closeStore counts the store as open. A later failure still flushes, and
      // commits the directory transaction once it exists.
      closed = false;
      key = name;
      synchronized (openStores) {
        // Registered before the log and directory open, so findOpen already sees the store while
        // they open.
        openStores.put(key, this);
      }

      // A store that has a log (a log id in its transaction state) stays transactional when it is
      // opened without a manager; a disabled manager makes it non-transactional.
      TxManager manager = pendingTxManager;
      TxState saved = storeSession.currentTx();
      // A file with a log id gets a default manager even when none was given.
      if (manager == null && saved.logId != 0L)
        // Its log directories default to the ones the transaction state names (FileMetrics.open).
        manager = new TxManager();
      if (manager != null && manager.isEnabled()) {
        txManager = manager;
        lockTable = new LockManager(this);
        storeSession.setLogged(true);
        // Opens the log; a store that was not closed replays its committed work here.
        TxHandle.beginTx(this, manager, null);
      }
      else if (manager != null && saved.logId != 0L && !readOnly) {
        storeSession.addTx(new TxState());
      }

      StreamCleaner directory = new StreamCleaner();
      // The handle is null when the store is not transactional, which skips the commit below.
      TxSessionHandle handle = directoryTx = newTxHandle();
      if (create)
        directory.initialize(storeSession, StoreSession.DIRECTORY_ROOT, handle);
      else
        directory.reinitialize(storeSession, StoreSession.DIRECTORY_ROOT, handle);
      storeSession.directory = directory;
      if (handle != null)
        handle.handle.commit();
      // A new file is flushed at once, so its header and directory reach the file.
      if (create && !readOnly)
        storeSession.flush();
      succeeded = true;
    }
    finally {
      if (!succeeded)
        closeStore();
    }
  }

  /** Closes the directory, the log and the file, and forgets the store. */
  private final void closeStore() {
    boolean wasOpen = !closed;
    // Marked closed first, so isReady turns false and a second closeStore has nothing open to
    // commit or flush.
    closed = true;
    StreamCleaner directory = storeSession != null ? storeSession.directory : null;
    // A failing directory close is swallowed, so the log and file still close.
    try {
      if (directory != null) {
        directory.setClosed(true);
        directory.closeConnection();
      }
    }
    catch (RuntimeException ignored) {}
    if (storeSession != null)
      storeSession.directory = null;
    try {
      // The directory's own transaction ends with the store, so the log holds no open work of it.
      if (directoryTx != null && storeSession != null && wasOpen)
        directoryTx.handle.commit();
      directoryTx = null;
      if (storeSession != null && wasOpen)
        storeSession.flush();
    }
    finally {
      // The nested finally clears the fields and unregisters the store even when the commit, the
      // flush or the manager shutdown throws.
      try {
        if (txManager != null)
          txManager.shutdown(System.currentTimeMillis());
      }
      finally {
        txManager = null;
        fileMetrics = null;
        logSettings = null;
        lockTable = null;
        if (storeSession != null)
          storeSession.close();
        storeSession = null;
        if (key != null) {
          synchronized (openStores) {
            // Removed only if the entry is this store, so another store's entry under the same key
            // stays.
            if (openStores.get(key) == this)
              openStores.remove(key);
          }
        }
        key = null;
        if (errorListener != null)
          errorListener.close();
        errorListener = null;
      }
    }
  }

  /** A new per-connection transaction handle, or null when the store is not transactional. */
  final TxSessionHandle newTxHandle() {
    if (txManager == null)
      return null;
    TxSessionHandle handle = new TxSessionHandle();
    handle.handle = new Transaction(this);
    return handle;
  }

  final synchronized void attachConnection(DataStoreConnection connection) {
    // A connection is listed once but bound again on every call.
    if (!connections.contains(connection))
      connections.add(connection);
    connection.bind(this);
    // the row changes a crash left unfinished (FileMetrics.recover) are taken back by the first
    // connection
    FileMetrics metrics = fileMetrics;
    if (metrics != null && metrics.recoveredRows != null && connection.txHandle != null) {
      java.util.ArrayList rows = metrics.recoveredRows;
      // Cleared before the undo, so only the first connection with a transaction handle takes the
      // rows back.
      metrics.recoveredRows = null;
      connection.transaction.undoRecovered(rows);
      connection.commit();
    }
  }

  final synchronized void detachConnection(DataStoreConnection connection) {
    // Unbound before it leaves the list.
    connection.unbind();
    connections.remove(connection);
  }

  boolean isReady() {
    return !closed && storeSession != null;
  }

  /**
   * A listener's wake-up (Internals): the store registers no delayed auto-shutdown (it closes with
   * its last user connection), so there is nothing to cancel.
   */
  void wakeUp() {
  }

  /** The number of open connections of the store. */
  /** The row locks a statement may take before it locks the whole table (SqlHelp.canRowLock). */
  private int maxRowLocks = 10000;

  public int getMaxRowLocks() {
    return maxRowLocks;
  }

  public void setMaxRowLocks(int maxRowLocks) {
    this.maxRowLocks = maxRowLocks;
  }

  synchronized int getConnectionCount() {
    return connections.size();
  }

  /**
   * The number of open connections apart from the store's own (openMode 2, the directory's
   * cleaner); the store closes when none is left.
   */
  synchronized int getUserConnectionCount() {
    int count = 0;
    for (int i = 0; i < connections.size(); ++i) {
      if (((DataStoreConnection) connections.get(i)).openMode != 2)
        ++count;
    }
    return count;
  }

  StoreSession findSession(long time) {
    return storeSession;
  }

  EventMulticaster getResponseListeners() {
    return responseMulticaster;
  }

  boolean isDataStore() {
    return true;
  }

  void setVerified(boolean verified) {
    this.verified = verified;
  }

  // --- the transaction manager's side ---

  /**
   * The log position the store has reached; with a buffer, a line describing the store is
   * appended to it first.
   */
  long writeBuffer(StringBuffer buffer) {
    if (buffer != null)
      buffer.append(fileName).append(closed ? " closed" : " open").append('\n');
    FileMetrics metrics = fileMetrics;
    // 0 when the store has no log.
    return metrics == null ? 0L : metrics.position();
  }

  /**
   * A checkpoint: every changed block of the store is written to the store file, so the log
   * before the current position is no longer needed for recovery.
   */
  void checkpoint(TxManager txManager) {
    StoreSession session = storeSession;
    if (session != null && !closed)
      session.flush();
  }

  /**
   * Binds the log state of the log writer (FileMetrics.getSettings()) to a writable store; the
   * writer fills it in when it opens and keeps it in the store's file itself (StoreSession.addTx).
   */
  void applySettings(TxState settings) {
    logSettings = settings;
  }

  /** The log state of the store's log writer (null when not transactional). */
  TxState logSettings;

  // --- static facts of stream types ---

  /** Whether a stream of the type is a table (a table type has bit 0x8000 and not 0x2000). */
  static boolean isTable(int type) {
    // 0x8000 is a table type; 0xA000 is not, since it has bit 0x2000.
    return (type & 0x8000) != 0 && (type & 0x2000) == 0;
  }

  /** Whether rows of a stream of the type carry row ids (tables and their internal indexes). */
  static boolean hasRowIds(int type) {
    return type == TableData.TABLE || type == -16382 || type == TableData.INSERT_INDEX || type == -16380;
  }

  /**
   * The largest row a B-tree of the page size can hold: a page must take at least two rows and
   * its 49-byte header, in a read-only (blob or file) stream too, whose leaves StreamVerifier wants
   * to hold two rows each but the last.
   */
  static int maxRowSize(int blockSize, boolean readOnly) {
    // A 4096-byte block leaves 4047 usable: 2023 in a read-only stream, 2015 otherwise.
    int usable = blockSize - 49;
    return readOnly ? usable / 2 : usable / 2 - 8;
  }

  public static boolean isLocaleSupported(Locale locale) {
    if (locale == null)
      return true;
    Locale[] available = java.text.Collator.getAvailableLocales();
    for (int i = 0; i < available.length; ++i) {
      if (available[i].equals(locale))
        return true;
    }
    return false;
  }

  /** The columns of the /SYS/USERS table. */
  static Column[] getUserColumns() {
    return new Column[] {
      new Column("USER_NAME", "USER_NAME", Variant.STRING),
      new Column("PASSWORD", "PASSWORD", Variant.STRING),
      new Column("RIGHTS", "RIGHTS", Variant.INT),
      new Column("START_TIME", "START_TIME", Variant.LONG),
    };
  }

  // --- the catalog of tables (DataStoreConnection.store and .catalog) ---

  /** The store name of the data set openDirectory() returns. */
  static final String DIRECTORY_NAME = "/SYS/DIRECTORY";

  /**
   * A read-only data set of the directory: a row per stream (State, DelTime, StoreName, Type, Id,
   * Properties, Reserved, ModTime, Length, BlobLength).
   */
  public StorageDataSet openDirectory() {
    synchronized (this) {
      // Only an open store that is not yet a connection serves the directory; under openMode 2 it
      // does not count as a user.
      if (dataStore == null && !closed) {
        // The store serves the directory as a connection of its own that does not keep it open.
        openMode = 2;
        attachConnection(this);
      }
    }
    return openDirectory(this);
  }

  final StorageDataSet openDirectory(DataStoreConnection connection) {
    connection.verifyOpen();
    TableDataSet dataSet = new TableDataSet();
    dataSet.setColumns(DirectoryData.createColumns());
    dataSet.setStoreName(DIRECTORY_NAME);
    dataSet.setStore(connection);
    dataSet.open();
    return dataSet;
  }

  /** Opens the storage of a data set of the store (Internals.open). */
  MatrixData open(DataStoreConnection connection, StorageDataSet dataSet, MatrixData data, int getFlags, int checkStamp, AggManager aggManager, boolean readAll) {
    connection.verifyOpen();
    String name = dataSet.getStoreName();
    // The directory name is served by DirectoryData rather than a table, and takes no table lock.
    if (DIRECTORY_NAME.equals(name))
      return new DirectoryData(storeSession, directory(), connection.txHandle);
    // An empty or missing store name fails.
    if (name == null || name.length() == 0)
      DataStoreException.tableNotFound(name);
    IndexSet table = TableData.openTable(connection, dataSet, bindSchema(dataSet));
    if (lockTable == null)
      return table;
    // A transactional store hands out the table through its locking wrapper.
    LockContext locks = lockTable.attach(connection, table.resource, 1, 0);
    // the table's rows lock in its lock context (TxSessionHandle.session, SqlIndexCursor)
    table.session.session = locks.context;
    return new LockedMatrixData(connection, table, table, locks, new LockRequest(table.resource, 1));
  }

  /**
   * The data a hidden table (DataSetStore: a table's delete or update rows) hands to the library:
   * the store itself; its table lock (lock, on context) was taken when it opened.
   */
  final MatrixData createData(DataStoreConnection connection, IndexSet table, DataSetStore data,
                              TxContext context, LockTx lock) {
    return data;
  }

  /** The binding of the data sets of the table of dataSet's store name, made when absent. */
  private final Schema bindSchema(StorageDataSet dataSet) {
    StoreSession session = storeSession;
    // Synchronized on the session, so two data sets of one name share one Schema.
    synchronized (session) {
      Schema schema = session.schemas == null ? null : session.schemas.findByName(dataSet.getStoreName());
      if (schema == null) {
        schema = new Schema();
        schema.attachDataSet(dataSet);
        session.addSchema(schema);
      }
      else if (schema.dataSets == null)
        schema.attachDataSet(dataSet);
      else if (!schema.containsDataSet(dataSet))
        schema.addDataSet(dataSet);
      return schema;
    }
  }
  /** Whether the directory has a live stream of the name and type. */
  boolean exists(DataStoreConnection connection, String name, int type) {
    return contains(name, type);
  }

  final boolean contains(String name, int type) {
    StreamCleaner directory = directory();
    return directory.getStreamByType(null, name, type) != null;
  }

  /**
   * Empties the table of the data set: the storage of its open data sets closes, the table's
   * streams are marked deleted, and the next open makes the table anew, empty, with the data
   * set's columns. Returns the data sets whose storage was closed.
   */
  StorageDataSet[] empty(DataStoreConnection connection, StorageDataSet dataSet) {
    connection.ensureWritable();
    String name = dataSet.getStoreName();
    StorageDataSet[] closed = null;
    StoreSession session = storeSession;
    Schema schema = session.schemas == null ? null : session.schemas.findByName(name);
    // The list is cloned, so the returned array does not change with the schema. Without a schema,
    // only the given data set is closed, and only if it is open.
    if (schema != null && schema.dataSets != null)
      closed = (StorageDataSet[]) schema.dataSets.clone();
    else if (dataSet.isOpen())
      closed = new StorageDataSet[] {dataSet};
    if (closed != null) {
      for (int i = 0; i < closed.length; ++i) {
        if (closed[i] != null && closed[i].isOpen())
          MatrixData.closeStorage(closed[i], 8, true);
      }
    }
    // The purge runs only when a table of the name exists; the result is null when no data set was
    // open.
    if (contains(name, TableData.TABLE))
      synchronized (session) {
        directory().purgeStream(connection, name);
      }
    return closed;
  }
  /** Renames a table or file stream: its open data sets close and its streams take the new name. */
  void rename(DataStoreConnection connection, String oldName, String newName) {
    StoreSession session = storeSession;
    if (session != null && session.schemas != null)
      session.schemas.rename(oldName, newName);
    synchronized (session) {
      directory().moveStream(connection, oldName, newName);
    }
  }
  /**
   * The data set's properties changed while open; the store keeps none of them apart from the
   * columns (restructure), so only the connection's rights are checked.
   */
  void updateProperties(DataStoreConnection connection, StorageDataSet dataSet) {
    connection.verifyOpen();
  }
  /** Closes the open data sets of the table and marks the table and its streams deleted. */
  void dropTable(DataStoreConnection connection, String name) {
    StoreSession session = storeSession;
    if (session != null && session.schemas != null) {
      // The data sets close and the schema goes before the streams are purged.
      session.schemas.closeByName(name);
      session.removeSchema(connection, name);
    }
    if (contains(name, TableData.TABLE))
      synchronized (session) {
        directory().purgeStream(connection, name);
        // without transactions the pages come back at once; else as the transaction commits (waitOnClose)
        if (connection.txHandle == null)
          directory().processPending(null, false);
      }
  }

  /** Whether the table has a system stream of the type. */
  final boolean hasIndex(DataStoreConnection connection, String name, int type) {
    return contains(name, type);
  }

  /** Marks the directory row of one system stream of the table deleted. */
  final void dropIndex(DataStoreConnection connection, String name, RowIndex index) {
    synchronized (storeSession) {
      directory().markIndexDeleted(connection, name, index);
    }
  }

  /**
   * Closes the storage of the data set (and of the other data sets of its table) before the
   * table is replaced; mode and dropLock go to MatrixData.closeStorage.
   */
  final void resetState(StorageDataSet dataSet, int what, boolean closeOthers, int mode, boolean dropLock) {
    StoreSession session = storeSession;
    if (closeOthers && session != null && session.schemas != null)
      session.schemas.closeByName(dataSet.getStoreName());
    MatrixData.closeStorage(dataSet, mode, dropLock);
  }

  /** Moves the system stream of the type and handle of the table to another table. */
  final void linkIndex(DataStoreConnection connection, String name, int type, int handle, String newName) {
    synchronized (storeSession) {
      directory().renameStreamTo(connection, name, type, handle, newName);
    }
  }

  /** Marks the stream (a file stream, else a table with its system streams) deleted. */
  void deleteEntry(DataStoreConnection connection, String name) {
    synchronized (storeSession) {
      directory().purgeStream(connection, name);
    }
  }

  /** Adds a directory row for a stream whose store was written directly. */
  final void addEntry(DataStoreConnection connection, String name, int type, String attribute, int handle) {
    synchronized (storeSession) {
      directory().writeStreamRow(connection, name, type, attribute, handle);
    }
  }

  /** A number no other stream of the store has been given since it opened. */
  final int nextSerial() {
    return directory().nextSequence();
  }

  /** Checks that the connection may use the store's directory (read rights). */
  final void checkAccess(DataStoreConnection connection, String name) {
    directory().checkReadRights(connection, name);
  }

  /** The store's listeners registry (store.listeners.find): the store itself. */
  final DataStore listeners = this;

  /** Whether the listener waits for an auto shutdown in the store's cache. */
  final boolean find(StoreListener listener) {
    StoreSession session = storeSession;
    return session != null && session.getCache().lookupEntry(listener) != null;
  }

  final StreamCleaner directory() {
    StoreSession session = storeSession;
    // The field is read once, so a concurrent closeStore cannot null it between the check and the
    // return.
    if (session == null || session.directory == null)
      DataStoreException.throwNotOpen();
    return session.directory;
  }

  Locale getLocale() {
    return storeSession != null ? storeSession.getLocale() : null;
  }
}
