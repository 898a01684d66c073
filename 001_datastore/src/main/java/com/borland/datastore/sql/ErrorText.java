/*
 * Splits SQL text into tokens one at a time. setInput resets the scanner and reads the first
 * token; each next() call then leaves the kind in token and the value in one of identifierValue,
 * stringValue, longValue, doubleValue, decimalValue or binaryValue, and that value holds only
 * until the following call. Keywords are matched through a static case-insensitive table that is
 * filled together with names, which maps codes back to text for error messages. Positions are
 * packed from the line and column the scanner tracks, and a lexical error raises a QueryError at
 * the token's position.
 */
package com.borland.datastore.sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/**
 * The SQL lexer and the text of its tokens.
 * <P>
 * Token codes: 1 identifier, 2 string, 5 int, 6 long, 8 double, 9 decimal,
 * 10-14 . , ; ( ), 18 ?, 21 :, 22 OR, 23 AND, 24-29 &lt;&gt; &lt; &lt;= = &gt;= &gt;,
 * 30-34 + - * / ||, 123/124 X'..' and B'..' binary literals, 126 end of
 * input, 146/147 { }, the other codes are keywords (see the table below).
 * <P>
 * A position is (line &lt;&lt; 10) | column, both counted from 0, so the
 * first character is position 0, which QueryError reports as unknown.
 */
class ErrorText {

  /**
   * Code of the current token; it is 126 once the input is used up, and later calls to next() keep
   * returning 126.
   */
  int token;
  int tokenPos;
  /**
   * Position just after the previous token, taken before blanks are skipped, so the parser can
   * point at the end of what it has already read.
   */
  int lastTokenEnd;
  InternedString identifierValue;
  String stringValue;
  long longValue;
  double doubleValue;
  /**
   * Set for a literal with a point and no exponent, and for an integer too large for a long.
   */
  BigDecimal decimalValue;
  byte[] binaryValue;

  /** Non-null when name( starts a function call. */
  Object functions;

  private String text;
  private char[] chars;
  private int index;
  private int length;
  private int line;
  private int lineStart;
  private SqlDialect dialect;
  private boolean turkish;

  /**
   * Indexed by token code; a slot never set stays null and tokenName prints it as #code.
   */
  private static final String[] names = new String[148];
  /**
   * Keys are upper-case words and values are the Integer token codes.
   */
  private static final HashMap keywords = new HashMap();

  /**
   * Only the first word registered for a code becomes its display name; each further word for the
   * same code is only added to the lookup.
   */
  private static void keyword(int code, String word) {
    if (names[code] == null)
      names[code] = word;
    keywords.put(word, Integer.valueOf(code));
  }

