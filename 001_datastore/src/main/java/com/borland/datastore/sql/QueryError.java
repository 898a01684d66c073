package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

/**
 * QueryError is a specialized RuntimeException that is thrown when an error is
 * encountered parsing or generating a query.  All QueryErrors contain the
 * location (character offset) in the query text where the error was detected.
 */

public class QueryError extends RuntimeException {
  /**
   * Index of the message in ResTable.
   */
  private int errorCode;
  private int position;

  /* convenience methods for throwing query failures
   */
  static void throwNullError() {
    // No message, code -1 and position 0, so the error carries no line or column.
    throw new QueryError(null, -1, 0);
  }

  static void throwJoinTooMany(int pos) {
    throwCoded(54, pos);
  }

  static void throwJoinMissingKeyword(int pos) {
    throwCoded(53, pos);
  }

  static void throwBinaryDefault(int pos) {
    throwCoded(52, pos);
  }

  static void throwQuotedIdentifier(int pos, Object value) {
    throwWithArg(50, pos, value);
  }

  static void throwDivisionByZero(int pos) {
    throwCoded(49, pos);
  }

  static void throwColumnOnce(int pos) {
    throwCoded(48, pos);
  }

  static void throwInternalRow(int pos) {
    throwCoded(47, pos);
  }

  /**
   * The type codes are turned into names. The expected type fills {0} and the source fills {1},
   * giving "Cannot assign a "source" to a "expected"".
   */
  static void throwCannotAssignTypes(int pos, int expected, int source) {
    throwWithArg2(46,
                 pos, Variant.typeName(expected), Variant.typeName(source));
  }

  static void throwCannotAssign(int pos, Object expected, Object value) {
    throwWithArg2(46,
                 pos, expected, value);
  }

  static void throwColumnCountMismatch(int pos) {
    throwCoded(45, pos);
  }

  static void throwNoAggregators(int pos) {
    throwCoded(44, pos);
  }

  static void throwNotUniqueInGroup(int pos, Object column) {
    throwWithArg(43, pos, column);
  }

  static void throwNestedAggregators(int pos, Object value) {
    throwWithArg(42, pos, value);
  }

  static void throwBadOrdinal(int pos, int value) {
    throwWithArg(41, pos, Integer.toString(value));
  }

  static void throwUnknownOrderColumn(int pos, Object value) {
    throwWithArg(40, pos, value);
  }

  static void throwNumericOverflow(int pos) {
    throwCoded(6, pos);
  }

  /**
   * Schema errors use position 0, so their message has no line/column prefix.
   */
  static void throwCannotCreateIndex(Object value) {
    throwWithArg(37, 0, value);
  }

  static void throwIndexExists(Object index, Object table) {
    throwWithArg2(36, 0, index, table);
  }

  static void throwUnknownIndex(int pos, Object index, Object table) {
    throwWithArg2(35, pos, index, table);
  }

  static void throwTableExists(Object value) {
    throwWithArg(34, 0, value);
  }

  static void throwDataTypeExpected(int pos, Object value) {
    throwWithArg(33, pos, value);
  }

  static void throwWhereNotCondition(int pos) {
    throwCoded(32, pos);
  }
  static void throwCaseAllNull(int pos) {
    throwCoded(31, pos);
  }

  static void throwElseClauseMismatch(int pos, Object expected, Object value) {
    throwWithArg2(30, pos, value, expected);
  }

  static void throwWhenClauseMismatch(int pos, int index, Object expected, Object value) {
    throwWithArg3(28, pos, value, expected, Integer.toString(index));
  }

  static void throwThenClauseMismatch(int pos, int index, Object expected, Object value) {
    throwWithArg3(29, pos, value, expected, Integer.toString(index));
  }

  static void throwCannotExtract(int pos, Object from, Object type) {
    throwWithArg2(27, pos, from, type);
  }

  static void throwSubstringNegative(int pos) {
    throwCoded(26, pos);
  }

  static void throwInvalidTrim(int pos) {
    throwCoded(25, pos);
  }

  static void throwInvalidLikePattern(int pos) {
    throwCoded(24, pos);
  }

  static void throwInvalidEscape(int pos) {
    throwCoded(23, pos);
  }

  static void throwInvalidExtract(int pos) {
    throwCoded(22, pos);
  }

  /**
   * Connection failures have no query position, so no prefix is added.
   */
  static void throwConnectFailed() {
    throwCoded(21, 0);
  }

  static void throwUnknownColumn(int pos, Object value) {
    throwWithArg(20, pos, value);
  }

  static void throwCannotOpenTable(int pos, Object table, String value) {
    throwWithArg2(19, pos, table, value);
  }

  static void throwUnknownTable(int pos, Object value) {
    throwWithArg(18, pos, value);
  }

  static void throwSchemasUnsupported(int pos) {
    throwCoded(17, pos);
  }

  /**
   * The argument values are joined with commas into the second message argument. args must hold at
   * least one element.
   */
  static void throwParamTypesUnsupported(int pos, Object sig, Object[] args) {
    throwWithArgs(16, pos, sig, args);
  }

  static void throwEndOfQueryExpected(int pos) {
    throwCoded(15, pos);
  }

  static void throwInvalidTableRef(int pos) {
    throwCoded(14, pos);
  }

  static void throwInvalidColumnRef(int pos) {
    throwCoded(13, pos);
  }

  static void throwInvalidExpressionStart(int pos, Object value) {
    throwWithArg(12, pos, value);
  }

  static void throwInternalParserError() {
    throwCoded(11, 0);
  }

  static void throwExpectedButFound(int pos, Object value, Object value2) {
    throwWithArg2(10, pos, value, value2);
  }

  static void throwInvalidBinaryChar(int pos) {
    throwCoded(9, pos);
  }

