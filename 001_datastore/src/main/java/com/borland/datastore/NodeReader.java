package com.borland.datastore;

abstract class NodeReader {

  byte data[];        // The storage for the key
  boolean leaf;       // Flag to indicate whether this is in a leaf-node
  int recordCount;    // The number of records
  int offset;         // Offset into the data of the key start

  // This will return the length of the row on backwards iteration.

  final int scanLength(boolean leafLevel) {
    // Scans forward to a zero terminator of two bytes at leaf level and three bytes otherwise; the
    // byte at offset itself is never tested.
    int c = offset, off = c;

    if (leafLevel) {
      do {
        c++;
      } while (data[c] != 0 || data[c + 1] != 0);
    } else {
      do {
        c++;
      } while (data[c] != 0 || data[c + 1] != 0 || data[c + 2] != 0);
      // Inner nodes step back one so the returned length stops before the three-byte terminator.
      c--;
    }
    return c - off;
  }

  // To be implemented by subclass

  void onStart() {
    // no-op
  }

  abstract int size();

  void onEnd() {
    // no-op
  }

  abstract int search(int index, boolean after);

  abstract int readAt(int offset);

  int getOverhead() {
    // no overhead by default
    return 0;
  }

  abstract void writeAt(int offset, int value);

  abstract int getLength();
}
