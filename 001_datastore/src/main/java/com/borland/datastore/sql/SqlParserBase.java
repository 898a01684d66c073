/*
 * Turns SQL text into an AST by recursive descent over the token stream in the lexer field; every
 * parse method reads lexer.token and advances with next. parse sets the input, clears shared
 * state, accepts only a query starting with token 55, skips trailing 12 tokens and requires token
 * 126 at the end. Expressions descend by precedence from parseOrExpr through the and, not,
 * comparison, arithmetic, product and sign levels down to parseOperand and parsePrimary, and each
 * binary level is left-associative. Parameters and aggregates met while parsing are appended to
 * the shared outerRefs and aggregates lists, which the statement builders attach to the node they
 * create, so reset has to run between queries. Token mismatches are reported through expect and
 * QueryError together with a source position.
 */
package com.borland.datastore.sql;

import java.io.ByteArrayInputStream;
import java.util.Locale;

// a simple recursive descent parser

class SqlParserBase
{
  SqlParserBase() {}

  /**
   * Takes the current token only if it is an identifier (token 1); otherwise expect(1) reports the
   * mismatch and null comes back without consuming anything.
   */
  InternedString identifier()
  {
    if (lexer.token != 1)
    {
      expect(1);
      return null;
    }
    InternedString is = lexer.identifierValue;
    lexer.next();
    return is;
  }

  boolean matchesKeyword(String s)
  {
    return lexer.isKeyword(s);
  }

  void setLocale(SqlDialect d, Locale l)
  {
    lexer.setLocale(d, l);
  }

  /**
   * Gives word text for tokens that may act as words: an identifier's own text, fixed upper-case
   * text for tokens 114–119 and 60, and null for anything else, so callers compare it as
   * "FN".equals(text) to tolerate null.
   */
  String currentText()
  {
    if (lexer.token == 1)
      return lexer.identifierValue.toString();
    switch (lexer.token)
    {
      case 114:
        return "YEAR";
      case 115:
        return "MONTH";
      case 116:
        return "DAY";
      case 117:
        return "HOUR";
      case 118:
        return "MINUTE";
      case 119:
        return "SECOND";
      case 60:
        return "SUBSTRING";
      default:
        return null;
    }
  }

  /**
   * Optional token: consumes it and returns true only on a match; otherwise the stream is left
   * untouched.
   */
  boolean accept(int token)
  {
    if (lexer.token == token)
    {
      lexer.next();
      return true;
    }
    return false;
  }

  /**
   * Drops the per-query lists so parameters and aggregates from one parse do not carry over into
   * the next AST.
   */
  void reset()
  {
    outerRefs = null;
    aggregates = null;
  }

  private void expectError(int pos, int expected, int found)
  {
    QueryError.throwExpectedButFound(pos, ErrorText.tokenName(expected), ErrorText.tokenName(found));
  }

  /**
   * Consumes a required token, or reports which token was expected and which was found.
   */
  void expect(int token)
  {
    int pos;
    if (lexer.token == token)
      lexer.next();
    else
    { 
      pos = lexer.tokenPos;
      // Positions are compared by their bits above the low ten; if the current token is further on
      // there than the previous token's end, the error is placed at that end instead. Example:
      // tokenPos 5000 (>>>10 is 4) against lastTokenEnd 3000 (2) reports 3000, while 1100 against
      // 1050 (both 1) keeps 1100.
      if (pos >>> 10 > lexer.lastTokenEnd >>> 10)
        pos = lexer.lastTokenEnd;
      expectError(pos, token, lexer.token);
    }
  }

  /**
   * Accepts tokens 3, 4 and 5 and narrows longValue to int, so any high bits are dropped; the
   * finally block advances the lexer after the return value has been computed. For any other token
   * it reports that 5 was expected and yields 0.
   */
  int nextInt()
  {
    switch (lexer.token)
    {
      case 5:
      case 4:
      case 3:
        try
        {
          return (int) lexer.longValue;
        }
        finally
        {
          lexer.next();
        }
      default:
        expect(5);
        return 0;
    }
  }

  /**
   * The node's position is taken from the token 27 that separates the column from its value.
   */
  private AST parseAssignment()
  {
    AST column = parseColumn();
    int i = lexer.tokenPos;
    expect(27);
    return AST.newAssignment(i, column, parseValueOrDefault());
  }

  /**
   * A null return is how token 108 is represented in assignment and value lists; token 52 becomes
   * a literal with tag 38 and no value.
   */
  private AST parseValueOrDefault()
  {
    int i = lexer.tokenPos;
    if (lexer.token == 108)
    {
      lexer.next();
      return null;
    }
    if (lexer.token == 52)
    {
      lexer.next();
      return AST.newLiteral(i, 38, null, 0);
    }
    else
    {
      return parseArithmetic();
    }
  }

  private AST parseInsertSource()
  {
    // A nested select is parsed with topLevel false, so it takes no order-by clause and no
    // outerRefs.
    if (lexer.token == 55)
      return parseSelect(false);
    // Otherwise it requires 109 and 13, then one or more values separated by token 11, then 14.
    expect(109);
    expect(13);
    ASTList values = ASTList.obtain();
    values.add(parseValueOrDefault());
    for (; lexer.token == 11; values.add(parseValueOrDefault()))
      lexer.next();

    expect(14);
    return AST.newValueList(values);
  }

