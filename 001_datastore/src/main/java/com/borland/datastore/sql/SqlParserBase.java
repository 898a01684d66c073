package com.borland.datastore.sql;

import java.io.ByteArrayInputStream;
import java.util.Locale;

// a simple recursive descent parser

class SqlParserBase
{
  SqlParserBase() {}

  /**
   * Token 1 is the only token that carries identifierValue. On any other token, expect(1) reports
   * the error, and null comes back only if that report returns.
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
   * Gives the spelling of an identifier or of keyword tokens 114–119 and 60, so callers can test
   * them as words. Any other token gives null.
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
   * Consumes the token only when it matches. The return value tells the caller whether it did.
   */
  boolean accept(int i)
  {
    if (lexer.token == i)
    {
      lexer.next();
      return true;
    }
    return false;
  }

  /**
   * Both lists are per statement. parse clears them before and after, so entries from one
   * statement never reach the next.
   */
  void reset()
  {
    outerRefs = null;
    aggregates = null;
  }

  private void expectError(int i, int j, int k)
  {
    QueryError.throwExpectedButFound(i, ErrorText.tokenName(j), ErrorText.tokenName(k));
  }

  /**
   * If the current token sits in a higher block of tokenPos (bits above the low 10) than where the
   * previous token ended, the error is reported at that earlier end instead.
   */
  void expect(int i)
  {
    int j;
    if (lexer.token == i)
      lexer.next();
    else
    { 
      j = lexer.tokenPos;
      if (j >>> 10 > lexer.lastTokenEnd >>> 10)
        j = lexer.lastTokenEnd;
      expectError(j, i, lexer.token);
    }
  }

  /**
   * The finally block advances past the number even though the value is returned. The cast keeps
   * only the low 32 bits, so 4294967301 becomes 5.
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
          int i = (int) lexer.longValue;
          return i;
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
   * The position of token 27 is captured before expect consumes it. The assignment node is placed
   * there.
   */
  private AST parseAssignment()
  {
    AST ast = parseColumn();
    int i = lexer.tokenPos;
    expect(27);
    return AST.newAssignment(i, ast, parseValueOrDefault());
  }

  /**
   * Token 108 yields no operand (null). Token 52 yields a tag-38 literal with no value.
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

  /**
   * Token 55 starts a select, as in parse, so a subquery goes to parseSelect(false), which has no
   * order clause. Otherwise the list needs at least one element.
   */
  private AST parseInsertSource()
  {
    if (lexer.token == 55)
      return parseSelect(false);
    expect(109);
    expect(13);
    ASTList astlist = ASTList.obtain();
    astlist.add(parseValueOrDefault());
    for (; lexer.token == 11; astlist.add(parseValueOrDefault()))
      lexer.next();

    expect(14);
    return AST.newValueList(astlist);
  }

  private AST parseColumn()
  {
    return parseColumnRef();
  }

  private AST parseTargetTable()
  {
    return parseTableRef(false);
  }

  AST parseDelete()
  {
    int i = lexer.tokenPos;
    lexer.next();
    expect(56);
    AST ast = parseTargetTable();
    AST ast1 = null;
    if (lexer.token == 57)
    {
      lexer.next();
      ast1 = parseOrExpr();
    }
    return AST.newDelete(i, ast, ast1, outerRefs);
  }

  /**
   * At least one pair is required. Further pairs follow token 11.
   */
  AST parseUpdate()
  {
    int i = lexer.tokenPos;
    lexer.next();
    AST ast = parseTargetTable();
    expect(106);
    ASTList astlist = ASTList.obtain();
    astlist.add(parseAssignment());
    for (; lexer.token == 11; astlist.add(parseAssignment()))
      lexer.next();

    AST ast1 = null;
    if (lexer.token == 57)
    {
      lexer.next();
      ast1 = parseOrExpr();
    }
    return AST.newUpdate(i, ast, astlist, ast1, outerRefs);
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
    AST ast = parseTargetTable();
    ASTList astlist = null;
    if (lexer.token == 13)
    {
      lexer.next();
      astlist = ASTList.obtain();
      astlist.add(parseColumn());
      for (; lexer.token == 11; astlist.add(parseColumn()))
        lexer.next();

      expect(14);
    }
    AST ast1 = null;
    if (lexer.token != 108)
      ast1 = parseInsertSource();
    else
    {
      lexer.next();
      expect(109);
    }
    return AST.newInsert(i, ast, astlist, ast1, outerRefs);
  }

