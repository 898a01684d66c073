package com.borland.datastore;

/**
 * The log a transaction writes to: the log writer of its store, or none.
 */
class TransactionLog {
  /**
   * Transaction compares this writer with the store's current one to decide whether a new log is
   * needed.
   */
  final FileMetrics writer;

  TransactionLog(FileMetrics writer) {
    this.writer = writer;
  }
}
