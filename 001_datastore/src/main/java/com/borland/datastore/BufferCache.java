/*
 * Caches pages as Session objects in an array of slots, and also in hash buckets chained through
 * hashNext and indexed by id modulo a prime hashSize. allocateBlock moves a clock cursor around
 * the slots and takes the first empty slot, or evicts a page its table allows, writing that page
 * first when state bit 4 is set. findBlock looks pages up by id and table. The flush methods write
 * a table's pages back and set flag bit 2 on a page while handling it. One shared instance lives
 * in a static field, is made by getOrCreate and is dropped by releaseInstance.
 */
package com.borland.datastore;

import java.beans.Beans;

class BufferCache {
  /**
   * JVM shutdown hook registered by the constructor; releaseShutdownHook and close detach it from
   * this cache.
   */
  private ShutdownHookThread shutdownHook;
  /**
   * Set to this cache only when it is built with shared false, as getOrCreate does.
   */
  BufferCache owner;
  /**
   * Head of the listener chain kept by AutoShutdownThread; addEntry and removeEntry store the head
   * its helpers return, and releaseInstance keeps the instance while this is non-null.
   */
  private AutoShutdownThread shutdownTimer;
  private static BufferCache instance;
  /**
   * Slots 0 to capacity-1; a null slot is free for allocateBlock to fill.
   */
  private Session[] slots;
  /**
   * Buckets indexed by id % hashSize, chained through Session.hashNext; every page placed in a
   * slot is linked here too.
   */
  private Session[] hashTable;
  private int capacity;
  /**
   * Clock hand: the slot allocateBlock filled last, also where sweepTable starts when a table has
   * no valid sweep position.
   */
  int cursor;
  private int hashSize;

  /**
   * Does nothing when no instance has been created or no listener is waiting.
   */
  static final void flushAll() {
    BufferCache cache = getInstance();
    if (cache != null && cache.shutdownTimer != null) {
      cache.shutdownTimer.purge();
    }
  }

  /**
   * Clears flag bit 8, the mark that markAndFlush puts on pages waiting to be written.
   */
  final synchronized void clearReferenced(Session session) {
    session.flags &= -9;
  }

  /**
   * Writes the marked pages of table in slots [0, limit), one page per pass: the lock is held only
   * while finding the next one in state bit 2 or 4 and copying its data, and tx writes the copy
   * outside the lock. Pages that canWrite refuses keep their mark and count as skipped. Returns
   * true only when none were skipped; a negative limit means the whole capacity.
   */
  final boolean writeBlocks(Transaction tx, StoreSession table, int limit, boolean all) {
    byte[] copy = null;
    TransactionLog log = tx.log;
    if (limit < 0) {
      limit = this.capacity;
    }

    int index = 0;
    int firstSkipped = 0;
    int skipped = 0;

    while(index < limit) {
      int blockId = -1;
      int length = 0;
      synchronized(this) {
        int scanned = 0;
        for(; index < limit; ++index) {
          Session session = this.slots[index];
          if (session != null && session.table == table && (session.flags & 8) != 0) {
            if ((session.state & 6) != 0) {
              try {
                if (!this.canWrite(session)) {
                  ++skipped;
                  if (firstSkipped < 1) {
                    firstSkipped = index;
                  }
                  continue;
                }

                blockId = session.id;
                length = Transaction.lastUsedIndex(session.data);
                // One copy buffer serves every page and grows only to the largest page met; bytes
                // 0 to lastUsedIndex inclusive are copied.
                if (copy == null || copy.length < session.data.length) {
                  copy = new byte[session.data.length];
                }

                System.arraycopy(session.data, 0, copy, 0, length + 1);
                // The mark is cleared before the break, so the next pass, which resumes at this
                // same index, moves past the page.
                this.clearReferenced(session);
              } finally {
                // canWrite set flag bit 2; the finally clears it whether the page was copied or
                // refused.
                session.flags &= -3;
              }
              // Write outside the lock, then resume the scan
              break;
            }

            // A marked page in neither state bit 2 nor 4 only loses its mark.
            session.flags &= -9;
          }
        }
      }

      if (blockId != -1) {
        tx.writeBlock(blockId, copy, length);
      }
    }

    return skipped == 0;
  }