  static void throwUnclosedDelimited(int pos) {
    throwCoded(8, pos);
  }

  static void throwNumericUnderflow(int pos) {
    throwCoded(7, pos);
  }

  static void throwUnclosedString(int pos) {
    throwCoded(5, pos);
  }

  static void throwUnclosedComment(int pos) {
    throwCoded(4, pos);
  }

  static void throwMalformedDecimal(int pos) {
    throwCoded(3, pos);
  }

  static void throwMalformedFloat(int pos) {
    throwCoded(2, pos);
  }

  static void throwInvalidEscapeChar(int pos) {
    throwCoded(1, pos);
  }

  static void throwInvalidCharacter(int pos) {
    throwCoded(0, pos);
  }

  static void throwParameterNotSet() {
    throwCoded(39, 0);
  }

  static void throwNoSuchParameter() {
    throwCoded(38, 0);
  }

  static void throwCannotCastTypes(int pos, int expected, int source) {
    throwWithArg2(51,
                  pos, Variant.typeName(expected), Variant.typeName(source));
  }

  /**
   * Convenience method for reporting errors with a message code and a string
   * argument.  lineColumnPrefix is called to build a string using line and
   * column information computed from the parse position of the error, which is
   * then prepended to the error's message text.
   * @param code The index of the message for this error type
   * @param value The text to be inserted into the message
   * @param pos text location where the error occured
   */
  private static void throwWithArg(int code, int pos, Object value) {
    throw new QueryError(lineColumnPrefix(pos) + Res.messages.format(code, value),
                         code, pos);
  }

  /**
   * Convenience method for reporting errors with a message code and two string
   * arguments.  lineColumnPrefix is called to build a string using line and
   * column information computed from the parse position of the error, which is
   * then prepended to the error's message text.
   * @param code The index of the message for this error type
   * @param value The text to be inserted into the message
   * @param value2 The text to be inserted into the message
   * @param pos text location where the error occured
   */
  private static void throwWithArg2(int code, int pos, Object value, Object value2) {
    throw new QueryError(lineColumnPrefix(pos) + Res.messages.format(code, value, value2),
                         code, pos);
  }

  /**
   * Convenience method for reporting errors with a message code and three string
   * arguments.  lineColumnPrefix is called to build a string using line and
   * column information computed from the parse position of the error, which is
   * then prepended to the error's message text.
   * @param code The index of the message for this error type
   * @param value The text to be inserted into the message
   * @param value2 The text to be inserted into the message
   * @param value3 The text to be inserted into the message
   * @param pos text location where the error occured
   */
  private static void throwWithArg3(int code, int pos, Object value, Object value2, Object value3) {
    throw new QueryError(lineColumnPrefix(pos) + Res.messages.format(code, value, value2, value3),
                         code, pos);
  }

  /**
   * Convenience method for reporting errors with a message code, a string
   * argument and a comma separated list of arguments.  lineColumnPrefix is
   * called to build a string using line and column information computed from
   * the parse position of the error, which is then prepended to the error's
   * message text.
   * @param code The index of the message for this error type
   * @param value The text to be inserted into the message
   * @param value2 The values joined into the second message argument
   * @param pos text location where the error occured
   */
  private static void throwWithArgs(int code, int pos, Object value, Object[] value2) {
    // An empty array throws ArrayIndexOutOfBoundsException here. For example, {"INT", "VARCHAR"}
    // becomes "INT,VARCHAR".
    String result = value2[0].toString();
    for (int i = 1; i < value2.length; i++)
      result += "," + value2[i].toString();
    throw new QueryError(lineColumnPrefix(pos) + Res.messages.format(code, value, result),
                         code, pos);
  }

  /**
   * Convenience method for reporting errors with a message code and no
   * argument.  lineColumnPrefix is called to build a string using line and
   * column information computed from the parse position of the error, which is
   * then prepended to the error's message text.
   * @param code The index of the message for this error type
   * @param pos text location where the error occured
   */
  private static void throwCoded(int code, int pos) {
    // The message is used as stored, without formatting, so any placeholder in it would appear
    // literally.
    throw new QueryError(lineColumnPrefix(pos) + Res.messages.getString(code),
                         code, pos);
  }

  /**
   * Create a line/column string to be prepended to the text of an error message.
   * The syntax of the prefix text is:<BR>
   *    &nbsp;&nbsp;&nbsp;&nbsp;"[line &lt;line #&gt;, col &lt;col #&gt;] "<BR>
   * @param pos text location where the error occured
   */
  private static String lineColumnPrefix(int pos) {
    int line;
    int col;
    // Position 0 means no location is known, so the message gets no prefix. That also holds for an
    // error at the very first character. Otherwise the prefix looks like "[line 2, col 5] ".
    if (pos == 0)
      return "";
    line = ErrorText.lineOf(pos);
    col = ErrorText.columnOf(pos);
    return "[line " + Integer.toString(line) +
            ", col " + Integer.toString(col) + "] ";
  }

  /**
   * Returns the column in the query text where the error was detected.
   */
  public final int getColumnNumber() {
    // Line and column are worked out from the stored position on every call, not kept.
    return ErrorText.columnOf(position);
  }

  /**
   * Returns the line in the query text where the error was detected.
   */
  public final int getLineNumber() {
    return ErrorText.lineOf(position);
  }

  /**
   * Returns the message index of this error.
   */
  public final int getErrorCode() {
    return errorCode;
  }

  /**
   * @param message the error message
   * @param errorCode the message index of this error
   * @param position the linear position within the query text where the error was
   * detected
   */
  public QueryError(String message, int errorCode, int position) {
    // The message may be null, as in throwNullError.
    super(message);
    this.errorCode = errorCode;
    this.position = position;
  }
}