  static {
    names[1] = "identifier";
    names[2] = "string";
    // Several number kinds share one display word, so messages say integer or number without the
    // finer distinction.
    names[3] = names[4] = names[5] = names[6] = "integer";
    names[7] = names[8] = "number";
    names[9] = "decimal";
    names[10] = ".";
    names[11] = ",";
    names[12] = ";";
    names[13] = "(";
    names[14] = ")";
    names[18] = "?";
    names[21] = ":";
    names[24] = "<>";
    names[25] = "<";
    names[26] = "<=";
    names[27] = "=";
    names[28] = ">=";
    names[29] = ">";
    names[30] = "+";
    names[31] = "-";
    names[32] = "*";
    names[33] = "/";
    names[34] = "||";
    names[123] = names[124] = "binary";
    names[126] = "end of query";
    names[146] = "{";
    names[147] = "}";

    keyword(22, "OR");
    keyword(23, "AND");
    keyword(35, "POSITION");
    keyword(36, "VARCHAR");
    keyword(37, "CHAR");
    keyword(38, "CHARACTER");
    keyword(39, "DOUBLE");
    keyword(40, "FLOAT");
    keyword(41, "INT");
    keyword(42, "INTEGER");
    keyword(43, "SMALLINT");
    keyword(44, "NUMERIC");
    keyword(45, "DECIMAL");
    keyword(46, "DEC");
    keyword(47, "DATE");
    keyword(48, "TIME");
    keyword(49, "TIMESTAMP");
    keyword(50, "VARYING");
    keyword(51, "PRECISION");
    keyword(52, "NULL");
    keyword(53, "TRUE");
    keyword(54, "FALSE");
    keyword(55, "SELECT");
    keyword(56, "FROM");
    keyword(57, "WHERE");
    keyword(58, "NOT");
    keyword(59, "AS");
    keyword(60, "SUBSTRING");
    keyword(61, "FOR");
    keyword(62, "IN");
    keyword(63, "TRIM");
    keyword(64, "LEADING");
    keyword(65, "TRAILING");
    keyword(66, "BOTH");
    keyword(67, "LOWER");
    keyword(68, "UPPER");
    keyword(69, "CHAR_LENGTH");
    keyword(70, "CHARACTER_LENGTH");
    keyword(71, "CURRENT_DATE");
    keyword(72, "CURRENT_TIME");
    keyword(73, "CURRENT_TIMESTAMP");
    keyword(79, "ALL");
    keyword(80, "DISTINCT");
    keyword(81, "IS");
    keyword(82, "UNKNOWN");
    keyword(83, "CREATE");
    keyword(84, "TABLE");
    keyword(85, "UNIQUE");
    keyword(86, "INDEX");
    keyword(87, "ON");
    keyword(88, "DROP");
    keyword(89, "ASC");
    keyword(90, "DESC");
    keyword(91, "BETWEEN");
    keyword(92, "GROUP");
    keyword(93, "BY");
    keyword(94, "HAVING");
    keyword(95, "AVG");
    keyword(96, "SUM");
    keyword(97, "MIN");
    keyword(98, "MAX");
    keyword(99, "COUNT");
    keyword(100, "LIKE");
    keyword(101, "ESCAPE");
    keyword(102, "ORDER");
    keyword(103, "LOCK");
    keyword(104, "INTO");
    keyword(105, "UPDATE");
    keyword(106, "SET");
    keyword(107, "DELETE");
    keyword(108, "DEFAULT");
    keyword(109, "VALUES");
    keyword(110, "BIT");
    keyword(111, "REAL");
    keyword(112, "BINARY");
    keyword(113, "EXTRACT");
    keyword(114, "YEAR");
    keyword(115, "MONTH");
    keyword(116, "DAY");
    keyword(117, "HOUR");
    keyword(118, "MINUTE");
    keyword(119, "SECOND");
    keyword(120, "TIMEZONE_HOUR");
    keyword(121, "TIMEZONE_MINUTE");
    keyword(122, "CAST");
    keyword(127, "KEY");
    keyword(128, "ALTER");
    keyword(129, "CONSTRAINT");
    keyword(130, "ADD");
    keyword(131, "COLUMN");
    keyword(132, "CASCADE");
    keyword(132, "RESTRICT");
    keyword(134, "PRIMARY");
    keyword(135, "CROSS");
    keyword(136, "JOIN");
    keyword(137, "LEFT");
    keyword(138, "RIGHT");
    keyword(139, "FULL");
    keyword(140, "INNER");
    keyword(141, "OUTER");
    keyword(142, "UNION");
    keyword(143, "NATURAL");
    keyword(144, "USING");
    keyword(145, "INSERT");
  }

  ErrorText() {}

  /**
   * The text of a token code: the keyword or operator itself, or a word for
   * the kind of token.
   */
  static String tokenName(int token) {
    if (token >= 0 && token < names.length && names[token] != null)
      return names[token];
    return "#" + token;
  }

  static int lineOf(int pos) {
    return (pos >>> 10) + 1;
  }

  static int columnOf(int pos) {
    return (pos & 0x3FF) + 1;
  }

  boolean isKeyword(String s) {
    // Locale.ENGLISH keeps the upper-casing fixed, so 'index' matches INDEX even under a Turkish
    // default locale, where i would otherwise become a dotted capital.
    return keywords.containsKey(s.toUpperCase(Locale.ENGLISH));
  }