  /**
   * Marks with flag bit 8 every page of table whose data byte 10 has bit 128 clear, holding the
   * lock for 100 slots at a time, then writes the marked pages through writeBlocks. With capacity
   * 250 the passes cover slots 0-99, 100-199 and 200-249, and only the last pass goes on to the
   * write.
   */
  final boolean markAndFlush(Transaction tx, StoreSession table, long mark) {
    int index = 0;
    TransactionLog log = tx.log;

    while(true) {
      int end;
      synchronized(this) {
        // Mark slots in batches of 100 to keep the lock short
        end = index + 100;
        if (end > this.capacity) {
          end = this.capacity;
        }

        for(; index < end; ++index) {
          Session session = this.slots[index];
          if (session != null && session.table == table && (session.data[10] & 128) == 0) {
            session.flags |= 8;
          }
        }

        if (end != this.capacity) {
          continue;
        }
      }

      table.setPosition(0L);
      return this.writeBlocks(tx, table, end, true);
    }
  }

  /**
   * Drops the cached pages of table from the slots and hash chains, restoring shadows first for
   * pages with flag bit 1. A null store drops them all; otherwise a page goes only when releaseFor
   * accepts and its store is that same store. The slot is checked again under the lock because it
   * may change after the unlocked test.
   */
  final void invalidateTable(ConnectionState table, Block store) {
    for(int index = 0; index < this.capacity; ++index) {
      Session session = this.slots[index];
      if (session != null && session.table == table) {
        synchronized(this) {
          Session current = this.slots[index];
          if (current != null && current.table == table) {
            if ((current.flags & 1) != 0) {
              this.restoreBlock(current, 3);
            }

            if (store == null || current.store.releaseFor(store, current) && store == current.store) {
              this.unlinkFromHash(current);
              this.slots[index] = null;
              // An id of -1 no longer matches, so findBlock's check under the lock rejects anyone
              // still holding this Session.
              current.id = -1;
              current.store = null;
            }
          }
        }
      }
    }
  }

  /**
   * Clearing the sweep position makes sweepTable start from the cache cursor; up to capacity pages
   * are then written.
   */
  final synchronized void resetTable(ConnectionState table) {
    table.sweepPosition = -1;
    this.flushTableFully(table, this.capacity);
  }

  /**
   * Refuses pages with flag bit 1. Otherwise it sets flag bit 2, which the caller must clear. The
   * write is allowed when the store acquires the page, state bit 4 is set, and either the page is
   * not stale or its store is not deferred.
   */
  private final boolean canWrite(Session session) {
    if ((session.flags & 1) != 0) {
      return false;
    } else {
      session.flags |= 2;
      return session.store.acquire(session) && (session.state & 4) == 4 && (!session.isExpired() || !session.store.isDeferred());
    }
  }

  /**
   * Walks the slots as a ring, starting after table.sweepPosition, and writes pages of table whose
   * state holds every bit of mask. It stops after count writes, after the budget of 2*count runs
   * out, or back at the start, and saves the stop point. Count 3 gives budget 6, so at most 5
   * slots are visited; a closed table returns 0.
   */
  final synchronized int sweepTable(ConnectionState table, int count, int mask) {
    int written = 0;
    Session session = null;
    if (!table.isOpen()) {
      return 0;
    } else {
      int position = table.sweepPosition;
      int budget = count << 1;
      // A count whose doubling overflows to a negative number uses the capacity as the budget.
      if (budget < 0) {
        budget = this.capacity;
      }

      // An unset (-1) or out-of-range position falls back to the cache cursor.
      if (position < 0 || position > this.capacity) {
        position = this.cursor;
      }

      int start = position;

      try {
        do {
          if (written >= count || --budget <= 0) {
            break;
          }

          ++position;
          if (position >= this.capacity) {
            position = 0;
          }

          session = this.slots[position];
          if (session != null && session.table == table && (session.state & mask) == mask) {
            if ((session.flags & 1) != 0) {
              session.flags |= 2;
              if (session.store.acquire(session)) {
                this.restoreBlock(session, 2);
              }
            }

            // Only pages that pass canWrite and the table's prepareWrite, and still carry flag bit
            // 2, are written and counted.
            if (this.canWrite(session) && table.prepareWrite(session) && (session.flags & 2) != 0) {
              session.table.writeBlock(session);
              ++written;
            }

            session.flags &= -3;
          }
        } while(position != start);
      } finally {
        // If a write throws, the page being handled would keep flag bit 2, which makes findBlock
        // return null for it; the finally clears the bit.
        if (session != null) {
          session.flags &= -3;
        }

      }

      table.sweepPosition = position;
      return written;
    }
  }