  private AST parseColumn()
  {
    return parseColumnRef();
  }

  private AST parseTargetTable()
  {
    return parseTableRef(false);
  }

  /**
   * The caller leaves the lexer on the statement's first token, which is skipped unchecked;
   * outerRefs holds the parameters gathered since the last reset, including any in the 57
   * condition.
   */
  AST parseDelete()
  {
    int i = lexer.tokenPos;
    lexer.next();
    expect(56);
    AST table = parseTargetTable();
    AST where = null;
    if (lexer.token == 57)
    {
      lexer.next();
      where = parseOrExpr();
    }
    return AST.newDelete(i, table, where, outerRefs);
  }

  /**
   * At least one assignment is required, with further ones separated by token 11; the optional 57
   * condition follows them.
   */
  AST parseUpdate()
  {
    int i = lexer.tokenPos;
    lexer.next();
    AST table = parseTargetTable();
    expect(106);
    ASTList assignments = ASTList.obtain();
    assignments.add(parseAssignment());
    for (; lexer.token == 11; assignments.add(parseAssignment()))
      lexer.next();

    AST where = null;
    if (lexer.token == 57)
    {
      lexer.next();
      where = parseOrExpr();
    }
    return AST.newUpdate(i, table, assignments, where, outerRefs);
  }

  /**
   * Token 108 must be followed by 109 and leaves the source null. Anything else is parsed by
   * parseInsertSource.
   */
  AST parseInsert()
  {
    int i = lexer.tokenPos;
    lexer.next();
    expect(104);
    AST table = parseTargetTable();
    ASTList columns = null;
    // An optional parenthesised column list needs at least one column between 13 and 14.
    if (lexer.token == 13)
    {
      lexer.next();
      columns = ASTList.obtain();
      columns.add(parseColumn());
      for (; lexer.token == 11; columns.add(parseColumn()))
        lexer.next();

      expect(14);
    }
    AST source = null;
    if (lexer.token != 108)
      source = parseInsertSource();
    else
    {
      lexer.next();
      expect(109);
    }
    return AST.newInsert(i, table, columns, source, outerRefs);
  }

  /**
   * Tokens 137, 138 and 139 give join types 2, 4 and 3, each optionally followed by 141; token 136
   * is required in every case, and 0 is returned when none of the three is present.
   */
  int parseJoinType()
  {
    int joinType = 0;
    if (lexer.token == 137)
    {
      joinType = 2;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 138)
    {
      joinType = 4;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 139)
    {
      joinType = 3;
      lexer.next();
      accept(141);
    }
    expect(136);
    return joinType;
  }

  /**
   * qualKind records where the join was qualified: 1 for a leading 143, 3 for a 87 condition, 2 for a 144
   * list. Exactly one is allowed.
   */
  private AST parseTableRef(boolean allowAlias)
  {
    int joinType = 0;
    int qualKind = 0;
    ASTList usingColumns = null;
    AST onCondition = null;
    // After 146, the word OJ makes the whole reference inside the braces one table ref closed by
    // 147; otherwise 147 must follow at once.
    if (lexer.token == 146)
    {
      lexer.next();
      if ("OJ".equals(currentText()))
      {
        lexer.next();
        AST ast = parseTableRef(allowAlias);
        expect(147);
        return ast;
      }
      expect(147);
    }
    AST left;
    AST right;
    // A parenthesised reference recurses, so nested joins can be grouped.
    if (lexer.token == 13)
    {
      lexer.next();
      left = parseTableRef(allowAlias);
      expect(14);
    }
    else
    {
      left = parseTableName(allowAlias);
    }
    // Tokens 135 and 136 form join type 1 with qualKind 0 and return at once, so no 87 or 144
    // clause is read for it.
    if (lexer.token == 135)
    {
      lexer.next();
      expect(136);
      AST crossed = parseTableRef(allowAlias);
      // The join's position is read after the right side has been parsed, so it points past the
      // join; the same holds for the final newJoin.
      return AST.newJoin(lexer.tokenPos, 0, 1, left, crossed, null, null);
    }
    if (lexer.token == 143)
    {
      qualKind = 1;
      lexer.next();
    }
    if (lexer.token == 137)
    {
      joinType = 2;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 138)
    {
      joinType = 4;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 139)
    {
      joinType = 3;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 140)
    {
      joinType = 1;
      lexer.next();
    }
    else
    if (lexer.token == 142)
    {
      joinType = 5;
      lexer.next();
    }
    // An explicit join type must be followed by 136, while a bare 136 alone means type 1.
    if (joinType != 0)
      expect(136);
    else
    if (lexer.token == 136)
    {
      lexer.next();
      joinType = 1;
    }
    // With no join keyword the plain left reference is returned.
    if (joinType == 0)
      return left;
    // The right side recurses, so chained joins nest to the right: "a J b J c" yields join(a,
    // join(b, c)).
    right = parseTableRef(allowAlias);
    if (lexer.token == 87)
    {
      if (qualKind != 0)
        QueryError.throwJoinTooMany(lexer.tokenPos);
      qualKind = 3;
      lexer.next();
      onCondition = parseOrExpr();
    }
    else
    if (lexer.token == 144)
    {
      if (qualKind != 0)
        QueryError.throwJoinTooMany(lexer.tokenPos);
      qualKind = 2;
      lexer.next();
      expect(13);
      usingColumns = parseColumnList();
      expect(14);
    }
    if (qualKind == 0)
      QueryError.throwJoinMissingKeyword(lexer.tokenPos);
    return AST.newJoin(lexer.tokenPos, qualKind, joinType, left, right, usingColumns, onCondition);
  }

