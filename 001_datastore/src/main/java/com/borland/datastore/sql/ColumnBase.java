package com.borland.datastore.sql;

/**
 * Holds a key and value with links to further ColumnBase nodes. All fields start null.
 */
class ColumnBase
{
  ColumnBase() {}

  InternedString key;
  InternedString value;
  SymbolTable kind;
  ColumnBase next;
  ColumnBase left;
  ColumnBase right;
}