  /**
   * When the table has pending pages, first sweeps pages with state bits 2 and 4 (mask 6), then
   * pages with bit 4 when fewer than count were written. The second sweep also gets count, so the
   * total can exceed count.
   */
  final int flushTableFully(ConnectionState table, int count) {
    int written = 0;
    if (table.pendingCount > 0) {
      written = this.sweepTable(table, count, 6);
    }

    if (written < count) {
      written += this.sweepTable(table, count, 4);
    }

    return written;
  }

  /**
   * New page buffer with value 85 in its first and last bytes; size must be positive.
   */
  static final byte[] newBlockBuffer(int size) {
    byte[] buffer = new byte[size];
    buffer[0] = 85;
    buffer[size - 1] = 85;
    return buffer;
  }

  /**
   * Finds a slot for page id by moving the clock cursor. An empty slot is taken at once. An
   * occupied one is reused when its flags have neither bit 1 nor bit 16 and its table can evict
   * it, after it is written when state bit 4 is set. The evicted buffer is kept when its size
   * matches. The new Session gets state bit 64 and joins the hash table.
   */
  final synchronized Session allocateBlock(int id, int size, ConnectionState table, Block store) {
    int scanned = 0;
    int retries = 0;
    int reserved = 0;
    byte[] buffer = null;
    int start = this.cursor;

    while(true) {
      if (++this.cursor >= this.capacity) {
        this.cursor = 0;
      }

      ++scanned;
      // Once the scan has passed more slots than the capacity, grow adds 128 empty slots, which
      // the cursor then reaches.
      if (scanned > this.capacity) {
        if (retries < 10) {
          this.grow();
        } else {
          Thread.yield();
        }
      }

      Session candidate = this.slots[this.cursor];
      if (candidate == null) {
        break;
      }

      if ((candidate.flags & 17) == 0) {
        candidate.flags |= 2;
        if (candidate.table.canEvict(candidate) && !candidate.isExpired() && !candidate.isExpired()) {
          if ((candidate.state & 4) == 4) {
            candidate.table.writeBlock(candidate);
          }

          this.unlinkFromHash(candidate);
          candidate.store = null;
          candidate.table = null;
          // The new page takes over the evicted page's buffer; the evicted Session keeps no data,
          // store or table.
          buffer = candidate.data;
          candidate.data = null;
          break;
        }
      }

      // A page that cannot be evicted gets bit 2 cleared again, and the scan moves on.
      candidate.flags &= -3;
    }

    if (buffer == null || buffer.length != size) {
      buffer = newBlockBuffer(size);
    }

    Session session = new Session(id, table, buffer, store);
    session.store = store;
    session.stamp = store.stamp;
    session.state |= 64;
    this.slots[this.cursor] = session;
    this.linkToHash(session);
    return session;
  }

  /**
   * Expects session to be in its bucket chain; the walk stops only when it finds the session.
   */
  private final void unlinkFromHash(Session session) {
    int bucket = session.id % this.hashSize;
    Session current = this.hashTable[bucket];
    if (current == session) {
      this.hashTable[bucket] = current.hashNext;
    } else {
      Session previous;
      do {
        previous = current;
        current = current.hashNext;
      } while(current != session);

      previous.hashNext = current.hashNext;
    }

    session.hashNext = null;
  }

  /**
   * Pushes session onto the head of bucket id % hashSize; session.hashNext must be null on entry,
   * since the empty-bucket branch leaves it as it is.
   */
  private final void linkToHash(Session session) {
    int bucket = session.id % this.hashSize;
    if (this.hashTable[bucket] == null) {
      this.hashTable[bucket] = session;
    } else {
      session.hashNext = this.hashTable[bucket];
      this.hashTable[bucket] = session;
    }

  }

  final synchronized void release(Session session) {
  }