  /**
   * Skips the leading token and collects one or more table refs without aliases, separated by 11,
   * into a from-list node.
   */
  final AST parseLock()
  {
    int i = lexer.tokenPos;
    lexer.next();
    ASTList tables = ASTList.obtain();
    tables.add(parseTableRef(false));
    for (; lexer.token == 11; tables.add(parseTableRef(false)))
      lexer.next();

    return AST.newFromList(i, tables);
  }

  /**
   * Allows at most three dot-separated parts. "a.b.c" gives table=c, schema=b, catalog=a, and a fourth
   * part throws. A trailing alias is read only when allowAlias is set, with or without 59.
   */
  private AST parseTableName(boolean allowAlias)
  {
    int i = lexer.tokenPos;
    InternedString table = identifier();
    InternedString schema = null;
    InternedString catalog = null;
    // Each dot shifts the names one place: after "a.b" schema is a and table is b; the catalog
    // check before shifting rejects a fourth part.
    for (; lexer.token == 10; table = identifier())
    {
      if (catalog != null)
        QueryError.throwInvalidTableRef(lexer.tokenPos);
      lexer.next();
      catalog = schema;
      schema = table;
      // The position moves to the last part read.
      i = lexer.tokenPos;
    }

    InternedString alias = null;
    // An alias is either a bare identifier or 59 followed by one.
    if (allowAlias && (lexer.token == 1 || lexer.token == 59))
    {
      if (lexer.token == 59)
        lexer.next();
      alias = identifier();
    }
    return AST.newTableRef(i, table, schema, catalog, alias);
  }

  /**
   * Entered on token 13; empty parentheses give an empty argument list, and q1 to q3 pass through
   * the qualifier chain from parseColumnRef as table, schema and catalog.
   */
  private AST parseFunctionArgs(int i, InternedString name, InternedString q1, InternedString q2, InternedString q3)
  {
    lexer.next();
    ASTList args = ASTList.obtain();
    if (lexer.token != 14)
    {
      args.add(parseArithmetic());
      for (; lexer.token == 11; args.add(parseArithmetic()))
        lexer.next();

      expect(14);
    }
    return AST.newFunctionCall(i, name, q1, q2, q3, args);
  }

  /**
   * Allows at most four parts. "a.b.c.d" gives column=d, table=c, schema=b, catalog=a. After a dot, token
   * 32 becomes ASTERISK and ends the chain.
   */
  private AST parseColumnRef()
  {
    int i = lexer.tokenPos;
    InternedString table = null;
    InternedString schema = null;
    InternedString catalog = null;
    InternedString column = identifier();
    for (; lexer.token == 10; column = identifier())
    {
      lexer.next();
      // The check runs after the dot is consumed, so a fifth part is reported at the token
      // following the fourth dot.
      if (catalog != null)
        QueryError.throwInvalidColumnRef(lexer.tokenPos);
      catalog = schema;
      schema = table;
      table = column;
      i = lexer.tokenPos;
      if (lexer.token == 32)
      {
        column = InternedString.starType;
        lexer.next();
        break;
      }
    }

    // A following 13 turns the name into a function call only when lexer.functions is non-null;
    // otherwise 13 is left for the caller.
    if (lexer.token == 13 && lexer.functions != null)
      return parseFunctionArgs(i, column, table, schema, catalog);
    else
      return AST.newColumnRef(i, column, table, schema, catalog);
  }

  /**
   * Adjacent string tokens are joined into one literal with tag 53: two string tokens 'ab' and
   * 'cd' give "abcd".
   */
  private AST parseStringLiteral()
  {
    int i = lexer.tokenPos;
    Object text = null;
    for (; lexer.token == 2; lexer.next())
      if (text == null)
        text = lexer.stringValue;
      else
        text = String.valueOf(text).concat(String.valueOf(lexer.stringValue));

    return AST.newLiteral(i, 53, text, 0);
  }

