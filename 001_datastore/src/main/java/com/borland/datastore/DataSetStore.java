/*
 * Presents a client dataset as a Store built on the datastore's index machinery. The constructor
 * records the parent index set, the root that holds row status, and the open, lock and read flags.
 * On open it finds the stream entry, opens the table with those flags, chains blob overflow to the
 * parent cursor, takes a table lock when a connection exists, and hands the result to the catalog.
 * Many other Store operations are no-ops, return fixed values, or call notSupported.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;

import java.util.Locale;

/**
 * Handler for client datasets that provides Store behavior.
 */

class DataSetStore extends IndexSet implements StoreInternals, Store {
  private int openFlags;
  private int lockFlags;
  private int readFlags;
  /**
   * rootStore answers the status calls, and parentStore supplies the session, connection, blob
   * state and data monitor.
   */
  private IndexSet rootStore, parentStore;
  StorageDataSet dataSet;
  public boolean canCalc() {
    return false;
  }
  public void attach(StorageDataSet dataSet) {}
  public StorageDataSet[] empty(StorageDataSet dataSet) {
    notSupported();
    return null;
  }
  public void rename(String name, String extension) {notSupported();}
  public void updateProperties(StorageDataSet dataSet) {}
  public void open() {notSupported();}
  public MatrixData open(StorageDataSet fs, MatrixData previousData, int getFlags,
                         int checkStamp, AggManager aggManager,
                         boolean readAllData) {
    // A checkStamp of zero or more skips all the local setup below and lets the catalog open the
    // data directly.
    if (checkStamp > -1) return store.catalog.open(connection, fs, previousData, getFlags, checkStamp, aggManager, readAllData);
    // A found entry replaces the descriptor; with no entry and a sync required, the data store is
    // marked pending and resynced before the table is opened.
    entry = store.directory.findStream(parentStore.session, fs.getStoreName(), openFlags);
    if (entry != null) descriptor = entry;
    if (entry == null && store.dataStore.isSyncRequired()) {
      store.dataStore.syncPending = true;
      store.dataStore.resync();
    }

    setRowIndex(store.openTable(fs, this, openFlags, lockFlags, readFlags, readAllData, parentStore.connection, parentStore.session));
    initColumns(fs.getColumns());
    CursorState blobs = cursor.blobState;
    // Blob segments that do not fit this cursor's state overflow into the parent cursor's blob
    // state.
    if (blobs != null) blobs.overflow = parentStore.cursor.blobState;

    String tableName = fs.getStoreName();
    LockTx lock = null;
    TxContext context = null;
    // Without a connection, no lock is taken and the catalog receives a null context and a null
    // lock.
    if (connection != null) {
      lock = new LockTx(tableName, 1);
      // The lock is requested with type 879, the value LockTable.dump names OSLOCK.
      context = connection.acquireLock(tableName, lock, 1, 879, 0);
      context.indexSet = parentStore;
    }
    initialize();
    return store.catalog.createData(connection, parentStore,
                        this, context, lock);
  }
  public void deleteDuplicates(StorageDataSet fs) {}
  public StorageDataSet getDuplicates(StorageDataSet fs) {
    return null;
  }
  public boolean exists(StorageDataSet dataSet) {return false;}
  public final boolean isSortable(Column col) {return true;}
  public Store opening(StorageDataSet fs) {
    return this;
  }
  public boolean isReadOnly() {return false;}
  public Locale getLocale() {return store.getLocale();}

  public StoreInternals getStoreInternals() {
    return this;
  }
  public boolean isDataStore() {return false;}
  // Object the driver synchronizes on while opening.
  public Object getOpenMonitor(StorageDataSet ds) {
    return connection == null ? store.dataStore.getMonitor() :
           connection.getMonitor();
  }
  public Object getDataMonitor() {
    return parentStore.getDataMonitor();
  }
  boolean isInitialized() {return false;}


  boolean initialize() {
    // The flag makes loadIndex run once; both paths return false.
    if (initialized) return false;
    initialized = true;
    loadIndex();
    return false;
  }

  // pass-through implementation

  public final void setStatus(long ref, int newStatus) {
    // Status reads and writes go to the root's status index, so nested stores share one row status
    // table.
    rootStore.statusIndex.setStatus(ref, newStatus);
  }
  public final int getStatus(long ref) {
    return rootStore.statusIndex.getStatus(ref);
  }


  DataSetStore(DataStoreConnection connection, StoreSession session,
               IndexSet dataIndex,
               IndexSet root,
               StorageDataSet dataSet,
               int openFlags, int lockFlags, int readFlags) {
    super(session, dataIndex.session, dataSet.getStoreName(), dataIndex.getDataMonitor());
    this.connection = connection;
    parentStore = dataIndex;
    // A null root makes this store its own root for status calls.
    if (root == null) this.rootStore = this;
    else this.rootStore = root;
    this.lockFlags = lockFlags;
    this.readFlags = readFlags;
    this.openFlags = openFlags;
    this.dataSet = dataSet;
    // resolvable is cleared for every store built here.
    resolvable = false;
  }
}
