/*
 * Serves the dataset layer's store calls by forwarding them to one DataStoreConnection and the
 * store it holds. Most entry points open the connection first, so callers need not open it
 * themselves. Duplicate rows for a dataset are kept in a separate table named after the dataset's
 * store name plus "$DUPS$". The dataStore field is used only for shutdown and wake-up, and each of
 * those checks it for null first.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.util.Locale;

public class Internals implements StoreListener, StoreInternals
{
  DataStore dataStore;
  DataStoreConnection connection;

  /**
   * Shuts down only when a store is set and not already closed.
   */
  public final void autoShutdown()
  {
    DataStore store = this.dataStore;
    if ((store != null) && (!store.closed))
      store.shutdown(false, true);
  }

  public final boolean isSortable(Column column)
  {
    return true;
  }

  public static final void flush(DataStoreConnection connection) {
    connection.flushStore();
  }

  public Object getOpenMonitor(StorageDataSet dataSet)
  {
    this.connection.open();
    return this.connection.getOpenMonitor();
  }

  /**
   * The table is dropped first and its directory entry deleted afterwards. For store name "orders"
   * both steps act on "orders$DUPS$". String.valueOf turns a null store name into "null$DUPS$".
   */
  public void deleteDuplicates(StorageDataSet dataSet)
  {
    String duplicatesName = String.valueOf(dataSet.getStoreName()).concat("$DUPS$");
    this.connection.store.dropTable(this.connection, duplicatesName);
    this.connection.store.deleteEntry(this.connection, duplicatesName);
  }

  /**
   * Returns an opened TableDataSet over the duplicates table, or null when the store has no table
   * of that name.
   */
  public StorageDataSet getDuplicates(StorageDataSet dataSet) {
    String duplicatesName = String.valueOf(dataSet.getStoreName()).concat("$DUPS$");
    if (this.connection.store.exists(this.connection, duplicatesName, TableData.TABLE)) {
      TableDataSet duplicates = new TableDataSet();
      duplicates.setStore(this.connection);
      duplicates.setStoreName(duplicatesName);
      duplicates.open();
      return duplicates;
    }
    return null;
  }

  public final boolean findListener(StoreListener listener) {
    return this.connection.store.listeners.find(listener);
  }

  public void wakeUp() {
    if (this.dataStore != null)
      this.dataStore.wakeUp();
  }

  /**
   * Returns null when the connection has no store.
   */
  public Locale getLocale() {
    if (this.connection.store != null) {
      return this.connection.store.getLocale();
    }
    return null;
  }

  public boolean isDataStore() {
    return this.connection.isDataStore();
  }

  /**
   * Read-only when the connection's rights lack bit 0x8 or the store itself is read-only. For
   * example, rights 0x7 give true whatever the store says.
   */
  public boolean isReadOnly() {
    return ((this.connection.getRights() & 0x8) == 0) || (this.connection.store.isReadOnly());
  }

  public boolean exists(StorageDataSet dataSet) {
    this.connection.open();
    return this.connection.store.exists(this.connection, dataSet.getStoreName(), TableData.TABLE);
  }

  public StorageDataSet[] empty(StorageDataSet dataSet)
  {
    this.connection.open();
    return this.connection.store.empty(this.connection, dataSet);
  }

  public void rename(String oldName, String newName) {
    this.connection.store.rename(this.connection, oldName, newName);
  }

  public void updateProperties(StorageDataSet dataSet) {
    this.connection.prepareUpdate();
    this.connection.store.updateProperties(this.connection, dataSet);
  }

  public void attach(StorageDataSet dataSet)
  {
    this.connection.attach(dataSet);
  }

  /**
   * The connection is opened before the lock is taken, and the store's open runs while holding the
   * connection's monitor.
   */
  public MatrixData open(StorageDataSet dataSet, MatrixData data, int getFlags, int checkStamp, AggManager aggManager, boolean readAll)
  {
    this.connection.open();
    synchronized (this.connection) {
      return this.connection.store.open(this.connection, dataSet, data, getFlags, checkStamp, aggManager, readAll);
    }
  }

  public void open() {
    this.connection.open();
  }

  Internals(DataStoreConnection connection) {
    this.connection = connection;
  }
}