  /**
   * 137→2, 138→4 and 139→3, each optionally followed by 141. With none of them, 0 is returned, but
   * token 136 is still required.
   */
  int parseJoinType()
  {
    int i = 0;
    if (lexer.token == 137)
    {
      i = 2;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 138)
    {
      i = 4;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 139)
    {
      i = 3;
      lexer.next();
      accept(141);
    }
    expect(136);
    return i;
  }

  /**
   * j records where the join was qualified: 1 for a leading 143, 3 for a 87 condition, 2 for a 144
   * list. Exactly one is allowed.
   */
  private AST parseTableRef(boolean flag)
  {
    int i = 0;
    boolean flag1 = true;
    int j = 0;
    Object obj = null;
    Object obj1 = null;
    ASTList astlist = null;
    Object obj2 = null;
    if (lexer.token == 146)
    {
      lexer.next();
      // A bracketed escape holds a predicate only after the word OJ. Otherwise it must close at
      // once with 147.
      if ("OJ".equals(currentText()))
      {
        lexer.next();
        AST ast = parseTableRef(flag);
        expect(147);
        return ast;
      }
      expect(147);
    }
    AST ast1;
    AST ast2;
    if (lexer.token == 13)
    {
      lexer.next();
      ast1 = parseTableRef(flag);
      expect(14);
    }
    else
    {
      ast1 = parseTableName(flag);
    }
    // 135 followed by 136 builds a join of kind 0 that takes no condition.
    if (lexer.token == 135)
    {
      lexer.next();
      expect(136);
      AST ast3 = parseTableRef(flag);
      return AST.newJoin(lexer.tokenPos, 0, 1, ast1, ast3, null, null);
    }
    if (lexer.token == 143)
    {
      j = 1;
      lexer.next();
    }
    if (lexer.token == 137)
    {
      i = 2;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 138)
    {
      i = 4;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 139)
    {
      i = 3;
      lexer.next();
      accept(141);
    }
    else
    if (lexer.token == 140)
    {
      i = 1;
      lexer.next();
    }
    else
    if (lexer.token == 142)
    {
      i = 5;
      lexer.next();
    }
    // A bare 136 with no preceding type word counts as type 1, the same as 140.
    if (i != 0)
      expect(136);
    else
    if (lexer.token == 136)
    {
      lexer.next();
      i = 1;
    }
    if (i == 0)
      return ast1;
    // The right side is parsed recursively, so joins nest to the right and the innermost join
    // takes the first condition clause.
    ast2 = parseTableRef(flag);
    if (lexer.token == 87)
    {
      if (j != 0)
        QueryError.throwJoinTooMany(lexer.tokenPos);
      j = 3;
      lexer.next();
      obj2 = parseOrExpr();
    }
    else
    if (lexer.token == 144)
    {
      if (j != 0)
        QueryError.throwJoinTooMany(lexer.tokenPos);
      j = 2;
      lexer.next();
      expect(13);
      astlist = parseColumnList();
      expect(14);
    }
    if (j == 0)
      QueryError.throwJoinMissingKeyword(lexer.tokenPos);
    return AST.newJoin(lexer.tokenPos, j, i, ast1, ast2, astlist, ((AST) (obj2)));
  }

  final AST parseLock()
  {
    int i = lexer.tokenPos;
    lexer.next();
    ASTList astlist = ASTList.obtain();
    astlist.add(parseTableRef(false));
    for (; lexer.token == 11; astlist.add(parseTableRef(false)))
      lexer.next();

    return AST.newFromList(i, astlist);
  }