  /**
   * Maps one literal token to a literal node: the tag goes in the second argument and an int
   * payload in the fourth. For example 54 and 53 both give tag 48, with int 0 and 1.
   */
  final AST parsePrimary()
  {
    int i = lexer.tokenPos;
    AST literal = null;
    switch(lexer.token)
    {
      default:
        QueryError.throwInvalidExpressionStart(i, ErrorText.tokenName(lexer.token));
        return null;

      case 2:
        return parseStringLiteral();

      case 54:
        literal = AST.newLiteral(i, 48, null, 0);
        lexer.next();
        break;

      case 53:
        literal = AST.newLiteral(i, 48, null, 1);
        lexer.next();
        break;

      // Integer tokens are narrowed to int and stored in the int slot with tag 41; parseOrderItem
      // relies on that tag to spot ordinals.
      case 3:
      case 4:
      case 5:
        literal = AST.newLiteral(i, 41, null, (int) lexer.longValue);
        lexer.next();
        break;

      case 6:
        literal = AST.newLiteral(i, 42, new Long(lexer.longValue), 0);
        lexer.next();
        break;

      // doubleValue is narrowed to Float for token 7 but kept as a Double for token 8.
      case 7:
        literal = AST.newLiteral(i, 43, new Float(lexer.doubleValue), 0);
        lexer.next();
        break;

      case 8:
        literal = AST.newLiteral(i, 44, new Double(lexer.doubleValue), 0);
        lexer.next();
        break;

      case 9:
        literal = AST.newLiteral(i, 47, lexer.decimalValue, 0);
        lexer.next();
        break;

      // Binary tokens are wrapped in a stream and carry int 1.
      case 123:
      case 124:
        literal = AST.newLiteral(i, 49, new ByteArrayInputStream(lexer.binaryValue), 1);
        lexer.next();
        break;

      case 71:
        literal = AST.newLiteral(i, 50, null, 0);
        lexer.next();
        break;

      case 72:
        literal = AST.newLiteral(i, 51, null, 0);
        lexer.next();
        break;

      case 73:
        literal = AST.newLiteral(i, 52, null, 0);
        lexer.next();
        break;

      // Tokens 49, 48 and 47 need a string token after them and give tags 52, 51 and 50, the same
      // tags as the bare tokens 73, 72 and 71.
      case 49:
        lexer.next();
        expect(2);
        literal = AST.newLiteral(i, 52, lexer.stringValue, 0);
        break;

      case 48:
        lexer.next();
        expect(2);
        literal = AST.newLiteral(i, 51, lexer.stringValue, 0);
        break;

      case 47:
        lexer.next();
        expect(2);
        literal = AST.newLiteral(i, 50, lexer.stringValue, 0);
        break;
      }
    return literal;
  }

  /**
   * Lists are created lazily, so null means that no parameter or aggregate has been seen.
   */
  private void addOuterRef(AST ast)
  {
    if (outerRefs == null)
      outerRefs = ASTList.obtain();
    outerRefs.add(ast);
  }

  private void addAggregate(AST ast)
  {
    if (aggregates == null)
      aggregates = ASTList.obtain();
    aggregates.add(ast);
  }

  /**
   * Maps tokens 67 and 68 to unary codes 21 and 22, and both 69 and 70 to 23; parseOperand calls
   * it only for these four, so -1 does not come back from there.
   */
  private int functionCode(int token)
  {
    switch (token)
    {
      default:
        return -1;

      case 67:
        return 21;

      case 68:
        return 22;

      case 69:
      case 70:
        return 23;
      }
  }

  /**
   * Tokens 114–119 map to codes 24–29, with 120 sharing 27 and 121 sharing 28; -1 makes
   * parseOperand report an invalid extract. The escaped YEAR to SECOND functions build the same
   * codes.
   */
  private int timeUnitCode(int token)
  {
    switch (token)
    {
      default:
        return -1;

      case 114:
        return 24;

      case 115:
        return 25;

      case 116:
        return 26;

      case 117:
      case 120:
        return 27;

      case 118:
      case 121:
        return 28;

      case 119:
        return 29;
      }
  }

  /**
   * Token 122 is routed here and always reported as an invalid expression start at the current
   * position.
   */
  AST parseCast()
  {
    QueryError.throwInvalidExpressionStart(lexer.tokenPos, ErrorText.tokenName(122));
    return null;
  }

  /**
   * Tokens 95–99 arrive as types 56–60. Only type 60 accepts 32 in place of an argument, which
   * leaves ast null. 80 sets distinct to 1, while 79 is consumed with no effect.
   */
  private AST parseAggregate(int funcType)
  {
    int pos = lexer.tokenPos;
    lexer.next();
    expect(13);
    AST ast = null;
    int distinct = 0;
    if (funcType == 60 && lexer.token == 32)
    {
      lexer.next();
    }
    else
    {
      if (lexer.token == 79)
      {
        lexer.next();
      }
      else
      if (lexer.token == 80)
      {
        lexer.next();
        distinct = 1;
      }
      ast = parseArithmetic();
    }
    expect(14);
    return AST.newAggregate(pos, funcType, distinct, ast);
  }

