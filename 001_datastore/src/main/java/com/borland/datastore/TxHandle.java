/*
 * Binds a DataStore and its StoreSession to a TxManager as the manager's log store, forwarding the
 * store operations the manager calls. beginTx builds the handle and opens the manager; on failure
 * it reports the error, shuts the manager down and closes the store before rethrowing the original
 * exception.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;

class TxHandle {

  StoreSession txHolder;
  DataStore store;

  /**
   * Shuts down and reopens the store, doing nothing when none is bound.
   */
  final void reopenStore() {
    DataStore bound;
    if ((bound = store) != null) {
      bound.shutdown();
      bound.open();
    }
  }

  final boolean isStoreReady() {
    return store.isReady();
  }

  final boolean dispatchRequest(String request) {
    if (store.responseMulticaster != null) {
      // Request code 10 is sent already marked ok so listeners can refuse it; with no multicaster
      // the request counts as accepted.
      ResponseEvent response = new ResponseEvent(store, 10, request);
      response.ok();
      store.responseMulticaster.dispatch(response);
      return response.isOk();
    }
    return true;
  }

  long writeBuffer(StringBuffer buffer) {
    return store.writeBuffer(buffer);
  }

  void attachManager(TxManager txManager) {
    store.checkpoint(txManager);
  }

  void bindTx(FileMetrics fileMetrics) {
    store.fileMetrics = fileMetrics;
    if (!store.readOnly) {
      store.applySettings(fileMetrics.getSettings());
    }
  }

  final void addTx(TxState txState) {
    txHolder.addTx(txState);
  }

  final TxState currentTx() {
    return txHolder.currentTx();
  }

  final int getConnectionCount() {
    return store.getConnectionCount();
  }

  final String getFileName() {
    return store.getFileName();
  }

  static final void beginTx(DataStore store, TxManager txManager, BlockCipher blockCipher) {
    boolean succeeded = false;
    try {
      // A manager already open on a different store cannot be bound to this one.
      if (txManager.open && txManager.logStore.store != store)
        TxException.throwTxManagerInUse(store.getFileName());
      TxHandle txHandle = new TxHandle();
      txHandle.store = store;
      txHandle.txHolder = store.storeSession;
      txManager.readOnly = store.readOnly;
      txManager.setLogStore(txHandle);
      txManager.open(blockCipher);
      succeeded = true;
    }
    catch (Exception e) {
      if (!succeeded) {
        try {
          if (store.errorListener != null) {
            store.errorListener.operationFailed(store.getFileName(), e);
          }
        }
        catch (Exception ignored) {}
        store.storeSession.aborting = true;
        try {
          txManager.shutdown(0L);
        }
        catch (Exception ignored) {}
        try {
          store.close();
        }
        catch (Exception ignored) {
          // Only a failed close resets fileMetrics and the aborting flag.
          store.fileMetrics = null;
          store.storeSession.aborting = false;
        }
        DataSetException.throwExceptionChain(e);
      }
    }
  }
}
