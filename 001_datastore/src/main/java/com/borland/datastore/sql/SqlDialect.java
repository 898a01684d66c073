package com.borland.datastore.sql;

/**
 * Identifier and quoting rules of a target SQL dialect. QueryParser uses it
 * to decide which names it must quote when it writes SQL text back, and the
 * lexer to fold the case of unquoted identifiers.
 */
public class SqlDialect {

  /** Quoting is not supported. */
  public static final int NONE = 0;
  /** Identifiers are kept as written. */
  public static final int MIXED_CASE = 1;
  /** Unquoted identifiers are lower case. */
  public static final int LOWER_CASE = 2;
  /** Unquoted identifiers are upper case. */
  public static final int UPPER_CASE = 3;
  /** Quoting is supported, except for the first part of a qualified name. */
  public static final int NOT_FIRST = 5;

  private final int identifierStyle;
  private final int quotedIdentifierStyle;
  private final int maxIdentifierLength;

  /**
   * @param identifierStyle MIXED_CASE, LOWER_CASE or UPPER_CASE
   * @param quotedIdentifierStyle NONE, NOT_FIRST or any other value when
   *        every name may be quoted
   * @param maxIdentifierLength the longest valid name, 0 for no limit
   */
  public SqlDialect(int identifierStyle, int quotedIdentifierStyle, int maxIdentifierLength) {
    this.identifierStyle = identifierStyle;
    this.quotedIdentifierStyle = quotedIdentifierStyle;
    this.maxIdentifierLength = maxIdentifierLength;
  }

  /**
   * The dialect of this engine: upper case names, any of them may be quoted.
   */
  public SqlDialect() {
    // MIXED_CASE is neither NONE nor NOT_FIRST, so as the quoted style it means every name may be
    // quoted.
    this(UPPER_CASE, MIXED_CASE, 0);
  }

  public int getIdentifierStyle() {
    return identifierStyle;
  }

  public int getQuotedIdentifierStyle() {
    return quotedIdentifierStyle;
  }

  /**
   * A valid unquoted name is not empty, starts with a letter and is no
   * longer than the dialect allows.
   */
  public boolean isValidIdentifier(String name) {
    if (name == null || name.length() == 0)
      return false;
    // A limit of 0 or less turns the length check off.
    if (maxIdentifierLength > 0 && name.length() > maxIdentifierLength)
      return false;
    // Only the first character is tested. Later characters of the name are not checked here.
    return Character.isLetter(name.charAt(0));
  }
}
