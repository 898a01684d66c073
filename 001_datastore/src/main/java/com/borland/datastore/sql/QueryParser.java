package com.borland.datastore.sql;

import java.util.Locale;

/**
 * SQL parser that builds an AST tree, but does not plan its execution.
 * SQL syntax is determined by the dialect set on the parser.
 * @see com.borland.datastore.sql.SqlParserBase
 */

public class QueryParser  {

  /**
   * Binding strength by node tag, higher meaning tighter. Tags not set stay 0 and are never
   * wrapped in parentheses.
   */
  static int[] precedence =  new int[96];
  StringBuffer output;
  SqlDialect dialect;
  SqlParserBase grammar;
  boolean needsSpace;

  /* operator precedence by node tag, used to place parentheses */
  static {
    // For example, a tag-1 node under a tag-2 parent is wrapped, since 2 > 1. Of equal values only
    // a right operand is wrapped, as in a-(b-c). Tag 13 (||) binds as * and /.
    precedence[1] = 1;
    precedence[2] = 2;
    precedence[20] = 3;
    precedence[30] = 4;
    precedence[31] = 4;
    precedence[32] = 4;
    precedence[33] = 4;
    precedence[34] = 4;
    precedence[35] = 4;
    precedence[36] = 4;
    precedence[37] = 4;
    precedence[9] = 5;
    precedence[10] = 5;
    precedence[11] = 6;
    precedence[12] = 6;
    precedence[13] = 6;
    precedence[18] = 7;
    precedence[19] = 7;
  }

  /**
   * No dialect is set here. setDialect must run before generateSql, because quoting rules read the
   * dialect.
   */
  public QueryParser() {
    grammar = new SqlParserBase();
  }

  /**
   * Parse a query using grammar defined by SqlParserBase.
   * @param text a SQL query to be parsed
   * @return the resulting AST tree
   */
  public final AST parse(String text) {
    return grammar.parse(text, dialect);
  }

/**
   * Sets the SqlDialect object that guides the parser's lexical and syntax
   * processing.
   * @param dialect A SqlDialect describing the parser's required dialect
   * @param locale the locale passed on to the grammar
   *  @see com.borland.datastore.sql.SqlDialect
   */
  public final void setDialect(SqlDialect dialect, Locale locale) {
    this.dialect = dialect;
    grammar.setLocale(dialect, locale);
  }

  /**
   * Generate a SQL query text that matches the AST provided by a prior call
   * to parse().  Any appended identifier names are quoted as needed to meet the
   * current parser's SqlDialect.
   * @param ast the result of a prior call to parse(String text);
   */
  public final String generateSql(AST ast) {
    // The buffer and spacing flag are instance fields that are reset after each call. One parser
    // must not generate two statements at once.
    String result;
    output = new StringBuffer();
    appendNode(ast, 0);
    result =  output.toString();
    output = null;
    needsSpace = false;
    return result;
  }