  /**
   * Called after 146 has been consumed, and the caller expects 147 afterwards. FN introduces a
   * named function; T, D and TS take one string giving tags 51, 50 and 52; any other word is
   * reported as expected end of query.
   */
  private AST parseEscapedFunction(int i)
  {
    String word = currentText();
    lexer.next();
    if ("FN".equals(word))
    {
      // String.valueOf turns a null word into "null", which matches none of the names, so no
      // branch runs and result stays null.
      String name = String.valueOf(currentText());
      lexer.next();
      expect(13);
      // The single-space literal becomes the trim characters for LTRIM and RTRIM; the functions
      // with two or three arguments replace it with parsed ones separated by 11.
      AST arg1 = AST.newLiteral(i, 53, " ", 0);
      AST result = null;
      if (name.equals("LCASE"))
        result = AST.newUnary(i, 21, parseArithmetic());
      else
      if (name.equals("UCASE"))
        result = AST.newUnary(i, 22, parseArithmetic());
      else
      if (name.equals("LENGTH"))
        result = AST.newUnary(i, 23, parseArithmetic());
      else
      if (name.equals("LTRIM"))
        result = AST.newBinary(i, 16, arg1, parseArithmetic());
      else
      if (name.equals("RTRIM"))
        result = AST.newBinary(i, 17, arg1, parseArithmetic());
      else
      if (name.equals("LOCATE"))
      {
        arg1 = parseArithmetic();
        expect(11);
        AST arg2 = parseArithmetic();
        result = AST.newBinary(i, 14, arg1, arg2);
      }
      else
      if (name.equals("SUBSTRING"))
      {
        arg1 = parseArithmetic();
        expect(11);
        AST arg2 = parseArithmetic();
        expect(11);
        AST arg3 = parseArithmetic();
        result = AST.newSubstring(i, arg1, arg2, arg3);
      }
      else
      if (name.equals("CONCAT"))
      {
        arg1 = parseArithmetic();
        expect(11);
        AST arg2 = parseArithmetic();
        result = AST.newBinary(i, 13, arg1, arg2);
      }
      else
      if (name.equals("CURDATE"))
        result = AST.newLiteral(i, 50, null, 0);
      else
      if (name.equals("CURTIME"))
        result = AST.newLiteral(i, 51, null, 0);
      else
      if (name.equals("NOW"))
        result = AST.newLiteral(i, 52, null, 0);
      else
      if (name.equals("DAYOFMONTH"))
        result = AST.newUnary(i, 26, parseArithmetic());
      else
      if (name.equals("MONTH"))
        result = AST.newUnary(i, 25, parseArithmetic());
      else
      if (name.equals("YEAR"))
        result = AST.newUnary(i, 24, parseArithmetic());
      else
      if (name.equals("HOUR"))
        result = AST.newUnary(i, 27, parseArithmetic());
      else
      if (name.equals("MINUTE"))
        result = AST.newUnary(i, 28, parseArithmetic());
      else
      if (name.equals("SECOND"))
        result = AST.newUnary(i, 29, parseArithmetic());
      expect(14);
      return result;
    }
    if ("T".equals(word))
    {
      expect(2);
      return AST.newLiteral(i, 51, lexer.stringValue, 0);
    }
    if ("D".equals(word))
    {
      expect(2);
      return AST.newLiteral(i, 50, lexer.stringValue, 0);
    }
    if ("TS".equals(word))
    {
      expect(2);
      return AST.newLiteral(i, 52, lexer.stringValue, 0);
    }
    else
    {
      QueryError.throwEndOfQueryExpected(lexer.tokenPos);
      return null;
    }
  }