  /**
   * Sets flag bit 2, and when the store acquires the page, restores its shadows and clears flag
   * bit 1 through restoreBlock. Returns whether that happened and clears bit 2 afterwards.
   */
  final boolean writeBlock(Session session, int reason) {
    boolean restored = false;
    session.flags |= 2;
    if (session.store.acquire(session)) {
      this.restoreBlock(session, reason);
      restored = true;
    }

    session.flags &= -3;
    return restored;
  }

  /**
   * When flag bit 1 is set, copies this page's data into each page in its bucket with the same id,
   * flag bit 4 and a table whose baseTable is this page's table, then clears their bit 4. A zero
   * rowId makes the shadow read its rowId from byte 1 of the copied data.
   */
  private final void restoreBlock(Session session, int reason) {
    if ((session.flags & 1) != 0) {
      // Copy the data into shadow copies of the same block
      for(Session shadow = this.getHashBucket(session.id); shadow != null; shadow = shadow.hashNext) {
        if (shadow.id == session.id && (shadow.flags & 4) != 0 && shadow.table.baseTable == session.table) {
          System.arraycopy(session.data, 0, shadow.data, 0, session.data.length);
          if (session.rowId == 0L) {
            shadow.rowId = Packer.unpackLong(shadow.data, 1);
          } else {
            shadow.rowId = session.rowId;
          }

          shadow.flags &= -5;
        }
      }
    }

    session.flags &= -2;
  }

  /**
   * Finds the page with this id and table in its bucket chain without the lock. Returns null while
   * the page has flag bit 2, or when it vanishes or changes identity while it is moved to store. A
   * page with flag bit 1 first has its shadows restored under the lock. A page held by another
   * store moves over directly when that store is closed or matchesOwner holds, and otherwise
   * through transferTo.
   */
  final Session findBlock(int id, ConnectionState table, Block store) {
    Session session = this.hashTable[id % this.hashSize];
    if (session != null) {
      do {
        if (session.id == id && session.table == table) {
          break;
        }

        session = session.hashNext;
      } while(session != null);

      if (session != null) {
        if ((session.flags & 3) != 0) {
          if ((session.flags & 2) != 0) {
            return null;
          }

          if ((session.flags & 1) != 0) {
            synchronized(this) {
              if ((session.flags & 2) == 0) {
                session.flags |= 2;
                if (session.store.acquire(session)) {
                  this.restoreBlock(session, 1);
                }

                session.flags &= -3;
              }
            }
          }
        }

        // Records the store's stamp, which isExpired later checks against the store.
        session.stamp = store.stamp;
        if ((session.flags & 2) != 0) {
          return null;
        }

        if (session.store != store) {
          synchronized(this) {
            if (session.store == null) {
              return null;
            }

            // Checked again under the lock because allocateBlock or invalidateTable may have
            // reused or dropped this Session since the unlocked search.
            if (session.id != id || session.table != table) {
              return null;
            }

            if (!session.store.isOpen()) {
              session.store = store;
            } else if (session.matchesOwner(session.store, table)) {
              session.store = store;
            } else {
              session.store = session.store.transferTo(store, session);
            }

            return session;
          }
        }
      }
    }

    return session;
  }

  final Session getHashBucket(int id) {
    return this.hashTable[id % this.hashSize];
  }

  /**
   * Reinserts a chain into the current hashTable from tail to head, so the old head ends up first;
   * clearing hashNext meets linkToHash's precondition. The recursion depth equals the chain
   * length.
   */
  private final void relinkChain(Session session) {
    if (session != null) {
      this.relinkChain(session.hashNext);
      session.hashNext = null;
      this.linkToHash(session);
    }

  }

  /**
   * Only grows. Slot references move into a larger array, and the hash table is rebuilt with a new
   * hashSize before relinking, since linkToHash reads it. Example: 640 gives 640 / 4 = 160, and
   * nextPrime rejects 161 = 7 * 23, so hashSize is 163.
   */
  final synchronized void ensureCapacity(int newCapacity) {
    if (newCapacity > this.capacity) {
      Session[] oldTable = this.hashTable;
      this.hashTable = new Session[this.hashSize = this.nextPrime(newCapacity / 4)];
      Session[] newSlots = new Session[newCapacity];

      for(int index = 0; index < this.capacity; ++index) {
        newSlots[index] = this.slots[index];
      }

      this.slots = newSlots;
      this.capacity = newCapacity;

      for(int bucket = 0; bucket < oldTable.length; ++bucket) {
        this.relinkChain(oldTable[bucket]);
      }

    }
  }

