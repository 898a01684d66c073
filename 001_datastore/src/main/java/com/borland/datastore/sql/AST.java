package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

import java.util.Vector;

/**
 * A node of a statement tree. The parser builds it, the resolver
 * (SessionContext) binds names and computes the SqlType it extends,
 * and QueryContext evaluates it.
 * <P>
 * Node kinds by tag: 1 OR, 2 AND, 3-8 comparisons (&lt;&gt; &lt; &lt;= = &gt;= &gt;),
 * 9-12 + - * /, 13 concatenation, 14 POSITION, 15-17 TRIM both/leading/trailing,
 * 18/19 unary + and -, 20 NOT, 21 LOWER, 22 UPPER, 23 CHAR_LENGTH,
 * 24-29 EXTRACT YEAR..SECOND, 30-37 IS [NOT] TRUE/FALSE/NULL/UNKNOWN,
 * 38-55 literals (tag = type code + 37), 56-60 AVG SUM MIN MAX COUNT,
 * 61 SELECT, 62 INSERT, 63 UPDATE, 64 DELETE, 65 column definition,
 * 66 ORDER BY item, 67 join, 69 select item, 80 column reference,
 * 81 table reference, 82 CAST, 83 SUBSTRING, 84 list, 85 function call,
 * 86 parameter, 87 BETWEEN, 88 LIKE, 89 assignment, 90 data type,
 * 91 CREATE TABLE, 92 CREATE INDEX, 93 DROP TABLE / DROP INDEX,
 * 94 ALTER TABLE, 95 LOCK table list.
 */
public class AST extends SqlType {

  /**
   * tag selects how value, value2, intValue, intValue2, args and extra are read; see the table
   * above.
   */
  int tag;
  AST[] args;
  Object value;
  Object value2;
  int intValue;
  int intValue2;
  /**
   * The source position given by the parser; name nodes also copy it into nameCode.
   */
  int position;
  int nameCode;
  Variant variant;

  /** Statement data that fits no other field: the constraint Vector of
      CREATE TABLE, the SortDescriptor of CREATE INDEX, the four Vectors of
      ALTER TABLE. */
  Object extra;

  /** NOT NULL of a column definition */
  boolean required;

  AST(int pos, int tag, Object value, Object value2, int intValue, int intValue2, AST[] args) {
    this.position = pos;
    this.tag = tag;
    this.value = value;
    this.value2 = value2;
    this.intValue = intValue;
    this.intValue2 = intValue2;
    this.args = args;
  }

  AST(int pos, int tag, Object value, AST[] args) {
    this(pos, tag, value, null, 0, 0, args);
  }

  /**
   * A shallow copy: the children and values are shared.
   */
  AST(AST copy) {
    // The inherited copyFrom runs first, then each field is taken from copy. args and extra are
    // shared, so editing a child changes both trees.
    copyFrom(copy);
    tag = copy.tag;
    args = copy.args;
    value = copy.value;
    value2 = copy.value2;
    intValue = copy.intValue;
    intValue2 = copy.intValue2;
    position = copy.position;
    nameCode = copy.nameCode;
    variant = copy.variant;
    extra = copy.extra;
    required = copy.required;
  }

  final boolean isRequired() {
    return required;
  }

  /**
   * null stays null, so a missing clause becomes a null array.
   */
  private static AST[] array(ASTList list) {
    if (list == null)
      return null;
    return list.toArray();
  }

  private static AST list(ASTList list) {
    if (list == null)
      return null;
    // Wraps the items in a tag 84 node; a null list gives a null child, which readers must test.
    return makeList(list.toArray());
  }

  // ---------------------------------------------------------------------
  // Expressions

  static AST newLiteral(int pos, int tag, Object value, int intValue) {
    return new AST(pos, tag, value, null, intValue, 0, null);
  }

  static AST newBinary(int pos, int op, AST left, AST right) {
    return new AST(pos, op, null, new AST[] {left, right});
  }

  static AST newUnary(int pos, int op, AST operand) {
    return new AST(pos, op, null, new AST[] {operand});
  }

  static AST newComparison(int pos, int op, AST left, AST right) {
    return new AST(pos, op, null, new AST[] {left, right});
  }

  /**
   * args[0] is null for COUNT(*); intValue is 1 for DISTINCT.
   */
  static AST newAggregate(int pos, int tag, int distinct, AST operand) {
    return new AST(pos, tag, null, null, distinct, 0, new AST[] {operand});
  }

