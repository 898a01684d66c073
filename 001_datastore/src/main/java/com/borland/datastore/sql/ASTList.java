/*
 * Holds AST references in a growable array whose used prefix is size, and reuses instances through
 * a static free list guarded by poolLock. obtain() pops a recycled list or makes a new one, and
 * recycle() pushes one back. toArray() returns the backing array itself when it is full, and
 * otherwise returns a trimmed copy and recycles the list.
 */
package com.borland.datastore.sql;

/**
 * A simple pooled AST[] list that can in-line other AST[] lists.
 */
class ASTList {

  // -------------------------------------------------------------------------
  static private final Object poolLock = new Object();
  static private ASTList pool = null;

  /**
   * Nulls every slot so pooled lists hold no AST references; the array keeps its capacity for the
   * next obtain().
   */
  final void recycle() {

    for (int a = 0, count = items.length;
         a != count;
         a++) {
      items[a] = null;
    }

    this.size = 0;

    synchronized (poolLock) {
      this.nextFree = pool;
      pool = this;
    }
  }

  // -------------------------------------------------------------------------
  static final int DEFAULT_SIZE = 5;

  // -------------------------------------------------------------------------
  private ASTList nextFree;

  AST[] items;
  int size;

  final AST[] toArray() {

    if (items.length == 0) {
      return null;
    } else

    if (items.length == size) {
      return items;
    }

    else {

      AST[] r = new AST[size];
      System.arraycopy(items, 0, r, 0, size);
      // This list is back in the pool now, so the caller must not use it any further.
      recycle();

      return r;
    }
  }

  /**
   * Keeps non-null entries in their order and nulls the freed tail: [a, null, b] of size 3 becomes
   * [a, b] of size 2.
   */
  final void compact() {

    int removed = 0, phyi = 0;

    while (phyi != size) {
      if (items[phyi] == null) {
        removed++;
      } else {
        items[phyi - removed] = items[phyi];
      }
      phyi++;
    }

    phyi = size - removed;
    while (phyi != size) {
      items[phyi] = null;
      phyi++;
    }

    size -= removed;
  }

  final void remove(AST x) {

    if (x == null) {
      return;
    }

    int phyi = 0;

    while (phyi < size) {
      // The loop keeps running after a match, and the shifted entry now at 'phyi' is checked next.
      if (items[phyi] == x) {
        size--;
        int numtomove = size - phyi;
        if (numtomove > 0) {
          System.arraycopy(items, phyi + 1, items, phyi, numtomove);
        }
        items[size] = null;
      } else {
        phyi++;
      }
    }
  }

  /**
   * When size + gapSize exceeds capacity, a new array of size * 2 + gapSize slots is made (size 5,
   * gap 1 gives 11). Gap slots may keep old values, so callers fill them right after.
   */
  final void insertGap(int index, int gapSize) {

    AST[] newItems = items;

    if ( (size + gapSize) > items.length) {
      newItems = new AST[size * 2 + gapSize];
      if (index > 0) {
        System.arraycopy(items, 0, newItems, 0, index);
      }
    }

    int numtomove = size - index;
    if (gapSize < 0) {
      numtomove--;
    }
    if (gapSize != 0 && numtomove > 0) {
      System.arraycopy(items, index, newItems, index + gapSize, numtomove);
    }

    size += gapSize;

    if (items != newItems) {
      items = newItems;
    }
  }

  final void insert(int index, AST a) {
    insertGap(index, 1);
    items[index] = a;
  }

  final void addAll(ASTList c) {
    int tgt = size;
    insertGap(size, c.size);
    for (int a = 0; a < c.size; a++) {
      items[tgt + a] = c.items[a];
    }
  }

  final void add(AST x) {
    if (size == items.length) {
      AST[] newItems = new AST[size * 2];
      System.arraycopy(items, 0, newItems, 0, size);
      items = newItems;
    }
    items[size++] = x;
  }

  static ASTList obtain() {

    ASTList obj = pool;

    if (obj != null) {
      // The unlocked read only skips locking when the pool looks empty; the head is read again
      // here because another thread may have taken it.
      synchronized (poolLock) {
        if ( (obj = pool) != null) {
          pool = pool.nextFree;
          obj.nextFree = null;
        }
      }
    }

    if (obj == null) {
      obj = new ASTList();
    }

    return obj;
  }

  // -------------------------------------------------------------------------

  ASTList(AST[] items) {
    if (items.length == 0) {
      this.items = new AST[1];
    } else {
      this.items = items;
    }
    // This reads the parameter, not the field, so an empty array yields size 0 with a one-slot
    // array; other arrays are used as the backing array without copying.
    this.size = items.length;
  }

  ASTList(
      AST a, AST b,
      AST c) {
    items = new AST[3];
    items[0] = a;
    items[1] = b;
    items[2] = c;
    size = 3;
  }

  ASTList(
      AST a,
      AST b) {
    items = new AST[2];
    items[0] = a;
    items[1] = b;
    size = 2;
  }

  ASTList(
      AST a) {
    items = new AST[1];
    items[0] = a;
    size = 1;
  }

  ASTList() {
    items = new AST[DEFAULT_SIZE];
    size = 0;
  }

}