  /**
   * Handles the keyword forms, parameters, parentheses and column refs; any other token falls
   * through to parsePrimary.
   */
  private AST parseOperand()
  {
    AST trimChars = null;
    AST trimSource = null;
    int i = lexer.tokenPos;
    switch (lexer.token)
    {
    default:
      return parsePrimary();

    case 63:
      lexer.next();
      expect(13);
      int trimKind;
      // Tokens 64, 65 and 66 choose trim kinds 16, 17 and 15, and kind 15 is also used when no
      // such token is present.
      if (64 <= lexer.token && lexer.token <= 66)
      {
        trimKind = 15;
        if (lexer.token == 64)
          trimKind = 16;
        else
        if (lexer.token == 65)
          trimKind = 17;
        lexer.next();
      } else
      {
        trimKind = 15;
      }
      trimChars = null;
      trimSource = null;
      // The first expression is the trim characters only if 56 follows; otherwise it is the source
      // and the characters default to one space, so TRIM(x) gives binary(15, " ", x).
      trimChars = parseArithmetic();
      if (lexer.token == 56)
      {
        expect(56);
        trimSource = parseArithmetic();
      } else
      {
        trimSource = trimChars;
        trimChars = AST.newLiteral(i, 53, " ", 0);
      }
      expect(14);
      return AST.newBinary(i, trimKind, trimChars, trimSource);

    // Builds the same binary code 14 as the escaped LOCATE function, with pattern and text
    // separated by token 62.
    case 35:
      lexer.next();
      expect(13);
      AST pattern = parseArithmetic();
      expect(62);
      AST text = parseArithmetic();
      expect(14);
      return AST.newBinary(i, 14, pattern, text);

    // The start value follows 56; a length is read only after 61 and is null otherwise.
    case 60:
      lexer.next();
      expect(13);
      AST substringSource = parseArithmetic();
      expect(56);
      AST substringStart = parseArithmetic();
      AST substringLength = null;
      if (lexer.token == 61)
      {
        lexer.next();
        substringLength = parseArithmetic();
      }
      expect(14);
      return AST.newSubstring(i, substringSource, substringStart, substringLength);

    case 67:
    case 68:
    case 69:
    case 70:
      int code = functionCode(lexer.token);
      lexer.next();
      expect(13);
      AST operand = parseArithmetic();
      expect(14);
      return AST.newUnary(i, code, operand);

    // Escaped syntax in braces: 146 starts it and 147 must close it.
    case 146:
      lexer.next();
      AST escaped = parseEscapedFunction(i);
      expect(147);
      return escaped;

    case 113:
      lexer.next();
      expect(13);
      int unit = timeUnitCode(lexer.token);
      if (unit < 0)
        QueryError.throwInvalidExtract(lexer.tokenPos);
      lexer.next();
      expect(56);
      AST extractSource = parseArithmetic();
      expect(14);
      return AST.newUnary(i, unit, extractSource);

    // Parameter tokens 18 (unnamed) and 21 followed by an identifier are both recorded in
    // outerRefs in the order they are met.
    case 18:
      lexer.next();
      AST param = AST.newParameter(i, null);
      addOuterRef(param);
      return param;

    case 21:
      lexer.next();
      AST namedParam = AST.newParameter(i, identifier());
      addOuterRef(namedParam);
      return namedParam;

    // A parenthesised operand is a full boolean expression, starting again at the lowest
    // precedence.
    case 13:
      lexer.next();
      AST inner = parseOrExpr();
      expect(14);
      return inner;

    case 122:
      return parseCast();

    case 1:
      return parseColumnRef();

    // Aggregate tokens 95–99 become types 56–60 (95 gives 56, 99 gives 60), and each one is
    // recorded in aggregates.
    case 99:
    case 98:
    case 97:
    case 96:
    case 95:
      AST aggregate = parseAggregate((lexer.token - 95) + 56);
      addAggregate(aggregate);
      return aggregate;
    }
  }

  /**
   * Sign tokens 30 and 31 become unary codes 18 and 19, and a sign binds to a single operand:
   * "-a*b" parses as (-a)*b. A second sign reaches parsePrimary and is reported as an invalid
   * start.
   */
  private AST parseSignedOperand()
  {
    AST ast;
    if (lexer.token == 30 || lexer.token == 31)
    {
      int op = lexer.token != 30 ? 19 : 18;
      int pos = lexer.tokenPos;
      lexer.next();
      AST operand = parseOperand();
      ast = AST.newUnary(pos, op, operand);
    } else
    {
      ast = parseOperand();
    }
    return ast;
  }

  /**
   * Operator tokens 32, 33 and 34 become codes 11, 12 and 13 via OPERATOR_OFFSET; chains build to
   * the left, so a*b/c gives ((a*b)/c).
   */
  private AST parseProduct()
  {
    AST ast = parseSignedOperand();
    while (lexer.token == 34 || lexer.token == 32 || lexer.token == 33) 
    {
      int op = lexer.token + OPERATOR_OFFSET;
      int pos = lexer.tokenPos;
      lexer.next();
      AST right = parseSignedOperand();
      ast = AST.newBinary(pos, op, ast, right);
    }
    return ast;
  }

  /**
   * Tokens 30 and 31 become codes 9 and 10, again built to the left, so they bind more loosely
   * than parseProduct's operators.
   */
  AST parseArithmetic()
  {
    AST ast = parseProduct();
    while (lexer.token == 30 || lexer.token == 31) 
    {
      int op = lexer.token + OPERATOR_OFFSET;
      int pos = lexer.tokenPos;
      lexer.next();
      AST right = parseProduct();
      ast = AST.newBinary(pos, op, ast, right);
    }
    return ast;
  }

  /**
   * Entered on 91 or 100, or after a 58; if neither follows, expect(91) reports it.
   */
  private AST parseBetweenOrLike(int pos, AST ast)
  {
    if (lexer.token == 91)
    {
      lexer.next();
      AST low = parseArithmetic();
      // The 23 between the bounds is taken here, before parseAndExpr could read it as a
      // conjunction, because parseArithmetic stops at 23.
      expect(23);
      AST high = parseArithmetic();
      ast = AST.newBetween(pos, ast, low, high);
    } else
    if (lexer.token == 100)
    {
      lexer.next();
      AST pattern = parseArithmetic();
      AST escape = null;
      int braced = 0;
      // A 146 brace makes both 101 with its escape expression and a closing 147 mandatory; without
      // braces the escape is optional.
      if (lexer.token == 146)
      {
        lexer.next();
        braced = 1;
      }
      if (lexer.token == 101)
      {
        lexer.next();
        escape = parseArithmetic();
      } else
      if (braced != 0)
        expect(101);
      if (braced != 0)
        expect(147);
      ast = AST.newLike(pos, ast, pattern, escape);
    } else
    {
      expect(91);
    }
    return ast;
  }

