package com.borland.datastore;

/**
 * The owner of a cached page as BufferCache and Session see it (Session.store). It decides whether
 * its page may be written back or handed to another owner. Subclasses (RowIndex, TxBlockStore,
 * StoreSession) answer through the hooks canLock and clearLock; the defaults allow everything.
 * It also carries the transaction handle the owner logs its page edits to.
 */
class Lock {
  /**
   * Handle whose Transaction (handle) logs the page edits; null when not logged. The directory
   * switches it to the connection it works for (StreamCleaner.setTransaction).
   */
  TxSessionHandle tx;
  String storeName;

  /** May the session's page be written or restored now? BufferCache holds flag bit 2 meanwhile. */
  boolean acquire(Session session) {
    // Subclasses change the answer through canLock; acquire itself always asks canLock.
    return canLock(session);
  }

  boolean canLock(Session session) {
    return true;
  }

  /** True while an operation runs that a write of an in-use page must wait for. */
  boolean isDeferred() {
    return false;
  }

  /** True when a page stamped with stamp is in use by the current operation of this owner. */
  boolean isStale(int stamp) {
    return false;
  }

  boolean isOpen() {
    // By default an owner reports itself not open.
    return false;
  }

  /**
   * Asked before a page of this owner is dropped for the given block; false keeps the page.
   */
  boolean releaseFor(Block block, Session session) {
    // The decision goes through clearLock, the hook subclasses override.
    return clearLock(block, session);
  }

  boolean clearLock(Block block, Session session) {
    return true;
  }

  /** Hands the page to the new owner; returns the owner the session keeps. */
  Lock transferTo(Block block, Session session) {
    // clearLock's answer is ignored here; the block always becomes the owner the session keeps.
    clearLock(block, session);
    return block;
  }
}
