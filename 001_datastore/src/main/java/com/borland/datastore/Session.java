package com.borland.datastore;

class Session {
  Lock store;
  byte[] data;
  int id;
  int stamp;
  int flags;
  int state;
  ConnectionState table;
  long rowId;
  Session link;
  Session hashNext;

  final void markClean() {
    // Clears state bit 1, the bit markDirty sets; all other state bits are kept.
    state &= -2;
  }

  final void clearPinned() {
    // Clears state bit 64, which allocateBlock sets on every new session.
    state &= -65;
  }

  final boolean matchesOwner(Lock lock, ConnectionState owner) {
    if (lock == owner) {
      return true;
    }

    // An id of zero never matches, so only a nonzero id equal to owner.ownerId counts.
    return this.id != 0 && this.id == owner.ownerId;

  }

  final boolean isExpired() {
    return this.store.isStale(this.stamp);
  }

  final void markDirty(TxSessionHandle tx) {
    // The int at 11 and short at 15 are logged to the transaction before the buffer is zeroed.
    this.applyTableFlags();
    Session page = this;
    if (tx != null) {
      StoreSession file = (StoreSession)this.table;
      Block owner = (Block)this.store;
      tx.handle.logInt(this, 11, 0);
      tx.handle.logShort(this, 15, (short)0);
      // Taken again: the log block that logging adds may have been given this page's slot.
      page = file.getBuffer(this.id, owner);
    }

    Packer.packInt(page.data, 11, 0);
    Packer.packShort(page.data, 15, 0);
    page.state |= 1;
  }

  /** The caller is about to change the page: it gets its file's dirty bits. */
  final void touch() {
    this.applyTableFlags();
  }

  /** A page just handed out: no longer new (bit 64), so the cache may write and evict it. */
  final void markAllocated() {
    this.clearPinned();
  }

  /** The page was changed in place and must be written back (its file's dirty bits, at least 4). */
  final void markWritten() {
    this.state |= 4;
    this.applyTableFlags();
  }

  /**
   * The caller is done with the page: it is no longer new (bit 64) and stays cached until the
   * clock reuses its slot.
   */
  final void release() {
    this.clearPinned();
  }

  final void applyTableFlags() {
    this.state |= this.table.stateFlags;
  }

  Session(int id, ConnectionState table, byte[] data, Block store) {
    this.id = id;
    this.table = table;
    this.data = data;
    this.store = store;
  }
}
