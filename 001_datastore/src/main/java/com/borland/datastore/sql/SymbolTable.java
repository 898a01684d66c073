/*
 * Keeps the tables and columns of one query scope in 128 buckets keyed by the name's interned
 * offset, and also in insertion order from head to tail. Within a bucket, one entry per distinct
 * name is chained by nextInBucket, while later entries of the same name hang off that first one
 * through nextSameName. parent links to the enclosing scope.
 */
package com.borland.datastore.sql;

/**
 * Symbol table of a scope: tables and columns hashed by name, with a link
 * to the parent scope.
 */
class SymbolTable {
  final static int BUCKET_MASK = 0x7F;
  final static int BUCKET_COUNT = 0x80;
  int count;
  ColumnBase[] buckets;
  ColumnBase head;
  ColumnBase tail;
  SymbolTable parent;
  int savedNumber; // tableNumber of the enclosing scope (SessionContext.pushScope/popScope)

  /**
   * With no alias, returns the first entry of that name; with an alias, walks the same-name chain
   * for a matching qualifier and returns null if none matches.
   */
  final ColumnBase findMatching(InternedString refName, InternedString alias) {
    ColumnBase symbol = buckets[refName.offset & BUCKET_MASK];
    if (symbol == null)
      return null;
    while (symbol != null && symbol.name.offset != refName.offset)
      symbol = symbol.nextInBucket;
    if (symbol == null)
      return null;
    if (alias != null)
      while (symbol != null && symbol.qualifier.offset != alias.offset)
        symbol = symbol.nextSameName;
    return symbol;
  }

  final ColumnBase find(InternedString refName) {
    return findMatching(refName, null);
  }

  /**
   * Returns false when the name already exists. With addListOnly the new entry is spliced directly
   * after the first one of that name. Without it, the entry is still appended to the ordered list,
   * but find cannot reach it.
   */
  final boolean insert(ColumnBase symbol, boolean addListOnly) {
    int n = symbol.name.offset & BUCKET_MASK;
    boolean b = true;
    ColumnBase symbol1 = buckets[n];
    if (symbol1 != null) {
      while (symbol.name.offset != symbol1.name.offset) {
        if (symbol1.nextInBucket == null) {
          // объекта го няма, добавяме го най - отзад
          symbol1.nextInBucket = symbol;
          break;
        }
        else
          symbol1 = symbol1.nextInBucket;
      }
      if (symbol.name.offset == symbol1.name.offset) {
        b = false;
        if (addListOnly) {
          symbol.nextSameName = symbol1.nextSameName;
          symbol1.nextSameName = symbol;
        }
      }
    }
    else {
      buckets[n] = symbol;
    }
    symbol.symbolTable = this;
    symbol.nextInList = null;
    if (head == null)
      head = symbol;
    else
      tail.nextInList = symbol;
    tail = symbol;
    return b;
  }

  final void insertAll(ColumnBase[] list, boolean addListOnly) {
    for (int i = 0; i < list.length; i++) {
      insert(list[i], addListOnly);
    }
  }

  SymbolTable(SymbolTable parent) {
    buckets = new ColumnBase[BUCKET_COUNT];
    this.parent = parent;
  }
}
