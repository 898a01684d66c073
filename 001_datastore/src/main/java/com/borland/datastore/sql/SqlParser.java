/*
 * Turns one SQL statement string into an AST, reading tokens one at a time from the lexer held by
 * SqlParserBase and using its expect, accept and identifier helpers to consume them. parse is the
 * entry point: it primes the lexer, picks a statement parser from the first token, and afterwards
 * demands the end token. The DDL parsers shown here collect columns into ASTLists and key or
 * unique constraints into Vectors of sort descriptors built by TableManager, then hand everything
 * to an AST factory method.
 */
package com.borland.datastore.sql;

import java.util.Vector;

class SqlParser
    extends SqlParserBase {

  /**
   * The position of the leading keyword is recorded before it is skipped, so the node points at
   * the start of the expression; the value is parsed before the target type, matching the token
   * order 13, value, 59, type, 14.
   */
  AST parseCast() {
    int pos = lexer.tokenPos;
    lexer.next();
    expect(13);
    AST value = parseArithmetic();
    expect(59);
    AST type = parseTypeSpec();
    expect(14);
    return AST.cast(pos, type, value);
  }

  private final AST parseTypeSpec() {
    // The type keyword is saved before next() because the optional trailing words checked below
    // depend on the keyword, not on the token after it.
    final int typeToken = lexer.token;
    int type = SqlType.typeCodeFor(lexer.token, lexer.identifierValue);
    // A code of zero or less is treated as no data type and reported at the current position.
    if (type <= 0) {
      QueryError.throwDataTypeExpected(lexer.tokenPos, lexer.identifierValue);
    }
    lexer.next();
    if ( (typeToken == 38) || (typeToken == 37) ||
        (typeToken == 110)) {
      if (lexer.token == 50) {
        lexer.next();
      }
    }
    if (typeToken == 39) {
      if (lexer.token == 51) {
        lexer.next();
      }
    }
    // -1 marks length and scale as absent. The bracketed part is either one string giving charSet
    // or a length with an optional scale after token 11, so tokens 13, 10, 11, 2, 14 give length
    // 10 and scale 2.
    int scale = -1;
    String charSet = null;
    int length = -1;

    if (lexer.token == 13) {
      lexer.next();
      if (lexer.token == 2) {
        charSet = lexer.stringValue;
        lexer.next();
      }
      else {
        length = nextInt();
        if (lexer.token == 11) {
          lexer.next();
          scale = nextInt();
        }
      }
      expect(14);
    }
    return AST.dataType(type, charSet, length, scale);
  }

  private final void appendNameAndFlag(ValueBuffer names,
                                       ValueBuffer descending) {
    names.addString(identifier().toString());
    // Token 90 marks a descending column and token 89 an explicit ascending one; either is
    // consumed, and a name with neither is stored as ascending.
    boolean desc = (lexer.token == 90);
    if (lexer.token == 90 || lexer.token == 89) {
      lexer.next();
    }
    descending.addBoolean(desc);
  }

  /**
   * A leading token 31 is folded into the literal after it by negating the lexer's current value
   * in place, so parsePrimary then reads -5 rather than 5; any other token after it is an error.
   */
  private final AST parseSignedTerm() {
    if (lexer.token == 31) {
      int pos = lexer.tokenPos;
      lexer.next();
      switch (lexer.token) {
        case 3:
        case 4:
        case 5:
        case 6:
          lexer.longValue = - (lexer.longValue);
          break;

        case 7:
        case 8:
          lexer.doubleValue = - (lexer.doubleValue);
          break;

        case 9:
          lexer.decimalValue = lexer.decimalValue.negate();
          break;

        default:
          QueryError.throwInvalidExpressionStart(pos, ErrorText.tokenName(31));
      }
    }
    return parsePrimary();
  }

  private final void addElement(Vector vector, Object value) {
    if (vector == null) {
      vector = new Vector();
    }
    vector.addElement(value);
  }

  /**
   * Builds an unnamed one-column descriptor that is primary when isPrimary is true and unique
   * otherwise, never both.
   */
  private final void addColumnConstraint(Vector constraints, InternedString column,
                                  boolean isPrimary) {
    ValueBuffer columns = new ValueBuffer();
    columns.addString(column.toString());
    constraints.addElement(TableManager.createSortDescriptor(null,
        isPrimary, !isPrimary, false, columns, null));
  }

  private final AST parseColumnDefinition(Vector constraints) {
    int pos = lexer.tokenPos;
    InternedString name = identifier();
    AST nodeType = parseTypeSpec();
    AST defaultValue = null;
    boolean notNull = false;

    // Clauses may come in any order and repeat: a later default replaces an earlier one, and each
    // key or unique clause adds another descriptor to the caller's list.
    for (; ; ) {
      if (lexer.token == 108) {
        lexer.next();
        defaultValue = parseSignedTerm();
      }
      else if (lexer.token == 134) {
        lexer.next();
        if (lexer.token == 127) {
          lexer.next();
        }
        addColumnConstraint(constraints, name, true);
      }
      else if (lexer.token == 85) {
        lexer.next();
        addColumnConstraint(constraints, name, false);
      }
      else if (lexer.token == 58) {
        lexer.next();
        expect(52);
        notNull = true;
      }
      else break;
    }
    return AST.columnDefinition(pos, name, nodeType, defaultValue, notNull);
  }

  private final AST parseCreateStatement() {
    int pos = lexer.tokenPos;
    lexer.next();
    if (lexer.token == 84) {
      lexer.next();
      InternedString table = identifier();
      expect(13);
      InternedString constraintName;
      ASTList columns = ASTList.obtain();
      Vector constraints = new Vector();
      // The first entry must be a column; only later comma-separated entries may be key or unique
      // constraints, optionally named after token 129.
      columns.add(parseColumnDefinition(constraints));

      while (lexer.token == 11) {
        lexer.next();
        constraintName = null;
        if (lexer.token == 129) {
          lexer.next();
          constraintName = identifier();
        }
        if (lexer.token == 134) {
          addTableConstraint(constraintName, constraints, true);
        }
        else {
          if (lexer.token == 85) {
            addTableConstraint(constraintName, constraints, false);
          }
          else {
            columns.add(parseColumnDefinition(constraints));
          }
        }
      }

      expect(14);

      return AST.createTable(pos, table, columns, constraints);
    }
    else {
      // primary is never set on this path, so an index built here is unique or plain;
      // caseInsensitive is recognised by comparing the identifier's interned offset.
      boolean unique = false;
      boolean primary = false;
      boolean caseInsensitive = false;

      // Token 85 must come before the CASEINSENSITIVE word; the other order fails at expect(86).
      if (lexer.token == 85) {
        unique = true;
        lexer.next();
      }
      if (lexer.token == 1 &&
          lexer.identifierValue.offset == InternedString.caseInsensitive.offset) {
        caseInsensitive = true;
        lexer.next();
      }
      expect(86);

      InternedString index = identifier();
      expect(87);
      InternedString table = identifier();

      expect(13);
      // columns and descending grow in step, one entry per listed column, so position i in each
      // describes the same column.
      ValueBuffer columns = new ValueBuffer();
      ValueBuffer descending = new ValueBuffer();

      appendNameAndFlag(columns, descending);

      while (lexer.token == 11) {
        lexer.next();
        appendNameAndFlag(columns, descending);
      }
      expect(14);

      return AST.createIndex(pos, table,
                   TableManager.createSortDescriptor(index, primary, unique,
          caseInsensitive, columns, descending));
    }
  }

  private final AST parseAlterStatement() {
    int pos = lexer.tokenPos;
    lexer.next();
    expect(84);

    InternedString table = identifier();
    Vector addConstraints = new Vector();
    Vector dropConstraints = new Vector();
    ASTList addColumns = ASTList.obtain();
    Vector dropColumns = new Vector();
    Vector dropDefaults = new Vector();
    ASTList setDefaults = ASTList.obtain();

    // Each pass handles one comma-separated action; a token matching no case adds nothing, and the
    // loop ends at the first token other than 11.
    do {
      switch (lexer.token) {
        case 130:
          lexer.next();
          InternedString constraintName = null;
          if (lexer.token == 129) {
            lexer.next();
            constraintName = identifier();
          }
          if (lexer.token == 134) {
            addTableConstraint(constraintName, addConstraints, true);
          }
          else {
            if (lexer.token == 85) {
              addTableConstraint(constraintName, addConstraints, false);
            }
            else {
              accept(131);
              addColumns.add(parseColumnDefinition(addConstraints));
            }
          }
          break;

        case 88: {
          lexer.next();
          if (lexer.token == 129) {
            lexer.next();
            // Dropping a named constraint builds a descriptor carrying only the name, with the
            // primary flag set and no columns.
            dropConstraints.addElement(TableManager.createSortDescriptor(
                identifier(), true, false, false, null, null));
            expect(132);
          }
          else {
            accept(131);
            dropColumns.addElement(identifier().toString());
          }
        }
        break;

        case 128: {
          int dpos = lexer.tokenPos;
          lexer.next();
          accept(131);
          InternedString column = identifier();

          if (lexer.token == 106) {
            lexer.next();
            expect(108);
            // The data type with code zero carries no type information; only the column name and
            // the new default matter in this node.
            setDefaults.add(AST.columnDefinition(dpos, column, AST.dataType(0, null, 0, 0),
                                     parseSignedTerm(), false));
          }
          else {
            expect(88);

            expect(108);
            dropDefaults.addElement(column.toString());
          }
        }
        break;
      }
      if (lexer.token != 11) {
        break;
      }
      lexer.next();
    }
    while (true);
    return AST.alterTable(pos,
                 table,
                 addColumns,
                 dropColumns,
                 dropDefaults,
                 setDefaults,
                 addConstraints,
                 dropConstraints);
  }

  private final void addTableConstraint(InternedString name, Vector constraints,
                                  boolean primary) {
    lexer.next();
    // Only the primary form requires token 127 after it.
    if (primary) {
      expect(127);
    }

    // The same name-list parser serves both forms; the descriptor is primary when primary is true
    // and unique otherwise.
    ValueBuffer columns = parseNameList();
    constraints.addElement(TableManager.createSortDescriptor(name, primary,
        !primary, false, columns, null));
  }

  private final ValueBuffer parseNameList() {
    expect(13);
    ValueBuffer columns = new ValueBuffer();
    // Names are read while the next token is an identifier, with a comma between them accepted but
    // not required.
    do {
      columns.addString(identifier().toString());
      if (lexer.token == 11) {
        lexer.next();
      }
    }
    while (lexer.token == 1);
    expect(14);
    return columns;
  }

  private final AST parseDropStatement() {
    int pos = lexer.tokenPos;
    lexer.next();
    // Token 84 drops a table by name; token 86 drops an index and needs token 87 and the table
    // name after it; anything else goes to expect(84).
    switch (lexer.token) {
      case 84:
        lexer.next();
        return AST.dropTable(pos, identifier());
      case 86: {
        lexer.next();
        InternedString index = identifier();
        expect(87);
        return AST.dropIndex(pos, index, identifier());
      }

      default:
        expect(84);
    }
    return null;
  }

  AST parse(String query, SqlDialect dialect) {
    lexer.setInput(query, dialect);
    // reset runs before parsing so no state from an earlier query carries over, and again before
    // returning so the parser is ready for the next call.
    reset();
    AST result = null;
    switch (lexer.token) {
      case 103:
        result = parseLock();
        break;
      case 105:
        result = parseUpdate();
        break;
      case 107:
        result = parseDelete();
        break;
      case 145:
        result = parseInsert();
        break;

      case 55:
        result = parseTopSelect();
        break;

      case 83:
        result = parseCreateStatement();
        break;

      case 88:
        result = parseDropStatement();
        break;

      case 128:
        result = parseAlterStatement();
        break;

      default:
        expect(55);
    }
    // Any number of trailing token 12s are skipped, after which only the end token 126 may remain;
    // other leftover input is reported at its position.
    while (lexer.token == 12) {
      lexer.next();
    }
    if (lexer.token != 126) {
      QueryError.throwEndOfQueryExpected(lexer.tokenPos);
    }
    reset();
    return result;
  }
}