  /**
   * The value comes first: args {value, column}. A null value stands for DEFAULT.
   */
  static AST newAssignment(int pos, AST column, AST value) {
    // Value first, column second; readers index args[0] for the value.
    return new AST(pos, 89, null, new AST[] {value, column});
  }

  static AST newBetween(int pos, AST value, AST low, AST high) {
    return new AST(pos, 87, null, new AST[] {value, low, high});
  }

  static AST newLike(int pos, AST value, AST pattern, AST escape) {
    return new AST(pos, 88, null, new AST[] {value, pattern, escape});
  }

  static AST newSubstring(int pos, AST value, AST start, AST length) {
    return new AST(pos, 83, null, new AST[] {value, start, length});
  }

  static AST newColumnRef(int pos, InternedString column, InternedString table,
                          InternedString schema, InternedString catalog) {
    // value holds {column, table, schema, catalog} in that order, some possibly null; intValue2
    // starts at -1.
    AST ast = new AST(pos, 80, new Object[] {column, table, schema, catalog}, null, 0, -1, null);
    ast.nameCode = pos;
    return ast;
  }

  static AST newTableRef(int pos, InternedString table, InternedString schema,
                         InternedString catalog, InternedString alias) {
    AST ast = new AST(pos, 81, new Object[] {table, schema, catalog, alias}, null);
    ast.nameCode = pos;
    return ast;
  }

  static AST newFunctionCall(int pos, InternedString name, InternedString q1, InternedString q2,
                             InternedString q3, ASTList args) {
    AST[] a = array(args);
    // An empty argument list is stored as null, so f() and a call with no list look the same.
    AST ast = new AST(pos, 85, new Object[] {name, q1, q2, q3}, a != null && a.length == 0 ? null : a);
    ast.nameCode = pos;
    return ast;
  }

  /**
   * A parameter: '?' (name null) or ':name'.
   */
  static AST newParameter(int pos, InternedString name) {
    AST ast = new AST(pos, 86, name, null);
    ast.nameCode = pos;
    return ast;
  }

  static AST newSelectItem(int pos, InternedString alias, AST expr) {
    return new AST(pos, 69, alias, new AST[] {expr});
  }

  /**
   * With no expression the ordinal is kept in the low 31 bits of intValue;
   * bit 31 marks DESC.
   */
  static AST newOrderItem(int pos, AST expr, int ordinal, boolean descending) {
    // Ordinal is masked to 31 bits and DESC sets the top bit. Example: ordinal 3 DESC gives
    // 0x80000003, ordinal 3 ASC gives 3.
    int flags = (ordinal & 0x7FFFFFFF) | (descending ? 0x80000000 : 0);
    return new AST(pos, 66, null, null, flags, 0, expr == null ? null : new AST[] {expr});
  }

  static AST makeList(AST[] items) {
    return new AST(0, 84, null, items);
  }

  static AST newValueList(ASTList items) {
    return makeList(array(items));
  }

  /**
   * The table list of a LOCK statement.
   */
  static AST newFromList(int pos, ASTList tables) {
    return new AST(pos, 95, null, new AST[] {list(tables)});
  }

  /**
   * qualKind: 0 none (CROSS), 1 NATURAL, 2 USING, 3 ON. joinType: 1 inner,
   * 2 left, 3 full, 4 right, 5 union. args {left, right, using columns, on
   * condition, right key columns}.
   */
  static AST newJoin(int pos, int qualKind, int joinType, AST left, AST right,
                     ASTList using, AST on) {
    // Slot 4, the right key columns, starts null and is filled later.
    return new AST(pos, 67, null, null, qualKind, joinType,
                   new AST[] {left, right, list(using), on, null});
  }

  static AST newSelect(int pos, int distinct, ASTList items, ASTList from, AST where,
                       ASTList group, AST having, ASTList order, ASTList params,
                       ASTList aggregates) {
    AST itemList = null;
    // An empty item list is handed back through recycle and must not be used afterwards; itemList
    // stays null.
    if (items != null && items.size == 0)
      items.recycle();
    else
      itemList = list(items);
    // Fixed slots: 0 from, 1 items, 2 where, 3 group, 4 having, 5 order, 6 params, 7 aggregates;
    // any may be null.
    return new AST(pos, 61, null, null, distinct, 0,
                   new AST[] {list(from), itemList, where, list(group), having,
                              list(order), list(params), list(aggregates)});
  }

