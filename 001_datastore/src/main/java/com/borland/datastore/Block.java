package com.borland.datastore;

/**
 * A page-owning object: a row store (RowIndex), a data file (StoreSession) or the log file
 * (TxBlockStore). stamp is copied into every Session it touches; the counters are statistics.
 */
class Block extends Lock {
  int stamp;
  int position;
  int accessCount;
  int allocationCount;
  int blockCount;
  int modCount;
  int refCount;
  String tableName;
  RowCursor cursor;
}
