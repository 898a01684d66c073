package com.borland.datastore;

/**
 * A cached block file as BufferCache sees it (Session.table): the data file (StoreSession) or the
 * log file (TxBlockStore). BufferCache sweeps its dirty pages from sweepPosition, asks
 * canEvict/prepareWrite and has writeBlock write a page back.
 */
class ConnectionState extends Block {
  /** Cache slot after which the next sweep resumes; -1 restarts at the cache cursor. */
  int sweepPosition = -1;
  /** Writes the sweep should do first (state bits 2 and 4). */
  int pendingCount;
  /** OR-ed into the state of every page of this file by Session.applyTableFlags. */
  int stateFlags;
  /** Bits a new page of this file gets in its state. */
  int pageFlags;
  /** A page whose id is ownerId belongs to this file whatever its store. */
  int ownerId;
  /** The file whose pages shadow copies of this file are taken from. */
  ConnectionState baseTable;
  /** Set while an open fails, so close does not write anything back. */
  boolean aborting;

  /** May the page be dropped from the cache (written first when dirty)? */
  boolean canEvict(Session session) {
    return isEvictable(session);
  }

  /**
   * The page's owner must agree, and is told the page goes (a row store forgets it as its current
   * page, so it reads it again instead of using the reused buffer).
   */
  boolean isEvictable(Session session) {
    Lock store = session.store;
    // With no owning store the page can always go; releaseFor is asked only after acquire
    // succeeded.
    return store == null || store.acquire(session) && store.releaseFor(null, session);
  }

  /** Called before BufferCache writes the page; false skips the write. */
  boolean prepareWrite(Session session) {
    return true;
  }

  /** Writes the page back to the file. */
  void writeBlock(Session session) {
    // Here no bytes are written; the page is only released.
    releaseBlock(session);
  }

  void releaseBlock(Session session) {
  }
}
