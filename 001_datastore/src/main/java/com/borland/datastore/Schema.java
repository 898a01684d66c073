/*
 * Keeps a singly linked chain of schemas, one per store name. Each holds the datasets bound to
 * that name, one bound dataSet that supplies columns and locale, and an optional IndexSet lock.
 * The static prepend and removeFromChain methods return the new head. closeAllSets walks from a
 * node to the end of the chain, closing or unbinding sets and asking the session to drop schemas
 * left empty. The lock is given up through releaseLock when the last set is removed or when
 * closeOthers asks for it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

import java.util.Locale;
import java.util.Vector;

class Schema
{
  String storeName;
  /**
   * Next schema in the chain; prepend places the newest schema first.
   */
  private Schema next;
  StorageDataSet[] dataSets;  // all attached datasets by binding
  /**
   * Released and cleared only by releaseLock; whether it is set decides how handleEvent and
   * attachDataSet behave.
   */
  IndexSet lock;
  /**
   * The bound set whose columns getColumn, getColumns and cloneColumns read; bindDataSet also
   * copies its store name and locale.
   */
  private StorageDataSet dataSet;
  private Column[] columns;
  Locale locale;
  /**
   * True while closeAll or closeAllSets runs on this node.
   */
  boolean closing;

  Schema()
  {
  }

  private final void bindDataSet(StorageDataSet dataSet)
  {
    this.dataSet = dataSet;
    storeName = dataSet.getStoreName();
    locale = dataSet.getLocale();
  }

  private final int removeDataSet(StorageDataSet dataSet)
  {
    // The copy has one slot fewer, so dataSet must be present. With it present once, j ends at
    // exactly length-1.
    if (dataSets != null && dataSets.length > 1)
    {
      StorageDataSet[] sets = new StorageDataSet[dataSets.length - 1];
      int j = 0;
      for (int i = 0; i < dataSets.length; i++)
      {
        if (dataSets[i] != dataSet)
        {
          sets[j++] = dataSets[i];
        }
      }
      dataSets = sets;
      return dataSets.length;
    }
    else
    {
      // With one set or none, the lock is released and the list dropped; the 0 returned tells
      // callers the schema is empty.
      releaseLock(dataSet);
      dataSets = null;
      return 0;
    }
  }

  static final Schema prepend(Schema schemaChain, Schema schema)
  {
    if (schemaChain == null)
    {
      return schema;
    }
    schema.next = schemaChain;
    return schema;
  }

  // remove matching schema from store binding schema chain...

  final static Schema removeFromChain(StoreSession store, DataStoreConnection ds, Schema chain, String name)
  {
    Schema curr = chain, newChain = chain;
    Schema prev = chain;

    while (curr != null)
    {
      if (curr.matchesName(name))
      {
        // The removed node's set list is cleared before it is unlinked.
        curr.dataSets = null;
        if (curr == newChain)
        {
          newChain = curr.next; // unlink at head
        }
        else
        {
          prev.next = curr.next;  // unlink below top
        }
        // The table lock is released only when removal leaves the chain empty and a transaction
        // manager exists.
        if (newChain == null && ds != null && ds.txManager != null)
        {
          ds.getDataStore().lockTable.release(ds, name, 1, 0);
        }
        return newChain;
      }
      prev = curr;
      curr = curr.next;
    }
    return newChain;
  }

  final boolean isDataSet(StorageDataSet dataSet)
  {
    return dataSet == this.dataSet;
  }

  final Column getColumn(String name)
  {
    return dataSet.getColumn(name);
  }

  // get locked index set

  final IndexSet getLock()
  {
    return lock;
  }

  // reopen all dataSet objects of the same store except the given one...

  final void reopenSiblings(StorageDataSet dataSet)
  {
    // dataSets must be non-null; with a single set there are no siblings to reopen.
    if (dataSets.length > 1)
    {
      for (int i = 0; i < dataSets.length; i++)
      {
        if (dataSets[i] != dataSet && !dataSets[i].isOpen())
        {
          // Only closed siblings on the same store as dataSet are reopened.
          if (dataSets[i].getStore() == dataSet.getStore())
          {
            dataSets[i].open();
          }
        }
      }
    }
  }

  // close all open datasets of this schema and all schema after this one.

  final void closeAllSets(DataStoreConnection theConnection, StoreSession session, boolean closedUnderlying, Vector openList)
  {
    Schema curr = this;
    Schema prev = null;
    Exception ex = null;
    StorageDataSet[] dataSets;
    Store store = null;

    closing = true;
    while (curr != null)
    {
      // read and changed under the session's lock, which DataStore.bindSchema adds sets under
      synchronized (session)
      {
        // The loop uses this snapshot, so when removeDataSet replaces curr.dataSets the index i
        // still walks the original array.
        dataSets = curr.dataSets;
      }
      if (dataSets != null)
      {
        // Reset for each schema, so only a schema emptied in this pass is removed below.
        prev = null;
        // close all bound dataSet objects
        for (int i = 0; i < dataSets.length; i++)
        {
          try
          {
            // A null connection means the sets of every connection are handled.
            if (theConnection == null || dataSets[i].getStorageDataSet().getStore() == theConnection)
            {
              if (dataSets[i].isOpen())
              {
                if (openList != null)
                {
                  openList.addElement(dataSets[i]);
                }
                // When the underlying storage is already closed, closeStorage is used instead of a
                // normal close.
                if (closedUnderlying)
                {
                  MatrixData.closeStorage(dataSets[i], 8, true);
                }
                else
                {
                  dataSets[i].close();
                }
              }
              else
              {
                // Closed sets are unbound only when the storage is still open; otherwise they stay
                // listed.
                if (!closedUnderlying)
                {
                  store = dataSets[i].getStore();
                  DataStoreConnection connection = (DataStoreConnection)store;
                  TxContext context = null;
                  if (connection.dataStore.txManager != null)
                  {
                    // The queue of the set's own table is held around removeDataSet, and unlocked
                    // only if it was acquired.
                    context = connection.dataStore.lockTable.acquire(connection, curr.storeName, 1, 0);
                    context.acquireQueue(connection);
                  }

                  synchronized (session)
                  {
                    // If sets remain, the first becomes the bound dataSet. If none remain,
                    // removeDataSet has already released the lock, and the schema is marked for
                    // removal.
                    if (curr.removeDataSet(dataSets[i]) > 0)
                    {
                      curr.bindDataSet(curr.dataSets[0]); // more sibblings to bind
                    }
                    else
                    {
                      prev = curr;
                    }
                  }
                  if (context != null)
                  {
                    context.unlockQueue(connection, false);
                  }
                }
              }
            }
          }
          catch (Exception e)
          {
            // Only the first failure is kept; the loop goes on with the remaining sets and
            // schemas.
            if (ex == null)
            {
              ex = e;
            }
            // try to cancel and close this data set
            try
            {
              dataSets[i].cancel();
              dataSets[i].close();
            }
            catch (Exception ex2)
            {
            }
          }
        }
      }
      curr = curr.next;

      // drop a schema that was left without data sets
      if (prev != null)
      {
        session.removeSchema((DataStoreConnection)store, prev.storeName);
      }
    }
    closing = false;
    if (ex != null)
    {
      // Thrown only after every schema is processed and closing is cleared.
      DataSetException.throwExceptionChain(ex);
    }
  }

  // add dataSet to the bound data sets

  final void addDataSet(StorageDataSet dataSet)
  {
    // Each call grows the array by one and appends; duplicates are not checked.
    if (dataSets == null)
    {
      dataSets = new StorageDataSet[1];
    }
    else
    {
      StorageDataSet[] newDataSets = new StorageDataSet[dataSets.length + 1];
      for (int i = 0; i < dataSets.length; i++)
      {
        newDataSets[i] = dataSets[i];
      }
      dataSets = newDataSets;
    }
    dataSets[dataSets.length - 1] = dataSet;
  }

  final boolean containsDataSet(StorageDataSet dataSet)
  {
    if (dataSets != null)
    {
      for (int i = 0; i < dataSets.length; i++)
      {
        if (dataSets[i] == dataSet)
        {
          return true;
        }
      }
    }
    return false;
  }

  final boolean isReleasable(StoreSession session, StorageDataSet dataSet)
  {
    if (dataSets.length > 0)
    {
      // Releasable when the first bound set is this one or is closed; otherwise it depends on the
      // session finding dataSet's columns compatible.
      if (dataSets[0] == dataSet || !dataSets[0].isOpen())
      {
        return true;
      }
    }
    return session.columnsMatch(dataSet, getColumns(), false);
  }

  final StorageDataSet getDataSet()
  {
    return dataSet;
  }

  final Column[] getColumns()
  {
    return dataSet.getColumns();
  }

  final int closeOthers(StorageDataSet dataSet, int mode, boolean removeBinding, boolean dropLock)
  {
    if (dataSets.length < 2)
    {
      // With fewer than two sets, mode 7 always releases the lock and returns 0; other modes
      // release it only when dropLock is set and return the current count.
      if (mode == 7)
      {
        releaseLock(dataSet);
        return 0;
      }

      if (dropLock)
      {
        releaseLock(dataSet);
      }
      return dataSets.length;
    }

    // close & clear ends of the other columnSets but keep one for default cases...

    if (mode == 7 && !removeBinding)
    {
      // Mode 7 without removeBinding drops dataSet from the list and rebinds to the first
      // remaining set, so the count returned is one lower.
      removeDataSet(dataSet);   // keep the current one
      bindDataSet(dataSets[0]); // bind the first one in list...
    }
    else
    {
      // Otherwise every other set has its storage closed with the given mode but stays listed, so
      // the count returned is unchanged.
      for (int i = 0; i < dataSets.length; i++)
      {
        if (dataSets[i] != dataSet)
        {
          MatrixData.closeStorage(dataSets[i], mode, dropLock);
        }
      }
      if (dropLock)
      {
        releaseLock(dataSet);
      }
    }
    return dataSets.length;
  }

  private final void releaseLock(StorageDataSet dataSet)
  {
    if (lock != null)
    {
      lock.release();

      TableData wrapper = lock;
      // The field is cleared before releaseStore runs, so the lock is not handed back twice.
      lock = null;
      // The store itself is released only when flag 4 is set on the lock's cursor.
      if ((wrapper.cursor.flags & 4) != 0)
      {
        wrapper.store.releaseStore((DataStoreConnection)dataSet.getStore(), storeName);
      }
    }
  }

  // set data set ref to be instance bound

  final void attachDataSet(StorageDataSet dataSet)
  {
    // A schema with no sets or no lock restarts its list with only this set; otherwise the list is
    // kept and only the binding changes.
    if (dataSets == null || lock == null)
    {
      // resurrect empty schema as bound one (or create w/ no lock)
      dataSets = new StorageDataSet[1];
      dataSets[0] = dataSet;
    }
    bindDataSet(dataSet);
  }

  public final Column[] cloneColumns()
  {
    return dataSet.cloneColumns();
  }

  // match on name
  private final boolean matchesName(String name)
  {
    return MatrixData.identifierEquals(storeName, name);
  }

  final Schema findBinding(DataStoreConnection database, String storeName)
  {
    // On a name match the schema is returned only if one of its sets uses this connection. If none
    // does, the search goes on down the chain by name alone.
    if (matchesName(storeName))
    {
      // match for name, so make sure the connection has a data set here
      for (int i = 0; i < dataSets.length; i++)
      {
        if (dataSets[i].getStore() == database)
        {
          return this;
        }
      }
    }
    // otherwise match on name only in the rest of the chain
    if (next != null)
    {
      return next.findByName(storeName);
    }
    return null;
  }

  // tries to match a schema with same name as desired one
  final Schema findByName(String name)
  {
    if (matchesName(name))
    {
      return this;
    }
    else if (next != null)
    {
      return next.findByName(name);
    }
    return null;
  }

  // close this schema's dataSets only..
  private final void closeAll()
  {
    // The count is fixed at entry, so the loop closes dataSets[0] once for each set present at the
    // start, whatever closing does to the array.
    int i = dataSets.length + 1;
    try
    {
      closing = true;

      while (--i > 0)
      {
        dataSets[0].close();
      }
    }
    finally
    {
      closing = false;
    }
  }

  final void rename(String oldName, String newName)
  {
    if (matchesName(oldName))
    {
      // Only the first schema with the old name is closed and renamed.
      closeAll();
      storeName = newName;
    }
    else if (next != null)
    {
      next.rename(oldName, newName);
    }
  }

  final void closeByName(String name)
  {
    if (matchesName(name))
    {
      closeAll();
    }
    else if (next != null)
    {
      next.closeByName(name);
    }
  }

  final void handleEvent(DataStoreConnection ds, int what)
  {
    int i = 0;

    switch (what)
    {
      case 2:
        // Event 2 closes the storage of all sets, but only for a locked schema whose connection
        // closes on invalidate.
        if (lock != null && ds.closeOnInvalidate)
        {
          for (i = 0; i < dataSets.length; i++)
          {
            MatrixData.closeStorage(dataSets[i], 8, true);
          }
        }
        break;

      case 3:
        // Event 3 signals changed data to the sets of a locked schema kept open. Otherwise it
        // reopens the sets if the table still exists, or closes them and removes the schema from
        // the session.
        if (lock != null && !ds.closeOnInvalidate)
        {
          for (i = 0; i < dataSets.length; i++)
          {
            MatrixData.processDataChanged(dataSets[i]);
          }
        }
        else if (ds.tableExists(storeName))
        {
          // A null connection reopens the sets of every connection, in this schema and all later
          // ones.
          openAll(null);
        }
        else
        {
          closeAll();
          ds.session.removeSchema(ds, storeName);
        }
        break;
    }  // END SWITCH
  }

  final void openAll(DataStoreConnection ds)
  {
    for (int i = 0; i < dataSets.length; i++)
    {
      // A null ds opens every set; otherwise only the sets on that connection are opened.
      if (ds == null || dataSets[i].getStorageDataSet().getStore() == ds)
      {
        dataSets[i].open();
      }
    }
    if (next != null)
    {
      next.openAll(ds);
    }
  }
}
