package com.borland.datastore;

/**
 * A table or file stream lock entry: granted or waiting in a LockTable of a TxContext. storeName,
 * tableFlags (1 table stream, 8 file stream) and tableId name the locked stream; lockType is the
 * mode the entry was granted or queued with (0 while unlinked).
 */
class LockTx {
  DataStoreConnection owner;
  int lockType;
  LockTx next;
  LockTx prev;
  boolean linked;
  boolean waiting;
  boolean locked;
  boolean owned;
  boolean waitOnClose;
  boolean autoLock;
  boolean noWait;
  int handle;
  String storeName;
  int tableFlags;
  int tableId;

  LockTx(String storeName, int tableFlags) {
    this.storeName = storeName;
    this.tableFlags = tableFlags;
  }

  /** A lock on the store's directory (the catalog) as a whole. */
  LockTx(Object catalog) {
    // Any String names the lock itself; every other catalog object shares the one "$SYSTEM$" file
    // stream lock (flags 8).
    this(catalog instanceof String ? (String) catalog : "$SYSTEM$", 8);
  }
}
