/*
 * Collects strings or booleans in arrays that start at five slots and double when full, sharing
 * one count. getStrings and getBooleans return copies trimmed to count.
 */
package com.borland.datastore.sql;

class ValueBuffer {
  int count;
  String[] strings;
  boolean[] bools;

  final void addString(String nr) {
    if (strings == null)
      strings = new String[5];
    else if (strings.length == count) {
      // For example, the sixth value grows the array from 5 to 10 slots.
      String[] tmp = new String[count * 2];
      System.arraycopy(strings, 0, tmp, 0, count);
      strings = tmp;
    }
    strings[count++] = nr;
  }

  final String[] getStrings() {
    String[] tmp = new String[count];
    if (strings != null)
      System.arraycopy(strings, 0, tmp, 0, count);
    return tmp;
  }

  final void addBoolean(boolean nr) {
    if (bools == null)
      bools = new boolean[5];
    else if (bools.length == count) {
      boolean[] tmp = new boolean[count * 2];
      System.arraycopy(bools, 0, tmp, 0, count);
      bools = tmp;
    }
    bools[count++] = nr;
  }

  final boolean[] getBooleans() {
    boolean[] tmp = new boolean[count];
    if (bools != null)
      System.arraycopy(bools, 0, tmp, 0, count);
    return tmp;
  }

  final int size() {
    return count;
  }

}
