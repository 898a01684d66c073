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
    if (tx != null) {
      tx.handle.logInt(this, 11, 0);
      tx.handle.logShort(this, 15, (short)0);
    }

    Packer.packInt(this.data, 11, 0);
    Packer.packShort(this.data, 15, 0);
    this.state |= 1;
  }

  final void applyTableFlags() {
    this.state |= ((ConnectionState)this.table).stateFlags;
  }

  Session(int id, ConnectionState table, byte[] data, Block store) {
    this.id = id;
    this.table = table;
    this.data = data;
    this.store = store;
  }
}