  /**
   * Allows at most three dot-separated parts. "a.b.c" gives obj=c, obj1=b, obj2=a, and a fourth
   * part throws. A trailing alias is read only when flag is set, with or without 59.
   */
  private AST parseTableName(boolean flag)
  {
    int i = lexer.tokenPos;
    Object obj = identifier();
    Object obj1 = null;
    Object obj2 = null;
    for (; lexer.token == 10; obj = identifier())
    {
      if (obj2 != null)
        QueryError.throwInvalidTableRef(lexer.tokenPos);
      lexer.next();
      obj2 = obj1;
      obj1 = obj;
      i = lexer.tokenPos;
    }

    Object obj3 = null;
    if (flag && (lexer.token == 1 || lexer.token == 59))
    {
      if (lexer.token == 59)
        lexer.next();
      obj3 = identifier();
    }
    return AST.newTableRef(i, ((InternedString) (obj)), ((InternedString) (obj1)), ((InternedString) (obj2)), ((InternedString) (obj3)));
  }

  private AST parseFunctionArgs(int i, InternedString internedstring, InternedString internedstring1, InternedString internedstring2, InternedString internedstring3)
  {
    lexer.next();
    ASTList astlist = ASTList.obtain();
    if (lexer.token != 14)
    {
      astlist.add(parseArithmetic());
      for (; lexer.token == 11; astlist.add(parseArithmetic()))
        lexer.next();

      expect(14);
    }
    return AST.newFunctionCall(i, internedstring, internedstring1, internedstring2, internedstring3, astlist);
  }

  /**
   * Allows at most four parts. "a.b.c.d" gives obj3=d, obj=c, obj1=b, obj2=a. After a dot, token
   * 32 becomes ASTERISK and ends the chain.
   */
  private AST parseColumnRef()
  {
    int i = lexer.tokenPos;
    Object obj = null;
    Object obj1 = null;
    Object obj2 = null;
    Object obj3 = identifier();
    for (; lexer.token == 10; obj3 = identifier())
    {
      lexer.next();
      if (obj2 != null)
        QueryError.throwInvalidColumnRef(lexer.tokenPos);
      obj2 = obj1;
      obj1 = obj;
      obj = obj3;
      i = lexer.tokenPos;
      if (lexer.token == 32)
      {
        obj3 = InternedString.starType;
        lexer.next();
        break;
      }
    }

    // A following 13 starts a call only while lexer.functions is non-null.
    if (lexer.token == 13 && lexer.functions != null)
      return parseFunctionArgs(i, ((InternedString) (obj3)), ((InternedString) (obj)), ((InternedString) (obj1)), ((InternedString) (obj2)));
    else
      return AST.newColumnRef(i, ((InternedString) (obj3)), ((InternedString) (obj)), ((InternedString) (obj1)), ((InternedString) (obj2)));
  }

  /**
   * Adjacent string tokens are joined, so 'ab' 'cd' gives "abcd".
   */
  private AST parseStringLiteral()
  {
    int i = lexer.tokenPos;
    Object obj = null;
    for (; lexer.token == 2; lexer.next())
      if (obj == null)
        obj = lexer.stringValue;
      else
        obj = String.valueOf(obj).concat(String.valueOf(lexer.stringValue));

    return AST.newLiteral(i, 53, obj, 0);
  }

  final AST parsePrimary()
  {
    int i = lexer.tokenPos;
    Object obj = null;
    switch(lexer.token)
    {
      default:
        QueryError.throwInvalidExpressionStart(i, ErrorText.tokenName(lexer.token));
        return null;

      case 2: // '\002'
        return parseStringLiteral();

      // Tokens 54 and 53 share tag 48 and differ only in the int, 0 or 1.
      case 54: // '6'
        obj = AST.newLiteral(i, 48, null, 0);
        lexer.next();
        break;

      case 53: // '5'
        obj = AST.newLiteral(i, 48, null, 1);
        lexer.next();
        break;

      // As in nextInt, the long is truncated to int. Token 6 keeps the full Long.
      case 3: // '\003'
      case 4: // '\004'
      case 5: // '\005'
        obj = AST.newLiteral(i, 41, null, (int) lexer.longValue);
        lexer.next();
        break;

      case 6: // '\006'
        obj = AST.newLiteral(i, 42, new Long(lexer.longValue), 0);
        lexer.next();
        break;

      case 7: // '\007'
        obj = AST.newLiteral(i, 43, new Float(lexer.doubleValue), 0);
        lexer.next();
        break;

      case 8: // '\b'
        obj = AST.newLiteral(i, 44, new Double(lexer.doubleValue), 0);
        lexer.next();
        break;

      case 9: // '\t'
        obj = AST.newLiteral(i, 47, lexer.decimalValue, 0);
        lexer.next();
        break;

      case 123:
      case 124:
        obj = AST.newLiteral(i, 49, new ByteArrayInputStream(lexer.binaryValue), 1);
        lexer.next();
        break;

      case 71: // 'G'
        obj = AST.newLiteral(i, 50, null, 0);
        lexer.next();
        break;

      case 72: // 'H'
        obj = AST.newLiteral(i, 51, null, 0);
        lexer.next();
        break;

      case 73: // 'I'
        obj = AST.newLiteral(i, 52, null, 0);
        lexer.next();
        break;

      case 49: // '1'
        lexer.next();
        expect(2);
        obj = AST.newLiteral(i, 52, lexer.stringValue, 0);
        break;

      case 48: // '0'
        lexer.next();
        expect(2);
        obj = AST.newLiteral(i, 51, lexer.stringValue, 0);
        break;

      case 47: // '/'
        lexer.next();
        expect(2);
        obj = AST.newLiteral(i, 50, lexer.stringValue, 0);
        break;
      }
    return ((AST) (obj));
  }

