/*
 * Linked node recording a connection holding or awaiting one row's lock.
 */
package com.borland.datastore;

class RowLock {
  int rowId;
  int ownerVersion;
  DataStoreConnection requester;
  DataStoreConnection owner;
  boolean pending;
  RowLock next;
}