  /**
   * The dialect decides how unquoted identifiers are folded; a Turkish locale
   * folds i to the dotted capital I.
   */
  void setLocale(SqlDialect dialect, Locale locale) {
    this.dialect = dialect;
    // Only the language is checked, so every Turkish locale variant turns the Turkish folding on.
    turkish = locale != null && "tr".equals(locale.getLanguage());
  }

  /**
   * Starts on a new statement and reads its first token. A null dialect
   * keeps the one given to setLocale.
   */
  void setInput(String sql, SqlDialect dialect) {
    if (dialect != null)
      this.dialect = dialect;
    text = sql;
    // The characters are scanned from the array, while text is kept for taking the substrings of
    // words and numbers.
    chars = sql.toCharArray();
    length = chars.length;
    index = 0;
    line = 0;
    lineStart = 0;
    lastTokenEnd = 0;
    token = 0;
    stringValue = null;
    identifierValue = null;
    binaryValue = null;
    decimalValue = null;
    // Reading ahead here means token already holds the first token once setInput returns.
    next();
  }

  private int pos(int at) {
    int col = at - lineStart;
    // Columns past 1023 are clamped to 1023 so they cannot spill into the line bits; every
    // character further right on a long line reports the same column.
    if (col > 0x3FF)
      col = 0x3FF;
    return (line << 10) | col;
  }

  private void newLine(int at) {
    line++;
    // lineStart is the index after the newline, so the next character is column 0.
    lineStart = at + 1;
  }

  /**
   * Skips blanks and comments.
   */
  private void skipBlanks() {
    while (index < length) {
      char c = chars[index];
      if (c == '\n') {
        newLine(index);
        index++;
      }
      else if (Character.isWhitespace(c))
        index++;
      else if (c == '-' && index + 1 < length && chars[index + 1] == '-') {
        // A -- comment runs to the end of the line; the newline itself is left for the loop so
        // that the line counter is still advanced.
        while (index < length && chars[index] != '\n')
          index++;
      }
      else if (c == '/' && index + 1 < length && chars[index + 1] == '*') {
        // The opening position is kept so an unterminated comment is reported where it began
        // rather than at the end of the input.
        int start = pos(index);
        index += 2;
        for (;;) {
          if (index + 1 >= length)
            QueryError.throwUnclosedComment(start);
          if (chars[index] == '*' && chars[index + 1] == '/') {
            index += 2;
            break;
          }
          if (chars[index] == '\n')
            newLine(index);
          index++;
        }
      }
      else
        break;
    }
  }

  /**
   * Reads the next token.
   */
  void next() {
    // Taken before the blanks are skipped, so it points right after the previous token.
    lastTokenEnd = pos(index);
    skipBlanks();
    tokenPos = pos(index);
    if (index >= length) {
      token = 126;
      return;
    }
    char c = chars[index];
    // The quote test runs before the identifier test, so X'..' and B'..' become binary literals,
    // while x or b followed by anything else is still scanned as a word.
    if ((c == 'X' || c == 'x' || c == 'B' || c == 'b') && index + 1 < length && chars[index + 1] == '\'') {
      scanBinary(c == 'X' || c == 'x');
      return;
    }
    if (Character.isLetter(c) || c == '_') {
      scanWord();
      return;
    }
    // A leading point counts as a number only when a digit follows, so .5 is a number and a lone .
    // is the dot token.
    if ((c >= '0' && c <= '9') || (c == '.' && index + 1 < length && chars[index + 1] >= '0'
                                   && chars[index + 1] <= '9')) {
      scanNumber();
      return;
    }
    // The index moves past the first character before the switch; the two-character operators then
    // test chars[index] for their second character.
    index++;
    switch (c) {
      case '\'':
        stringValue = scanQuoted('\'');
        token = 2;
        return;
      case '"':
        scanDelimited();
        return;
      case '.':
        token = 10;
        return;
      case ',':
        token = 11;
        return;
      case ';':
        token = 12;
        return;
      case '(':
        token = 13;
        return;
      case ')':
        token = 14;
        return;
      case '?':
        token = 18;
        return;
      case ':':
        token = 21;
        return;
      case '=':
        token = 27;
        return;
      case '<':
        if (index < length && chars[index] == '>') {
          index++;
          token = 24;
        }
        else if (index < length && chars[index] == '=') {
          index++;
          token = 26;
        }
        else
          token = 25;
        return;
      case '>':
        if (index < length && chars[index] == '=') {
          index++;
          token = 28;
        }
        else
          token = 29;
        return;
      case '!':
        // != is another spelling of <> and also gives 24; a lone ! or a lone | breaks out to the
        // invalid-character error.
        if (index < length && chars[index] == '=') {
          index++;
          token = 24;
          return;
        }
        break;
      case '+':
        token = 30;
        return;
      case '-':
        token = 31;
        return;
      case '*':
        token = 32;
        return;
      case '/':
        token = 33;
        return;
      case '|':
        if (index < length && chars[index] == '|') {
          index++;
          token = 34;
          return;
        }
        break;
      case '{':
        token = 146;
        return;
      case '}':
        token = 147;
        return;
    }
    QueryError.throwInvalidCharacter(tokenPos);
  }

