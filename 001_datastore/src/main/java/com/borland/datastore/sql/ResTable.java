/*
 * Supplies the SQL engine's message texts as one string array, where each entry's index is the
 * error code that QueryError passes in. Res loads this class as a resource bundle. QueryError
 * looks a message up by code and fills its {n} placeholders with the call's arguments when there
 * are any. It then prepends a line and column prefix unless the position is 0. The table holds
 * codes 0 through 54, 55 entries in all.
 */
package com.borland.datastore.sql;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message strings of the SQL engine, indexed by error code.
 */

public class ResTable extends StringArrayResourceBundle {

  /**
   * The strings are assigned in the no-argument constructor, which ResourceBundle.getBundle calls
   * when it loads this class by name. The bundle's texts therefore exist as soon as Res
   * initializes.
   */
  public ResTable() {
    // Order is the contract: entry i must be the text for code i, so inserting or removing an
    // entry shifts every later code. Placeholder numbers follow the argument order of the
    // QueryError helper, not reading order. The WHEN, THEN and ELSE mismatch helpers pass the
    // found type as {0} and the expected type as {1}. throwCannotAssignTypes passes the expected
    // type name as {0} and the source as {1}, so the text names the source first. Code 16 joins
    // its argument array with commas, so signature f with arguments a and b reads "f(a,b)". The
    // trailing comma after the last string is legal Java and adds no entry.
    super.strings = new String[] {
      /* KW_INVALIDCHAR == 0 */
      "Invalid character",
      /* KW_INVALIDESCAPECHAR == 1 */
      "Invalid escape character",
      /* KW_MALFORMEDFLOAT == 2 */
      "Malformed floating point number",
      /* KW_MALFORMEDDECIMAL == 3 */
      "Malformed decimal number",
      /* KW_UNCLOSEDCOMMENT == 4 */
      "Unclosed comment",
      /* KW_UNCLOSEDSTRING == 5 */
      "Unclosed string literal",
      /* KW_NUMERICOVERFLOW == 6 */
      "Numeric overflow",
      /* KW_NUMERICUNDERFLOW == 7 */
      "Numeric underflow",
      /* KW_UNCLOSEDDELIMITED == 8 */
      "Unclosed delimited identifier",
      /* KW_INVALIDBINARYCHAR == 9 */
      "Invalid binary character",
      /* KW_EXPECTEDBUTFOUND == 10 */
      "{0} expected, but {1} found",
      /* KW_INTERNALSYNTAX == 11 */
      "Internal Query parser error",
      /* KW_EXPRESSIONSTART_EXPECTED == 12 */
      "Invalid start of expression, found near {0}",
      /* KW_COLREF_EXPECTED == 13 */
      "Invalid column reference",
      /* KW_TABLEREF_EXPECTED == 14 */
      "Invalid table reference",
      /* KW_TOKEN_OVER == 15 */
      "End of query expected",
      /* KW_PARAMTYPES_UNSUPPORTED == 16 */
      "Parameter types not supported for {0}({1})",
      /* KW_SCHEMAS_UNSUPPORTED == 17 */
      "Schemas and catalogs are not supported",
      /* KW_UNKNOWN_TABLE == 18 */
      "Unknown table name: \"{0}\"",
      /* KW_CANNOT_OPEN_TABLE == 19 */
      "Cannot open {0} table:  {1}",
      /* KW_UNKNOWN_COLUMN == 20 */
      "Unknown column name: \"{0}\"",
      /* KW_CONNECT_FAILED == 21 */
      "Unable to connect to JDataStore",
      /* KW_INVALID_EXTRACT == 22 */
      "Invalid extract operation",
      /* KW_INVALID_ESCAPE == 23 */
      "Invalid escape character",
      /* KW_INVALID_LIKE_PATTERN == 24 */
      "Invalid pattern in LIKE expression",
      /* KW_INVALID_TRIM == 25 */
      "Invalid trim character",
      /* KW_SUBSTRING_NEGATIVE == 26 */
      "Substring length cannot be negative",
      /* KW_CANNOT_EXTRACT == 27 */
      "Cannot extract {0} from type: {1}",
      /* KW_WHENCLAUSE_MISMATCH == 28 */
      "Expected type: {1}, but found type: {0} in WHEN clause number {2}",
      /* KW_THENCLAUSE_MISMATCH == 29 */
      "Expected type: {1}, but found type: {0} in THEN clause number {2}",
      /* KW_ELSECLAUSE_MISMATCH == 30 */
      "Expected type: {1}, but found type: {0} in ELSE clause",
      /* KW_CASE_ALL_NULL == 31 */
      "Case results cannot all be NULL",
      /* KW_CONDITION_REQUIRED == 32 */
      "WHERE clause must evaluate into a condition",
      /* KW_DATATYPE_EXPECTED == 33 */
      "Data type expected but {0} found",
      /* KW_TABLE_ALREADY_EXISTS == 34 */
      "Table \"{0}\" already exists",
      /* KW_UNKNOWN_INDEX_IN_TABLE == 35 */
      "Unknown index \"{0}\" on table \"{1}\"",
      /* KW_INDEX_ALREADY_EXISTS == 36 */
      "Index \"{0}\" already exists on table \"{1}\"",
      /* KW_CANNOT_CREATE_INDEX == 37 */
      "Cannot create an index on column \"{0}\"",
      /* KW_NO_SUCH_PARAMETER == 38 */
      "There is no such parameter",
      /* KW_PARAM_NOT_SET == 39 */
      "Parameter value not set",
      /* KW_UNKNOWN_ORDER_COLUMN == 40 */
      "Unknown column name \"{0}\" in ORDER BY",
      /* KW_BAD_ORDINAL == 41 */
      "Bad ordinal: \"{0}\" in ORDER BY",
      /* KW_NESTED_AGGREGATE == 42 */
      "Nested aggregators found near: {0}",
      /* KW_COLUMN_NOT_IN_GROUP_BY == 43 */
      "Column \"{0}\" is not unique in group",
      /* KW_AGGREGATE_NOT_ALLOWED == 44 */
      "No aggregators may appear in current context",
      /* KW_INVALID_INSERT_LIST == 45 */
      "Column count doesn't match value count in INSERT statement",
      /* KW_INCOMPATIBLE_TYPES == 46 */
      "Cannot assign a \"{1}\" to a \"{0}\"",
      /* KW_INTERNAL_ROW_IMMUTABLE == 47 */
      "INTERNALROW cannot be used in this context",
      /* KW_INSERT_COLUMN_ONCE == 48 */
      "Column can only be specified once in INSERT list",
      /* KW_DIVISIONBYZERO == 49 */
      "Division by zero occured",
      /* KW_QUOTE_IDENTIFIER_NEEDED == 50 */
      "Identifier \"{0}\" must be quoted, but database doesn't support quoted identifiers",
      /* KW_INVALID_CAST == 51 */
      "Cannot cast the \"{0}\" expression to a \"{1}\" type",
      /* KW_BINARY_DFLT_NOT_ALLOWED == 52 */
      "A binary column cannot have a default value",
      /* KW_MISSING_KEYWORD == 53 */
      "Joins must include a NATURAL, ON, or USING keyword",
      /* KW_TOO_MANY_KEYWORD == 54 */
      "Joins cannot include more than one NATURAL, ON, or USING keyword",
    };
  }
}