  private final void grow() {
    this.ensureCapacity(this.capacity + 128);
  }

  /**
   * Detaches the hook from this cache and has the listener chain shut its entries down through
   * shutdownAll.
   */
  final void close() {
    this.shutdownHook.cache = null;
    this.shutdownHook = null;
    AutoShutdownThread current = this.shutdownTimer;
    if (current != null) {
      current.shutdownAll();
    }

  }

  /**
   * The three entry methods call AutoShutdownThread's static chain helpers under the cache lock
   * and keep the head they return.
   */
  synchronized StoreListener lookupEntry(StoreListener listener) {
    return AutoShutdownThread.findOwner(this.shutdownTimer, listener);
  }

  synchronized void removeEntry(StoreListener listener) {
    this.shutdownTimer = AutoShutdownThread.removeListener(this.shutdownTimer, listener);
  }

  synchronized void addEntry(StoreListener listener, long delay) {
    this.shutdownTimer = AutoShutdownThread.addListener(this.shutdownTimer, listener, delay);
  }

  /**
   * Sizes below 48 become 256 in a bean design tool and 512 otherwise; 512 gives hashSize
   * nextPrime(128) = 131, since 129 = 3 * 43.
   */
  BufferCache(int size, boolean shared) {
    this.registerShutdownHook();
    this.cursor = 0;
    if (size < 48) {
      if (Beans.isDesignTime()) {
        size = 256;
      } else {
        size = 512;
      }
    }

    this.hashSize = this.nextPrime(size / 4);
    this.hashTable = new Session[this.hashSize];
    this.capacity = size;
    this.slots = new Session[this.capacity];
    if (!shared) {
      this.owner = this;
    }

  }

  // Hash table size: first odd value at or above the given one without an odd divisor found below its square root
  private final int nextPrime(int value) {
    // Values of 1 or less give 1. Example: 26 is even, 27 is rejected by 3 and 28 is even, so 26
    // gives 29.
    if (value <= 1) {
      return 1;
    }

    for(int candidate = value; candidate < Integer.MAX_VALUE; ++candidate) {
      boolean prime = true;
      int limit = candidate;
      if ((candidate & 1) != 0) {
        for(int divisor = 3; divisor <= limit; limit = candidate / divisor + 1, divisor += 2) {
          if (candidate % divisor == 0) {
            prime = false;
            break;
          }
        }

        if (prime) {
          return candidate;
        }
      }
    }

    return -1;
  }

  static final int getInstanceCapacity() {
    return instance == null ? 0 : instance.capacity;
  }

  /**
   * Removes the hook from the Runtime. The finally then detaches it, starts its thread directly
   * and drops it, and it runs even when removal throws and the catch returns.
   */
  private final void releaseShutdownHook() {
    if (this.shutdownHook != null) {
      try {
        Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
      } catch (Throwable e) {
        return;
      } finally {
        this.shutdownHook.cache = null;
        this.shutdownHook.start();
        this.shutdownHook = null;
      }

    }
  }

  /**
   * When creating or adding the hook throws, releaseShutdownHook starts the hook's thread at once
   * if it was created.
   */
  private final void registerShutdownHook() {
    try {
      this.shutdownHook = new ShutdownHookThread(this);
      Runtime.getRuntime().addShutdownHook(this.shutdownHook);
    } catch (Throwable e) {
      this.releaseShutdownHook();
    }
  }

  static final BufferCache getInstance() {
    return instance;
  }

  /**
   * Drops the shared instance only while no listener entry is registered; returns true when no
   * instance remains.
   */
  static final synchronized boolean releaseInstance() {
    if (instance != null && instance.shutdownTimer == null) {
      instance.releaseShutdownHook();
      instance = null;
    }

    return instance == null;
  }

  /**
   * The first call builds the instance with its owner set to itself; later calls with a larger
   * size grow it, and a smaller size leaves it as it is.
   */
  static final synchronized BufferCache getOrCreate(int size) {
    if (instance == null) {
      instance = new BufferCache(size, false);
    }

    instance.ensureCapacity(size);
    return instance;
  }
}