  private void scanWord() {
    int start = index;
    while (index < length) {
      char c = chars[index];
      // Letters, digits, underscore and dollar continue a word, although next() starts a word only
      // on a letter or underscore.
      if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
        index++;
      else
        break;
    }
    String word = text.substring(start, index);
    // Keywords match case-insensitively and are never returned as identifiers; a keyword can only
    // be used as a name when quoted, because scanDelimited skips this lookup.
    Integer code = (Integer) keywords.get(word.toUpperCase(Locale.ENGLISH));
    if (code != null) {
      token = code.intValue();
      return;
    }
    token = 1;
    // Without a dialect, unquoted names fold to upper case; e.g. emp becomes EMP in UPPER_CASE
    // style and emp in LOWER_CASE style, and any other style keeps the spelling as written.
    int style = dialect == null ? SqlDialect.UPPER_CASE : dialect.getIdentifierStyle();
    if (style == SqlDialect.LOWER_CASE)
      identifierValue = InternedString.intern(word.toLowerCase(turkish ? new Locale("tr") : Locale.ENGLISH));
    else if (style == SqlDialect.UPPER_CASE)
      identifierValue = InternedString.internRange(chars, start, index - start, turkish, true);
    else
      identifierValue = InternedString.intern(word);
  }

  /**
   * Reads up to the closing quote; a doubled quote stands for one.
   */
  private String scanQuoted(char quote) {
    // Unclosed quotes are reported at the opening token rather than at the end of the input.
    int start = tokenPos;
    StringBuffer b = new StringBuffer();
    for (;;) {
      if (index >= length) {
        if (quote == '"')
          QueryError.throwUnclosedDelimited(start);
        QueryError.throwUnclosedString(start);
      }
      char c = chars[index++];
      if (c == quote) {
        // A doubled quote stands for one quote, so 'it''s' yields it's; a single quote ends the
        // literal.
        if (index < length && chars[index] == quote) {
          index++;
          b.append(c);
        }
        else
          break;
      }
      else {
        // Newlines inside the literal are kept and still counted, so later tokens are reported on
        // the right line.
        if (c == '\n')
          newLine(index - 1);
        b.append(c);
      }
    }
    return b.toString();
  }

  private void scanDelimited() {
    String name = scanQuoted('"');
    token = 1;
    // Quoted names keep their exact spelling, with no case folding.
    identifierValue = InternedString.intern(name);
  }