  static AST newInsert(int pos, AST table, ASTList columns, AST source, ASTList params) {
    return new AST(pos, 62, null, new AST[] {table, list(columns), source, list(params)});
  }

  static AST newUpdate(int pos, AST table, ASTList sets, AST where, ASTList params) {
    return new AST(pos, 63, null, new AST[] {table, list(sets), where, list(params)});
  }

  static AST newDelete(int pos, AST table, AST where, ASTList params) {
    return new AST(pos, 64, null, new AST[] {table, where, list(params)});
  }

  /**
   * CAST to a type code; for type 10 the precision is the scale.
   */
  static AST makeCast(int pos, int type, int precision, AST value) {
    // intValue2 keeps the given precision for every type, but SqlType.precision is set only for
    // type 10. Example: type 10 with 2 gives precision 2; another type with 30 gives precision 0,
    // intValue2 30.
    AST ast = new AST(pos, 82, null, null, 0, precision, new AST[] {value});
    ast.typeCode = type;
    ast.precision = type == 10 ? precision : 0;
    return ast;
  }

  static AST cast(int pos, AST type, AST value) {
    // An unwritten scale (-1) becomes 0 here.
    AST ast = makeCast(pos, type.typeCode, type.intValue2 < 0 ? 0 : type.intValue2, value);
    ast.intValue = type.intValue;
    ast.value2 = type.value2;
    return ast;
  }

  // ---------------------------------------------------------------------
  // Definitions and statements

  /**
   * A data type: value2 the character set or Java class, intValue the
   * length or precision, intValue2 the scale (-1 when not written).
   */
  static AST dataType(int type, String charSet, int length, int scale) {
    // The position is always 0 for a data type node.
    AST ast = new AST(0, 90, null, charSet, length, scale, null);
    ast.typeCode = type;
    return ast;
  }

  static AST columnDefinition(int pos, InternedString name, AST type, AST defaultValue,
                              boolean notNull) {
    AST ast = new AST(pos, 65, name, type.value2, type.intValue, type.intValue2,
                      defaultValue == null ? null : new AST[] {defaultValue});
    ast.typeCode = type.typeCode;
    // Only type 10 with a positive written scale gets a precision; a scale of -1 or 0 leaves 0.
    ast.precision = type.typeCode == 10 && type.intValue2 > 0 ? type.intValue2 : 0;
    ast.required = notNull;
    return ast;
  }

  static AST createTable(int pos, InternedString table, ASTList columns, Vector constraints) {
    // With no column list the count is 0 and args[0] is null.
    int count = columns == null ? 0 : columns.size;
    AST ast = new AST(pos, 91, table, null, count, 0, new AST[] {list(columns)});
    ast.extra = constraints;
    return ast;
  }

  static AST createIndex(int pos, InternedString table, Object sortDescriptor) {
    AST ast = new AST(pos, 92, table, null);
    ast.extra = sortDescriptor;
    return ast;
  }

  static AST dropTable(int pos, InternedString table) {
    // Tag 93 covers both drops: intValue 0 is DROP TABLE.
    return new AST(pos, 93, table, null, 0, 0, null);
  }

  static AST dropIndex(int pos, InternedString index, InternedString table) {
    // intValue 1 is DROP INDEX; value is the index, value2 its table.
    return new AST(pos, 93, index, table, 1, 0, null);
  }

  /**
   * args {added column definitions, null, null, SET DEFAULT items}; extra
   * holds {dropped columns, dropped defaults, added constraints, dropped
   * constraints}.
   */
  static AST alterTable(int pos, InternedString table, ASTList addDefs, Vector dropColumns,
                        Vector dropDefaults, ASTList setDefaults, Vector addConstraints,
                        Vector dropConstraints) {
    // Empty lists are stored as null, so consumers test for null rather than size.
    AST added = addDefs == null || addDefs.size == 0 ? null : list(addDefs);
    AST defaults = setDefaults == null || setDefaults.size == 0 ? null : list(setDefaults);
    AST ast = new AST(pos, 94, table, new AST[] {added, null, null, defaults});
    // The four vectors are kept as given, possibly null.
    ast.extra = new Object[] {dropColumns, dropDefaults, addConstraints, dropConstraints};
    return ast;
  }
}