  /**
   * precedence is the parent's binding strength, and 0 means no parent constraint. Tags 14-17 are
   * written in call form, as name(a,b).
   */
  private final void appendNode(AST ast, int precedence)  {
    int newPrecedence;
    if (ast.tag <= 17) {  /* binary operators */
      if (ast.tag >= 14) {
        appendToken(SqlParserBase.tokenText(ast.tag));
        appendRaw("(");
        appendNode(ast.args[0], 0);
        appendRaw(",");
        appendNode(ast.args[1], 0);
        appendToken(")");
      }
      else {
        newPrecedence = QueryParser.precedence[ast.tag];
        if (precedence > newPrecedence && newPrecedence > 0)
          appendToken("(");
        appendNode(ast.args[0], newPrecedence);
        appendToken(SqlParserBase.tokenText(ast.tag));
        appendNode(ast.args[1], newPrecedence + 1);
        if (precedence > newPrecedence && newPrecedence > 0)
          appendToken(")");
      }
    }
    else if (ast.tag <= 37) { /* unary operators */
      // Tags 21-29 are written in call form. Of the rest, tags up to 20 put the operator before
      // the operand and tags 30-37 put it after.
      if (ast.tag >= 21 && ast.tag <= 29) {
        appendToken(SqlParserBase.predicateText(ast.tag) + "(");
        appendNode(ast.args[0], 0);
        appendToken(")");
      }
      else {
        String token = SqlParserBase.predicateText(ast.tag);
        if (ast.tag <= 20)
          appendToken(token);
        newPrecedence = QueryParser.precedence[ast.tag];
        if (precedence > newPrecedence && newPrecedence > 0)
          appendToken("(");
        appendNode(ast.args[0], newPrecedence);
        if (precedence > newPrecedence && newPrecedence > 0)
          appendToken(")");
        if (ast.tag >= 30)
          appendToken(token);
      }
    }
    else if (ast.tag <= 55) {  /* literal values */
      switch (ast.tag) {
        case 39:
        case 40:
        case 41:
          appendToken(Integer.toString(ast.intValue));
          break;
        case 48:
          appendToken(ast.intValue==0 ? "FALSE" : "TRUE");
          break;
        case 50:
          appendKeywordOrValue(47, 71, ast.value);
          break;
        case 51:
          appendKeywordOrValue(48, 72, ast.value);
          break;
        case 52:
          appendKeywordOrValue(49, 73, ast.value);
          break;
        case 53:
          appendRaw("'");
          appendRaw(ast.value.toString().replace("'", "''"));
          appendRaw("'");
          break;
        default:
          appendToken(ast.value.toString());
          break;
      }
    }
    else if (ast.tag <= 60) {  /* special aggregates */
      // Tags 56-60 map onto keyword codes 95-99, so tag 58 writes keyword 97. The node ends here,
      // so nothing follows it.
      appendKeyword(ast.tag - 56 + 95);
      appendRaw("(");
      if (ast.args[0] == null)
        appendRaw("*");
      else {
        if (ast.intValue != 0) /* distinct */
          appendKeyword(80);
        appendNode(ast.args[0], 0);
      }
      appendToken(")");
      return;
    }
    else switch (ast.tag) {
      case 61:
        /* ast.intValue        -> distinct != 0            */
        /* ast.args[0]         -> fromList                 */
        /* ast.args[1]         -> selectList or 'null' if '*' used */
        /* ast.args[2]         -> whereTest                */
        /* ast.args[3]         -> groupbyList              */
        /* ast.args[4]         -> havingTest               */
        /* ast.args[5]         -> orderbyList              */
        appendKeyword(55);
        appendRaw(" ");
        if (ast.intValue != 0)
          appendRaw("DISTINCT ");
        if (ast.args[1] == null)
          appendRaw("*");
        else
          appendNode(ast.args[1], 0);
        appendRaw(" ");
        appendKeyword(56);
        appendNode(ast.args[0],0);
        if (ast.args[2] != null) {
          appendRaw(" ");
          appendKeyword(57);
          appendRaw(" ");
          appendNode(ast.args[2], 0);
        }
        if (ast.args[3] != null) {
          appendRaw(" ");
          appendKeyword(92);
          appendKeyword(93);
          appendNode(ast.args[3], 0);
        }
        if (ast.args[4] != null) {
          appendRaw(" ");
          appendKeyword(94);
          appendNode(ast.args[4], 0);
        }
        if (ast.args[5] != null) {
          appendKeyword(102);
          appendKeyword(93);
          appendNode(ast.args[5], 0);
        }
        break;
      case 66:
        /* either a nested node, or an index in the low 31 bits of intValue; */
        /* the high bit of intValue adds a trailing keyword                   */
        if (ast.args != null) {
          appendNode(ast.args[0], 0);
        }
        else {
          // The high bit is masked off before printing. For example, intValue 0x80000003 prints
          // "3" followed by keyword 90.
          int index = ast.intValue & 0x7FFFFFFF;
          appendToken(Integer.toString(index));
        }
        if ((ast.intValue & 0x80000000) != 0)
          appendKeyword(90);
        break;
      case 69:
        appendNode(ast.args[0], 0);
        if (ast.value != null) {
          appendRaw(" AS ");
          appendRaw(ast.value.toString());
        }
        break;
      case 80:
        appendNameParts(ast.nameCode, (Object[]) ast.value);
        break;
      case 81:
        appendQualifiedName(ast.nameCode, (Object[]) ast.value);
        break;
      case 82:
        QueryError.throwInternalParserError();
        break;
      case 83:
        appendKeyword(60);
        appendRaw("(");
        appendNode(ast.args[0], 0);
        appendRaw(",");
        appendNode(ast.args[1], 0);
        if (ast.args[2] != null) {
          appendRaw(",");
          appendNode(ast.args[2], 0);
        }
        appendToken(")");
        break;
      case 84:
        appendNode(ast.args[0], 0);
        for (int i = 1; i < ast.args.length; i++) {
          appendRaw(",");
          appendNode(ast.args[i], 0);
        }
        break;
      case 85:
        appendNameParts(ast.nameCode, (Object[]) ast.value);
        appendRaw("(");
        if (ast.args != null) {
          appendNode(ast.args[0], 0);
          for (int i = 1; i < ast.args.length; i++) {
            appendRaw(",");
            appendNode(ast.args[i], 0);
          }
        }
        appendToken(")");
        break;
      case 86:
        if (ast.value == null) {
          appendRaw("?");
        }
        else {
          appendRaw(":");
          appendName(ast.nameCode, true, ast.value);
        }
        break;
      case 87:
        appendNode(ast.args[0], 0);
        appendKeyword(91);
        appendNode(ast.args[1], 0);
        appendKeyword(23);
        appendNode(ast.args[2], 0);
        break;
      case 88:
        appendNode(ast.args[0], 0);
        appendKeyword(100);
        appendNode(ast.args[1], 0);
        if (ast.args[2] != null) {
          appendKeyword(101);
          appendNode(ast.args[2], 0);
        }
        break;
      default:
        QueryError.throwInternalParserError();
        break;
    }
  }