  /**
   * X'0A1B' (token 123) or B'0101' (token 124).
   */
  private void scanBinary(boolean hex) {
    // Skips the prefix letter and the opening quote; scanQuoted then reads the digits up to the
    // closing quote.
    index += 2;
    String digits = scanQuoted('\'');
    int bits = hex ? 4 : 1;
    int count = digits.length() * bits;
    // The byte count rounds the bit count up, and bit starts at the number of padding bits so the
    // digits are right-aligned. E.g. B'101' gives 3 bits, one byte, start bit 5 and the byte 0x05;
    // X'ABC' gives 12 bits, two bytes, start bit 4 and the bytes 0x0A 0xBC.
    byte[] bytes = new byte[(count + 7) / 8];
    int bit = bytes.length * 8 - count;
    for (int i = 0; i < digits.length(); i++) {
      int d = Character.digit(digits.charAt(i), hex ? 16 : 2);
      // Character.digit returns -1 for a character outside the radix, e.g. 2 in a B'..' literal.
      if (d < 0)
        QueryError.throwInvalidBinaryChar(tokenPos);
      for (int k = bits - 1; k >= 0; k--, bit++)
        if ((d & (1 << k)) != 0)
          bytes[bit >> 3] |= (byte) (0x80 >>> (bit & 7));
    }
    binaryValue = bytes;
    token = hex ? 123 : 124;
  }

  private void scanNumber() {
    int start = index;
    boolean point = false;
    boolean exponent = false;
    while (index < length && chars[index] >= '0' && chars[index] <= '9')
      index++;
    if (index < length && chars[index] == '.') {
      point = true;
      index++;
      while (index < length && chars[index] >= '0' && chars[index] <= '9')
        index++;
      // A second point right after the fraction, as in 1.2.3, is rejected here instead of being
      // scanned as a separate dot token.
      if (index < length && chars[index] == '.')
        QueryError.throwMalformedDecimal(tokenPos);
    }
    // Marks where any exponent starts, so the underflow check below can test the digits written
    // before it.
    int mantissaEnd = index;
    if (index < length && (chars[index] == 'e' || chars[index] == 'E')) {
      exponent = true;
      index++;
      if (index < length && (chars[index] == '+' || chars[index] == '-'))
        index++;
      int digits = index;
      while (index < length && chars[index] >= '0' && chars[index] <= '9')
        index++;
      // An e with no digits after it, as in 1e or 1e+, is malformed.
      if (digits == index)
        QueryError.throwMalformedFloat(tokenPos);
    }
    // A letter or underscore stuck to the number, e.g. 12abc, is rejected instead of being split
    // into a number and a word.
    if (index < length && (Character.isLetter(chars[index]) || chars[index] == '_'))
      QueryError.throwMalformedFloat(tokenPos);
    String number = text.substring(start, index);
    if (exponent) {
      double d;
      try {
        d = Double.parseDouble(number);
      }
      catch (NumberFormatException e) {
        QueryError.throwMalformedFloat(tokenPos);
        return;
      }
      // Every literal with an exponent becomes a double (token 8); 1e400 parses to infinity and is
      // reported as overflow.
      if (Double.isInfinite(d))
        QueryError.throwNumericOverflow(tokenPos);
      // A zero result from a non-zero mantissa means the exponent pushed the value below the
      // smallest double, e.g. 1e-400; a written zero such as 0e5 stays allowed.
      if (d == 0.0 && new BigDecimal(text.substring(start, mantissaEnd)).signum() != 0)
        QueryError.throwNumericUnderflow(tokenPos);
      doubleValue = d;
      token = 8;
    }
    else if (point) {
      try {
        decimalValue = new BigDecimal(number);
      }
      catch (NumberFormatException e) {
        QueryError.throwMalformedDecimal(tokenPos);
      }
      token = 9;
    }
    else {
      try {
        longValue = Long.parseLong(number);
        // No sign is scanned here, so the value is never negative; e.g. 2147483647 is token 5 and
        // 2147483648 is token 6.
        token = longValue <= Integer.MAX_VALUE ? 5 : 6;
      }
      catch (NumberFormatException e) {
        // An integer too long for a long, e.g. 9223372036854775808, becomes a decimal token
        // instead of an error.
        decimalValue = new BigDecimal(number);
        token = 9;
      }
    }
  }
}
