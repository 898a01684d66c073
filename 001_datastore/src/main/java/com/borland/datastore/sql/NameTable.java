package com.borland.datastore.sql;

/**
 * Assigns unique names to computed columns.
 */
class NameTable {
  AST[] buckets;
  Object key;
  int calcCounter;
  int suffix;
  int mask;
  int size;

  /**
   * Gives names like CALC_1 when there is no key, otherwise the key followed by an increasing
   * suffix such as X1, X2.
   */
  final InternedString newCalcName() {
    if (key == null)
      return InternedString.intern("CALC_" + (++calcCounter));
    else
      return InternedString.intern(key.toString() + String.valueOf(++suffix));
  }

  final void addNode(AST nd) {
    suffix = 0;
    key = nd.value;
    if (key == null) {
      nd.value = newCalcName();
    }
    for (;;) {
      int n = nd.value.hashCode() & mask;
      AST nx = buckets[n];
      if (nx == null)
        buckets[n] = nd;
      else {
        // The chain is searched for a node of the same name (interned names share a hash code); a
        // node found there triggers a rename.
        while (nx != null && nx.value.hashCode() != nd.value.hashCode())
          nx = (AST) nx.value2;
        if (nx == null) {
          nd.value2 = buckets[n];
          buckets[n] = nd;
        }
        else {
          nd.value = newCalcName();
          n = -1;
        }
      }
      if (n >= 0)
        break;
    }
  }

  /**
   * Picks a power of two larger than n, so the mask works as a modulo. For example, n = 5 has 3
   * bits, so sq = 4 and the size is 16.
   */
  NameTable(int n) {
    int sq = 1;
    while (n != 0) {
      n >>= 1;
      sq++;
    }
    n = 1;
    for (int i = 0; i < sq; i++)
      n <<= 1;
    size = n;
    mask = n - 1;
    buckets = new AST[n];
  }
}