  private final void appendQualifiedName(int code, Object[] parts) {
    // parts[3] is cleared so that it is written last rather than first, then restored so the
    // caller's array ends unchanged. It is written with no dot before it.
    Object tail = parts[3];
    parts[3] = null;
    appendNameParts(code, parts);
    if (tail != null)
      appendName(code, true, tail);
    parts[3] = tail;
  }

  /**
   * Non-null parts are written from the highest index to the lowest, separated by dots, so {"col",
   * "tbl"} becomes tbl.col. Only the first part written gets up set to true.
   */
  private final void appendNameParts(int code, Object[] parts) {
    boolean first = true;
    for (int i = parts.length - 1; i >= 0; i--) {
      if (parts[i] != null)  {
        if (!first) {
          appendRaw(".");
        }
        appendName(code, first, parts[i]);
        first = false;
      }
    }
  }

  /**
   * Style 2 accepts lowercase letters and style 3 uppercase letters; any other style accepts any
   * letter. All styles accept digits, and accept _ or $ anywhere but first. An empty name never
   * needs quoting.
   */
  private final boolean needsQuoting(String name) {
    char[] buffer;
    boolean result = false;
    char ch;
    int style = dialect.getIdentifierStyle();
    buffer = name.toCharArray();
    switch (style) {
      case SqlDialect.LOWER_CASE:
        for (int i = 0; i < buffer.length; i++) {
          ch = buffer[i];
          if (!((ch == '_' || ch == '$') && i > 0)  &&
              !(ch >= '0' && ch <= '9') &&
              !Character.isLowerCase(ch)) {
            result = true;
            break;
          }
        }
        break;
      case SqlDialect.UPPER_CASE:
        for (int i = 0; i < buffer.length; i++) {
          ch = buffer[i];
          if (!((ch == '_' || ch == '$') && i > 0)  &&
              !(ch >= '0' && ch <= '9') &&
              !Character.isUpperCase(ch)) {
            result = true;
            break;
          }
        }
        break;
      default:
        for (int i = 0; i < buffer.length; i++) {
          ch = buffer[i];
          if (!((ch == '_' || ch == '$') && i > 0) &&
              !Character.isLetterOrDigit(ch)) {
            result = true;
            break;
          }
        }
        break;
    }
    return result;
  }

  private final  void appendName(int code, boolean up, Object obj) {
    String name = obj.toString();
    // A name is quoted when it matches a keyword, when the dialect rejects it, or when
    // needsQuoting flags it.
    if (!grammar.matchesKeyword(name) && dialect.isValidIdentifier(name) &&
        !needsQuoting(name)) {
      appendToken(name);
    }
    else {
      int style = dialect.getQuotedIdentifierStyle();
      // Style 0 cannot quote at all. Style 5 refuses only for the first part written, where up is
      // true.
      if (style == SqlDialect.NONE ||
          (style == SqlDialect.NOT_FIRST && up)) {
        QueryError.throwQuotedIdentifier(code, obj);
      }
      else {
        appendRaw("\"");
        appendToken(name);
        appendRaw("\"");
      }
    }
  }

  private final void appendKeywordOrValue(int token, int nullToken, Object value) {
    // A null value writes only the alternate keyword. Otherwise the keyword is followed by the
    // value in single quotes.
    if (value == null)
      appendKeyword(nullToken);
    else {
      appendKeyword(token);
      appendRaw(" '");
      appendRaw(value.toString());
      appendRaw("'");
    }
  }

  private final void appendKeyword(int token) {
    appendToken(ErrorText.tokenName(token));
  }

  /**
   * Never inserts a space and clears the spacing flag, so the next token joins directly.
   */
  private final void appendRaw(String value) {
    output.append(value);
    needsSpace = false;
  }

  /**
   * A space goes in only when the previous token ended in an identifier character or ')' and this
   * one starts with an identifier character or '(', or between two '-' (not a comment). For example,
   * "COUNT" then "(" gives "COUNT (". An empty token changes nothing.
   */
  private final void appendToken(String value) {
    char ch;
    if (value.length() == 0)
      return;
    ch = value.charAt(0);
    if (needsSpace && (Character.isJavaIdentifierPart(ch) || ch == '(')
        || ch == '-' && output.length() > 0 && output.charAt(output.length() - 1) == '-')
      output.append(" ");
    output.append(value);
    ch = value.charAt(value.length()-1);
    needsSpace = Character.isJavaIdentifierPart(ch) ||
            ch == ')';
  }
}