  /**
   * At most one comparison operator is read per level, so a second one ends the expression for the
   * caller.
   */
  private AST parseComparison()
  {
    AST ast = parseArithmetic();
    int pos = lexer.tokenPos;
    // Tokens 24–29 become comparison codes 3–8.
    if (lexer.token >= 24 && lexer.token <= 29)
    {
      int op = lexer.token + OPERATOR_OFFSET;
      lexer.next();
      AST right = parseArithmetic();
      ast = AST.newComparison(pos, op, ast, right);
    } else
    if (lexer.token == 81)
    {
      lexer.next();
      boolean negated = false;
      int code = -1;
      if (lexer.token == 58)
      {
        lexer.next();
        negated = true;
      }
      // After 81, an optional 58 selects negated codes: 53, 54, 52 and 82 give 30–33, or 34–37
      // when negated. Any other token reports that 52 was expected; the token is consumed either
      // way.
      switch (lexer.token)
      {
      case 53:
        code = !negated ? 30 : 34;
        break;

      case 54:
        code = !negated ? 31 : 35;
        break;

      case 52:
        code = !negated ? 32 : 36;
        break;

      case 82:
        code = !negated ? 33 : 37;
        break;

      default:
        expect(52);
        break;
      }
      lexer.next();
      ast = AST.newUnary(pos, code, ast);
    } else
    if (lexer.token == 91 || lexer.token == 100)
      ast = parseBetweenOrLike(pos, ast);
    else
    if (lexer.token == 58)
    {
      // A 58 here must lead to a between or like, which is then wrapped in unary code 20.
      lexer.next();
      ast = AST.newUnary(lexer.tokenPos, 20, parseBetweenOrLike(pos, ast));
    } else
    if (lexer.token == 62)
    {
      // An IN list becomes an OR chain (code 1) of comparisons with code 6, all sharing the same
      // left node: with items a, b and c it gives ((x6a OR x6b) OR x6c).
      AST left = ast;
      lexer.next();
      expect(13);
      AST item = parseOrExpr();
      ast = AST.newComparison(pos, 6, left, item);
      while (lexer.token != 14) 
      {
        expect(11);
        item = parseOrExpr();
        AST equals = AST.newComparison(pos, 6, left, item);
        ast = AST.newBinary(lexer.tokenPos, 1, ast, equals);
      }
      expect(14);
    }
    return ast;
  }

  /**
   * A single leading 58 wraps one comparison in unary code 20.
   */
  private AST parseNotOperand()
  {
    AST ast;
    if (lexer.token == 58)
    {
      int pos = lexer.tokenPos;
      lexer.next();
      AST operand = parseComparison();
      ast = AST.newUnary(pos, 20, operand);
    } else
    {
      ast = parseComparison();
    }
    return ast;
  }

  /**
   * Conjunctions (token 23, code 2) build to the left and bind tighter than the disjunctions above
   * them.
   */
  private AST parseAndExpr()
  {
    AST ast = parseNotOperand();
    while (lexer.token == 23) 
    {
      int pos = lexer.tokenPos;
      lexer.next();
      AST right = parseNotOperand();
      ast = AST.newBinary(pos, 2, ast, right);
    }
    return ast;
  }

  /**
   * The lowest precedence level: disjunctions (token 22, code 1) build to the left.
   */
  private AST parseOrExpr()
  {
    AST ast = parseAndExpr();
    while (lexer.token == 22) 
    {
      int pos = lexer.tokenPos;
      lexer.next();
      AST right = parseAndExpr();
      ast = AST.newBinary(pos, 1, ast, right);
    }
    return ast;
  }

  private AST parseOrderItem()
  {
    int pos = lexer.tokenPos;
    AST ast = parseOrExpr();
    int ordinal = 0;
    AST expr = ast;
    // A plain integer literal is an ordinal: an item written as 2 gives ordinal 2 with a null
    // expression.
    if (ast.tag == 41)
    {
      ordinal = ast.intValue;
      expr = null;
    }
    boolean descending = false;
    // Token 89 is consumed without effect, token 90 makes the item descending, and ascending is
    // the default.
    if (lexer.token == 89 || lexer.token == 90)
    {
      if (lexer.token == 90)
        descending = true;
      lexer.next();
    }
    return AST.newOrderItem(pos, expr, ordinal, descending);
  }

  /**
   * An alias follows either directly as an identifier or after 59.
   */
  private AST parseSelectItem()
  {
    int pos = lexer.tokenPos;
    AST ast = parseOrExpr();
    InternedString alias = null;
    if (lexer.token == 1)
      alias = identifier();
    else
    if (lexer.token == 59)
    {
      lexer.next();
      alias = identifier();
    }
    return AST.newSelectItem(pos, alias, ast);
  }

  /**
   * Reads one or more column refs separated by 11.
   */
  final ASTList parseColumnList()
  {
    ASTList columns = ASTList.obtain();
    AST column = parseColumnRef();
    for (columns.add(column); lexer.token == 11; columns.add(column))
    {
      lexer.next();
      column = parseColumnRef();
    }

    return columns;
  }

