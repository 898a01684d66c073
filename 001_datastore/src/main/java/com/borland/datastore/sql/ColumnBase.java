/*
 * Holds a column's qualifier, name and symbol table, plus three links to other ColumnBase nodes.
 */
package com.borland.datastore.sql;

class ColumnBase
{
  ColumnBase() {}

  InternedString qualifier;
  InternedString name;
  SymbolTable symbolTable;
  ColumnBase nextInBucket;
  ColumnBase nextSameName;
  ColumnBase nextInList;
}