  /**
   * The list is created lazily, so null means nothing has been recorded.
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
   * The inverse of predicateText's 21–23 cases. 69 and 70 both give 23, so the reverse lookup
   * yields 69.
   */
  private int functionCode(int i)
  {
    switch (i)
    {
      default:
        return -1;

      case 67: // 'C'
        return 21;

      case 68: // 'D'
        return 22;

      case 69: // 'E'
      case 70: // 'F'
        return 23;
      }
  }

  /**
   * Gives the same codes 24–29 that parseEscapedFunction uses for YEAR…SECOND. 120 and 121 alias
   * 117 and 118. -1 marks a token that is not a unit.
   */
  private int timeUnitCode(int i)
  {
    switch (i)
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

  AST parseCast()
  {
    QueryError.throwInvalidExpressionStart(lexer.tokenPos, ErrorText.tokenName(122));
    return null;
  }

  /**
   * Tokens 95–99 arrive as types 56–60. Only type 60 accepts 32 in place of an argument, which
   * leaves ast null. 80 sets flag to 1, while 79 is consumed with no effect.
   */
  private AST parseAggregate(int funcType)
  {
    int j = lexer.tokenPos;
    lexer.next();
    expect(13);
    AST ast = null;
    int flag = 0;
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
        flag = 1;
      }
      ast = parseArithmetic();
    }
    expect(14);
    return AST.newAggregate(j, funcType, flag, ast);
  }

  private AST parseEscapedFunction(int i)
  {
    Object obj = currentText();
    lexer.next();
    if ("FN".equals(obj))
    {
      String s = String.valueOf(currentText());
      lexer.next();
      expect(13);
      // The " " literal is the default first operand for LTRIM and RTRIM, matching the default in
      // parseOperand's token-63 case.
      AST ast3 = AST.newLiteral(i, 53, " ", 0);
      Object obj1 = null;
      // LCASE, UCASE and LENGTH build the same codes 21–23 as functionCode.
      if (s.equals("LCASE"))
        obj1 = AST.newUnary(i, 21, parseArithmetic());
      else
      if (s.equals("UCASE"))
        obj1 = AST.newUnary(i, 22, parseArithmetic());
      else
      if (s.equals("LENGTH"))
        obj1 = AST.newUnary(i, 23, parseArithmetic());
      else
      if (s.equals("LTRIM"))
        obj1 = AST.newBinary(i, 16, ast3, parseArithmetic());
      else
      if (s.equals("RTRIM"))
        obj1 = AST.newBinary(i, 17, ast3, parseArithmetic());
      else
      if (s.equals("LOCATE"))
      {
        ast3 = parseArithmetic();
        expect(11);
        AST ast4 = parseArithmetic();
        obj1 = AST.newBinary(i, 14, ast3, ast4);
      }
      else
      if (s.equals("SUBSTRING"))
      {
        ast3 = parseArithmetic();
        expect(11);
        AST ast5 = parseArithmetic();
        expect(11);
        AST ast6 = parseArithmetic();
        obj1 = AST.newSubstring(i, ast3, ast5, ast6);
      }
      else
      if (s.equals("CONCAT"))
      {
        ast3 = parseArithmetic();
        expect(11);
        AST ast7 = parseArithmetic();
        // Code 13 is the same node that binary token 34 builds in parseProduct (34 - 21).
        obj1 = AST.newBinary(i, 13, ast3, ast7);
      }
      else
      if (s.equals("CURDATE"))
        obj1 = AST.newLiteral(i, 50, null, 0);
      else
      if (s.equals("CURTIME"))
        obj1 = AST.newLiteral(i, 51, null, 0);
      else
      if (s.equals("NOW"))
        obj1 = AST.newLiteral(i, 52, null, 0);
      else
      if (s.equals("DAYOFMONTH"))
        obj1 = AST.newUnary(i, 26, parseArithmetic());
      else
      if (s.equals("MONTH"))
        obj1 = AST.newUnary(i, 25, parseArithmetic());
      else
      if (s.equals("YEAR"))
        obj1 = AST.newUnary(i, 24, parseArithmetic());
      else
      if (s.equals("HOUR"))
        obj1 = AST.newUnary(i, 27, parseArithmetic());
      else
      if (s.equals("MINUTE"))
        obj1 = AST.newUnary(i, 28, parseArithmetic());
      else
      if (s.equals("SECOND"))
        obj1 = AST.newUnary(i, 29, parseArithmetic());
      expect(14);
      return ((AST) (obj1));
    }
    // T, D and TS give tags 51, 50 and 52, the same as tokens 48, 47 and 49 in parsePrimary.
    if ("T".equals(obj))
    {
      expect(2);
      return AST.newLiteral(i, 51, lexer.stringValue, 0);
    }
    if ("D".equals(obj))
    {
      expect(2);
      return AST.newLiteral(i, 50, lexer.stringValue, 0);
    }
    if ("TS".equals(obj))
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

  private AST parseOperand()
  {
    Object obj = null;
    Object obj1 = null;
    int i = lexer.tokenPos;
    switch (lexer.token)
    {
    default:
      return parsePrimary();

    case 63: // '?'
      lexer.next();
      expect(13);
      int j;
      // 64→16, 65→17, and 66 or no keyword →15.
      if (64 <= lexer.token && lexer.token <= 66)
      {
        j = 15;
        if (lexer.token == 64)
          j = 16;
        else
        if (lexer.token == 65)
          j = 17;
        lexer.next();
      } else
      {
        j = 15;
      }
      obj = null;
      obj1 = null;
      obj = parseArithmetic();
      // Without 56, the single operand becomes the right argument and " " the left, e.g. (15, " ",
      // x).
      if (lexer.token == 56)
      {
        expect(56);
        obj1 = parseArithmetic();
      } else
      {
        obj1 = obj;
        obj = AST.newLiteral(i, 53, " ", 0);
      }
      expect(14);
      return AST.newBinary(i, j, ((AST) (obj)), ((AST) (obj1)));

    case 35: // '#'
      lexer.next();
      expect(13);
      AST ast1 = parseArithmetic();
      expect(62);
      AST ast2 = parseArithmetic();
      expect(14);
      return AST.newBinary(i, 14, ast1, ast2);

    case 60: // '<'
      lexer.next();
      expect(13);
      AST ast3 = parseArithmetic();
      expect(56);
      AST ast4 = parseArithmetic();
      Object obj2 = null;
      if (lexer.token == 61)
      {
        lexer.next();
        obj2 = parseArithmetic();
      }
      expect(14);
      return AST.newSubstring(i, ast3, ast4, ((AST) (obj2)));

    case 67: // 'C'
    case 68: // 'D'
    case 69: // 'E'
    case 70: // 'F'
      int k = functionCode(lexer.token);
      lexer.next();
      expect(13);
      AST ast5 = parseArithmetic();
      expect(14);
      AST ast = AST.newUnary(i, k, ast5);
      return ast;

    case 146:
      lexer.next();
      AST ast6 = parseEscapedFunction(i);
      expect(147);
      return ast6;

    case 113:
      lexer.next();
      expect(13);
      int l = timeUnitCode(lexer.token);
      if (l < 0)
        QueryError.throwInvalidExtract(lexer.tokenPos);
      lexer.next();
      expect(56);
      AST ast7 = parseArithmetic();
      expect(14);
      return AST.newUnary(i, l, ast7);

    // Parameters, named or not, are recorded in outerRefs. parseSelect passes that list only at
    // top level.
    case 18: // '\022'
      lexer.next();
      AST ast8 = AST.newParameter(i, (InternedString) null);
      addOuterRef(ast8);
      return ast8;

    case 21: // '\025'
      lexer.next();
      AST ast9 = AST.newParameter(i, identifier());
      addOuterRef(ast9);
      return ast9;

    case 13: // '\r'
      lexer.next();
      AST ast10 = parseOrExpr();
      expect(14);
      return ast10;

    case 122:
      return parseCast();

    case 1: // '\001'
      return parseColumnRef();

    case 99: // 'c'
    case 98: // 'b'
    case 97: // 'a'
    case 96: // '`'
    case 95: // '_'
      AST ast11 = parseAggregate((lexer.token - 95) + 56);
      addAggregate(ast11);
      return ast11;
    }
  }

  /**
   * Only one sign is taken, because a sign token cannot start parseOperand. 30→18, 31→19.
   */
  private AST parseSignedOperand()
  {
    AST ast;
    if (lexer.token == 30 || lexer.token == 31)
    {
      int i = lexer.token != 30 ? 19 : 18;
      int j = lexer.tokenPos;
      lexer.next();
      AST ast1 = parseOperand();
      ast = AST.newUnary(j, i, ast1);
    } else
    {
      ast = parseOperand();
    }
    return ast;
  }

  /**
   * Left-associative, with codes from token - 21: 32→11, 33→12, 34→13. "a/b/c" groups as (a/b)/c.
   */
  private AST parseProduct()
  {
    AST ast = parseSignedOperand();
    while (lexer.token == 34 || lexer.token == 32 || lexer.token == 33) 
    {
      int i = lexer.token - 21;
      int j = lexer.tokenPos;
      lexer.next();
      AST ast2 = parseSignedOperand();
      ast = AST.newBinary(j, i, ast, ast2);
    }
    return ast;
  }

  /**
   * Binds looser than parseProduct. 30→9, 31→10. At operand start the same tokens act as signs.
   */
  AST parseArithmetic()
  {
    AST ast = parseProduct();
    while (lexer.token == 30 || lexer.token == 31) 
    {
      int i = lexer.token - 21;
      int j = lexer.tokenPos;
      lexer.next();
      AST ast2 = parseProduct();
      ast = AST.newBinary(j, i, ast, ast2);
    }
    return ast;
  }

  private AST parseBetweenOrLike(int i, AST ast)
  {
    if (lexer.token == 91)
    {
      lexer.next();
      // Bounds use parseArithmetic, so the 23 between them is not taken as the AND of
      // parseAndExpr.
      AST ast1 = parseArithmetic();
      expect(23);
      AST ast2 = parseArithmetic();
      ast = AST.newBetween(i, ast, ast1, ast2);
    } else
    if (lexer.token == 100)
    {
      lexer.next();
      AST ast3 = parseArithmetic();
      AST ast4 = null;
      int j = 0;
      if (lexer.token == 146)
      {
        lexer.next();
        j = 1;
      }
      // Inside a 146…147 bracket, the 101 escape clause is required.
      if (lexer.token == 101)
      {
        lexer.next();
        ast4 = parseArithmetic();
      } else
      if (j != 0)
        expect(101);
      if (j != 0)
        expect(147);
      ast = AST.newLike(i, ast, ast3, ast4);
    } else
    {
      expect(91);
    }
    return ast;
  }

  private AST parseComparison()
  {
    AST ast = parseArithmetic();
    int i = lexer.tokenPos;
    // Tokens 24–29 give codes 3–8. Only one comparison is taken, so they do not chain.
    if (lexer.token >= 24 && lexer.token <= 29)
    {
      int j = lexer.token - 21;
      lexer.next();
      AST ast2 = parseArithmetic();
      ast = AST.newComparison(i, j, ast, ast2);
    } else
    if (lexer.token == 81)
    {
      lexer.next();
      boolean flag1 = false;
      int j1 = -1;
      if (lexer.token == 58)
      {
        lexer.next();
        flag1 = true;
      }
      // 53, 54, 52 and 82 give 30–33, or 34–37 after 58. predicateText reverses this. Any other
      // token is reported, and then next() runs.
      switch (lexer.token)
      {
      case 53: // '5'
        j1 = !flag1 ? 30 : 34;
        break;

      case 54: // '6'
        j1 = !flag1 ? 31 : 35;
        break;

      case 52: // '4'
        j1 = !flag1 ? 32 : 36;
        break;

      case 82: // 'R'
        j1 = !flag1 ? 33 : 37;
        break;

      default:
        expect(52);
        break;
      }
      lexer.next();
      ast = AST.newUnary(i, j1, ast);
    } else
    if (lexer.token == 91 || lexer.token == 100)
      ast = parseBetweenOrLike(i, ast);
    else
    if (lexer.token == 58)
    {
      lexer.next();
      // A 58 here negates the whole in/between/like node with code 20.
      ast = AST.newUnary(lexer.tokenPos, 20, parseBetweenOrLike(i, ast));
    } else
    if (lexer.token == 62)
    {
      AST ast3 = ast;
      lexer.next();
      expect(13);
      AST ast4 = parseOrExpr();
      ast = AST.newComparison(i, 6, ast3, ast4);
      while (lexer.token != 14) 
      {
        expect(11);
        ast4 = parseOrExpr();
        AST ast5 = AST.newComparison(i, 6, ast3, ast4);
        ast = AST.newBinary(lexer.tokenPos, 1, ast, ast5);
      }
      expect(14);
    }
    return ast;
  }

  private AST parseNotOperand()
  {
    AST ast;
    if (lexer.token == 58)
    {
      int i = lexer.tokenPos;
      lexer.next();
      AST ast1 = parseComparison();
      ast = AST.newUnary(i, 20, ast1);
    } else
    {
      ast = parseComparison();
    }
    return ast;
  }

  /**
   * Code 2 groups tighter than parseOrExpr's code 1.
   */
  private AST parseAndExpr()
  {
    AST ast = parseNotOperand();
    while (lexer.token == 23) 
    {
      int i = lexer.tokenPos;
      lexer.next();
      AST ast2 = parseNotOperand();
      ast = AST.newBinary(i, 2, ast, ast2);
    }
    return ast;
  }

  private AST parseOrExpr()
  {
    AST ast = parseAndExpr();
    while (lexer.token == 22) 
    {
      int i = lexer.tokenPos;
      lexer.next();
      AST ast2 = parseAndExpr();
      ast = AST.newBinary(i, 1, ast, ast2);
    }
    return ast;
  }

  private AST parseOrderItem()
  {
    int j = lexer.tokenPos;
    AST ast = parseOrExpr();
    int i = 0;
    AST ast1 = ast;
    // A bare integer literal (tag 41) is a position. For "2", the position is 2 and the expression
    // null.
    if (ast.tag == 41)
    {
      i = ast.intValue;
      ast1 = null;
    }
    boolean flag1 = false;
    if (lexer.token == 89 || lexer.token == 90)
    {
      if (lexer.token == 90)
        flag1 = true;
      lexer.next();
    }
    return AST.newOrderItem(j, ast1, i, flag1);
  }

  private AST parseSelectItem()
  {
    int i = lexer.tokenPos;
    AST ast = parseOrExpr();
    InternedString internedstring = null;
    if (lexer.token == 1)
      internedstring = identifier();
    else
    if (lexer.token == 59)
    {
      lexer.next();
      internedstring = identifier();
    }
    return AST.newSelectItem(i, internedstring, ast);
  }

  final ASTList parseColumnList()
  {
    ASTList astlist = ASTList.obtain();
    AST ast = parseColumnRef();
    for (astlist.add(ast); lexer.token == 11; astlist.add(ast))
    {
      lexer.next();
      ast = parseColumnRef();
    }

    return astlist;
  }

  /**
   * Clause order is fixed: select items, 56, table list, 57, 92 93, 94, then 102 93, the last only
   * when flag is set. Token 80 sets i=1, and a lone 32 leaves the item list empty.
   */
  final AST parseSelect(boolean flag)
  {
    ASTList astlist = null;
    int i = 0;
    int j = lexer.tokenPos;
    lexer.next();
    if (lexer.token == 79)
      lexer.next();
    else
    if (lexer.token == 80)
    {
      i = 1;
      lexer.next();
    }
    ASTList astlist1 = ASTList.obtain();
    if (lexer.token == 32)
    {
      lexer.next();
    } else
    {
      astlist1.add(parseSelectItem());
      for (; lexer.token == 11; astlist1.add(parseSelectItem()))
        lexer.next();

    }
    expect(56);
    ASTList astlist2 = ASTList.obtain();
    astlist2.add(parseTableRef(true));
    for (; lexer.token == 11; astlist2.add(parseTableRef(true)))
      lexer.next();

    AST ast1 = null;
    if (lexer.token == 57)
    {
      lexer.next();
      ast1 = parseOrExpr();
    }
    if (lexer.token == 92)
    {
      lexer.next();
      expect(93);
      astlist = parseColumnList();
    }
    AST ast3 = null;
    if (lexer.token == 94)
    {
      lexer.next();
      ast3 = parseOrExpr();
    }
    Object obj = null;
    if (flag && lexer.token == 102)
    {
      lexer.next();
      expect(93);
      ASTList astlist3 = ASTList.obtain();
      astlist3.add(parseOrderItem());
      for (; lexer.token == 11; astlist3.add(parseOrderItem()))
        lexer.next();

      obj = astlist3;
    }
    // aggregates is the parser-wide list, so every select of a statement receives the same list.
    return AST.newSelect(j, i, astlist1, astlist2, ast1, astlist, ast3, ((ASTList) (obj)), ((ASTList) (!flag ? null : outerRefs)), aggregates);
  }

  final AST parseTopSelect()
  {
    return parseSelect(true);
  }

  /**
   * Only a select (55) may start a statement. Repeated 12 tokens may trail, and then 126 must end
   * the input.
   */
  AST parse(String s, SqlDialect sqldialect)
  {
    AST ast;
    lexer.setInput(s, sqldialect);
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
    while(lexer.token == 12) 
      lexer.next();
    if (lexer.token != 126)
      QueryError.throwEndOfQueryExpected(lexer.tokenPos);
    reset();
    return ast;
  }

  /**
   * Matches the token - 21 steps in the parser, e.g. token 24 → comparison code 3.
   */
  static final int OPERATOR_OFFSET = -21;
  ErrorText lexer = new ErrorText();
  ASTList outerRefs;
  ASTList aggregates;

  /**
   * Inverse of the parser's mappings. 30–33 read "IS ", 34–37 "IS NOT ", and 18–23 give back their
   * source tokens.
   */
  static String predicateText(int i)
  {
    int j = 0;
    if (i >= 30)
    {
      switch (i)
      {
        case 30: // '\036'
        case 34: // '"'
          j = 53;
          break;

        case 31: // '\037'
        case 35: // '#'
          j = 54;
          break;

        case 32: // ' '
        case 36: // '$'
          j = 52;
          break;

        case 33: // '!'
        case 37: // '%'
          j = 82;
          break;

        default:
          QueryError.throwInternalParserError();
          break;
      }
      return String.valueOf(i < 34 ? "IS " : "IS NOT ").concat(String.valueOf(String.valueOf(ErrorText.tokenName(j))));
    }
    switch (i)
    {
    case 18: // '\022'
      j = 30;
      break;

    case 19: // '\023'
      j = 31;
      break;

    case 20: // '\024'
      j = 58;
      break;

    case 21: // '\025'
      j = 67;
      break;

    case 22: // '\026'
      j = 68;
      break;

    case 23: // '\027'
      j = 69;
      break;

    default:
      QueryError.throwInternalParserError();
      break;
    }
    return ErrorText.tokenName(j);
  }

  static String tokenText(int i)
  {
    boolean flag = false;
    int j;
    switch (i)
    {
    // All three variants built from token 63 map back to that one token.
    case 15: // '\017'
    case 16: // '\020'
    case 17: // '\021'
      j = 63;
      break;
    default:
      j = i - OPERATOR_OFFSET;
      break;
    }
    return ErrorText.tokenName(j);
  }
}