  /**
   * Clause order is fixed: select items, 56, table list, 57, 92 93, 94, then 102 93, the last only
   * when topLevel is set. Token 80 sets distinct=1, and a lone 32 leaves the item list empty.
   */
  final AST parseSelect(boolean topLevel)
  {
    ASTList groupBy = null;
    int distinct = 0;
    int pos = lexer.tokenPos;
    lexer.next();
    if (lexer.token == 79)
      lexer.next();
    else
    if (lexer.token == 80)
    {
      distinct = 1;
      lexer.next();
    }
    ASTList items = ASTList.obtain();
    if (lexer.token == 32)
    {
      lexer.next();
    } else
    {
      items.add(parseSelectItem());
      for (; lexer.token == 11; items.add(parseSelectItem()))
        lexer.next();

    }
    expect(56);
    ASTList from = ASTList.obtain();
    from.add(parseTableRef(true));
    for (; lexer.token == 11; from.add(parseTableRef(true)))
      lexer.next();

    AST where = null;
    if (lexer.token == 57)
    {
      lexer.next();
      where = parseOrExpr();
    }
    if (lexer.token == 92)
    {
      lexer.next();
      expect(93);
      groupBy = parseColumnList();
    }
    AST having = null;
    if (lexer.token == 94)
    {
      lexer.next();
      having = parseOrExpr();
    }
    ASTList orderBy = null;
    if (topLevel && lexer.token == 102)
    {
      lexer.next();
      expect(93);
      ASTList orderItems = ASTList.obtain();
      orderItems.add(parseOrderItem());
      for (; lexer.token == 11; orderItems.add(parseOrderItem()))
        lexer.next();

      orderBy = orderItems;
    }
    // outerRefs is attached only at top level, so a nested select gets null; aggregates is passed
    // at every level.
    return AST.newSelect(pos, distinct, items, from, where, groupBy, having, orderBy, !topLevel ? null : outerRefs, aggregates);
  }

  final AST parseTopSelect()
  {
    return parseSelect(true);
  }

  /**
   * If the query does not start with 55, expect(55) reports it and the AST would be null.
   */
  AST parse(String sql, SqlDialect dialect)
  {
    AST ast;
    lexer.setInput(sql, dialect);
    reset();
    switch (lexer.token)
    {
      case 55:
        ast = parseTopSelect();
        break;
      default:
        expect(55);
        ast = null;
        break;
    }
    // Any number of trailing 12 tokens are skipped before 126 is required.
    while(lexer.token == 12) 
      lexer.next();
    if (lexer.token != 126)
      QueryError.throwEndOfQueryExpected(lexer.tokenPos);
    // Clearing again stops the parser from holding the lists once they have been handed to the
    // returned AST.
    reset();
    return ast;
  }

  /**
   * A token plus this offset gives an operator node code, and tokenText subtracts it to go back:
   * 30 gives 9, and tokenText(9) gives the name of 30.
   */
  static final int OPERATOR_OFFSET = -21;
  /**
   * Token source shared by all parse methods; it holds the current token, its position, the end of
   * the previous token and the literal values.
   */
  ErrorText lexer = new ErrorText();
  /**
   * Parameter nodes collected since the last reset.
   */
  ASTList outerRefs;
  /**
   * Aggregate nodes collected since the last reset.
   */
  ASTList aggregates;

  /**
   * Turns a unary node code back into display text; codes outside the handled sets raise an
   * internal parser error.
   */
  static String predicateText(int code)
  {
    int token = 0;
    if (code >= 30)
    {
      switch (code)
      {
        case 30:
        case 34:
          token = 53;
          break;

        case 31:
        case 35:
          token = 54;
          break;

        case 32:
        case 36:
          token = 52;
          break;

        case 33:
        case 37:
          token = 82;
          break;

        default:
          QueryError.throwInternalParserError();
          break;
      }
      // Codes below 34 read "IS " and 34–37 read "IS NOT ", so code 35 gives "IS NOT " followed by
      // the name of token 54.
      return String.valueOf(code < 34 ? "IS " : "IS NOT ").concat(String.valueOf(String.valueOf(ErrorText.tokenName(token))));
    }
    // Codes 18–23 go back to tokens 30, 31, 58, 67, 68 and 69.
    switch (code)
    {
    case 18:
      token = 30;
      break;

    case 19:
      token = 31;
      break;

    case 20:
      token = 58;
      break;

    case 21:
      token = 67;
      break;

    case 22:
      token = 68;
      break;

    case 23:
      token = 69;
      break;

    default:
      QueryError.throwInternalParserError();
      break;
    }
    return ErrorText.tokenName(token);
  }

  /**
   * The trim kinds 15–17 all show as token 63.
   */
  static String tokenText(int code)
  {
    int token;
    switch (code)
    {
    case 15:
    case 16:
    case 17:
      token = 63;
      break;
    default:
      // Other codes undo OPERATOR_OFFSET, so code 11 gives the name of token 32.
      token = code - OPERATOR_OFFSET;
      break;
    }
    return ErrorText.tokenName(token);
  }
}
