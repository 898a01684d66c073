package com.borland.datastore.sql;

/**
 *
 * A growable list of ints.
 *
 */
class IntList {

  int size; // Number of ints held
  /**
   * Starts with room for 5 ints.
   */
  int[] data = new int[5];

  final void add(int i) {

    if (data.length == size) {
      // Doubling from the current size: 5 full becomes 10.
      int[] grown = new int[this.size * 2];
      copyInto(grown);
      data = grown;
    }

    data[size++] = i;
  }

  final void copyInto(int[] dst) {
    System.arraycopy(data, 0, dst, 0, size);
  }

  final int getSize() {
    return size;
  }
}
