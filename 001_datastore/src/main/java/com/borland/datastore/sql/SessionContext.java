/*
 * Binds a parsed SQL statement tree to table metadata, type-checks each node, and folds constant
 * subtrees into literal nodes. The entry point, resolve, resolves children first and then
 * dispatches on the node tag. Tags 56 to 69 are skipped in that first pass because the select,
 * insert, update, delete, join and aggregate handlers resolve their own children in a set order.
 * All handlers share the scope tables, the tableNumber counter and the grouping flags, which reset
 * must set up before a statement is resolved. A node's flags are zero when it is constant, and bit
 * 0x80000000 marks dependence on a query parameter; bindParameters uses that bit to re-resolve
 * only those subtrees once values are set.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

//--------------------------------------------------------------------------------
// Type and name resolution functions.

class SessionContext
{
  /**
   * Default texts stored by defaultLiteral for date and time defaults with no explicit value;
   * defaultValueNode compares against the same strings to turn them back into current-time
   * literals.
   */
  static private String todayLiteral = "today", nowLiteral = "now";

  /**
   * Resolution flags that change how column references are checked. resolveSelect sets grouped and
   * distinct, resolveAggregate sets insideAggregate, resolveLenient sets allowUnknownColumn, and
   * bindParameters sets rebinding; reset clears all of them except rebinding.
   */
  private boolean rebinding, allowUnknownColumn, insideAggregate, fetchAllColumns, grouped, distinct;
  /**
   * Zero means no time has been taken yet for the current statement; getStatementTime fills it on
   * first use.
   */
  private long statementTime;

  /**
   * Number of the last table bound in the current scope. bindTable pre-increments it, so -1 makes
   * the first table get number 0.
   */
  int tableNumber;
  /**
   * Innermost table and column scopes. pushScope and popScope chain them through parent, and
   * resolveColumn and resolveTable look names up in them.
   */
  SymbolTable tableScope;
  SymbolTable columnScope;
  /**
   * Expression evaluator used for constant folding and operand conversion; initEvaluator creates
   * it the first time it is needed.
   */
  QueryContext evaluator;
  TableManager tableManager;

//-----------------------------------------------------------------------------
// Resolve statement parts.

  // Sort column list entries by name.
  private final void sortColumnNames(AST ast)
  {
    // Insertion sort on the first entry of each name array. It is stable, so equal names keep
    // their parse order; for example c, a, b becomes a, b, c.
    AST[] names = ast.args[0].args;
    for (int i = 1; i < names.length; ++i)
    {
      int j = i;
      while (j > 0 && ( ( (Object[])names[j].value)[0].toString()).compareTo( ( (Object[])names[j-1].value)[0].
          toString()) < 0)
      {
        AST swap = names[j];
        names[j] = names[j - 1];
        names[j - 1] = swap;
        --j;
      }
    }
  }

  // Return default value node.
  private final AST defaultValueNode(ColumnObj columnObj)
  {
    // Both the default text and its Variant value are read: the text detects the now or today
    // markers, and the value builds an ordinary constant.
    String defaultText = columnObj.column.getDefault();
    Variant defaultValue = columnObj.column.getDefaultValue();
    int type = columnObj.type.typeCode;
    if (defaultText != null)
    {
      // For type codes 13, 14 and 15 the literal tag is type - 1 + 38, which is the inverse of
      // resolveLiteral's 1 + tag - 38. For example type 13 gives tag 50, and resolveLiteral turns
      // a tag-50 literal with a null value into the statement's date.
      if ( (defaultText.equals(nowLiteral) || defaultText.equals(todayLiteral))
          && (type == 14 || type == 15 || type == 13))
        return resolve(AST.newLiteral(0, type - 1 + 38, null, 0));

      if (defaultValue != null)
        return constantNode(defaultValue);
    }
    // With no usable default, a tag-38 literal typed 1 is returned, which resolveBinary and coerce
    // treat as a null-typed operand.
    AST node = AST.newLiteral(0, 38, null, 0);
    node.typeCode = 1;
    return node;
  }

  // Convert query operand, return conversion error code.
  private final int convertOperand(SqlType column, AST constant, int operator, boolean swapped, int position)
  {
    // -2 means no conversion happened. It is returned when the types already match or when the
    // constant cannot be evaluated; resolveBinary then keeps the node as it is.
    if (column.typeCode == constant.typeCode
        && column.precision == constant.precision)
      return -2;
    // The column must be treated as the left operand, so a swapped comparison has its operator
    // mirrored around 6: 5 becomes 7, 7 becomes 5, and 6 stays 6.
    if (swapped)
      operator = 6 - (operator - 6);
    if (evaluator == null)
      initEvaluator();
    try
    {
      evaluator.evaluate(constant);
    }
    catch (DataSetException error) { return -2; }
    // The value returned here is handled by resolveBinary: 0 or more is the comparison's fixed
    // boolean result, and -1 means evaluator.result holds the converted constant.
    return evaluator.convertComparison(column.typeCode, column.precision, operator, position);
  }

  /**
   * Requires an exact type match. It is used for literal kinds that accept only one target type,
   * unlike the ranges that defaultLiteral checks inline.
   */
  private final void checkAssignable(int position, int type, int expected)
  {
    if (type != expected)
      QueryError.throwCannotAssignTypes(position, type, expected);
  }

  // Return default literal as string.
  private final String defaultLiteral(int type, AST ast)
  {
    // Returns null when the definition has no default literal, in which case createColumns sets no
    // default at all.
    AST literal = ast.args == null ? null : ast.args[0];
    String text = null;
    if (literal != null)
    {
      switch (literal.tag)
      {
        case 41:
          // Integer literals may default columns of type 3 through 10, decimal literals 6 through
          // 10, and long literals (tag 42) 5 through 10. Each other kind needs its exact type.
          if (type < 3 || type > 10)
            QueryError.throwCannotAssignTypes(literal.position, type, 4);
          text = Integer.toString(literal.intValue);
          break;
        case 42:
          if (type < 5 || type > 10)
            QueryError.throwCannotAssignTypes(literal.position, type, 5);
          text = literal.value.toString();
          break;
        case 44:
          checkAssignable(literal.position, type, 7);
          text = literal.value.toString();
          break;
        case 47:
          if (type < 6 || type > 10)
            QueryError.throwCannotAssignTypes(literal.position, type, 10);
          text = literal.value.toString();
          break;
        case 48:
          checkAssignable(literal.position, type, 11);
          text = literal.intValue != 0 ? "true" : "false";
          break;
        case 50:
          checkAssignable(literal.position, type, 13);
          // A date or time literal with no value stands for the current date or time, so the
          // marker text is stored instead and defaultValueNode evaluates it on each insert.
          text = literal.value == null ? todayLiteral : literal.value.
              toString();
          break;
        case 51:
          checkAssignable(literal.position, type, 14);
          text = literal.value == null ? nowLiteral : literal.value.
              toString();
          break;
        case 52:
          checkAssignable(literal.position, type, 15);
          text = literal.value == null ? nowLiteral : literal.value.
              toString();
          break;
        case 53:
          checkAssignable(literal.position, type, 16);
          text = literal.value.toString();
          break;
        case 55:
          checkAssignable(literal.position, type, 18);
          // checkAssignable runs first, so a type mismatch is reported ahead of the general
          // rejection of binary defaults.
          QueryError.throwBinaryDefault(ast.position);
          break;
      }
    }
    return text;
  }

  // Build columns from column definition nodes.
  private final Column[] createColumns(AST[] definitions)
  {
    // The result has one Column per definition in the same order. Type, precision and scale come
    // from the node fields that the parser filled in.
    Column[] columns = new Column[definitions.length];
    for (int i = 0; i < definitions.length; ++i)
    {
      AST definition = definitions[i];
      Column column = TableManager.createColumn(definition.value.toString(), definition.typeCode,
                                                definition.value2, definition.intValue, definition.intValue2);
      columns[i] = column;
      String defaultText = defaultLiteral(definition.typeCode, definition);
      // A DataSetException from setRequired or setDefault is swallowed, so that column keeps the
      // column's defaults for the property that failed.
      try
      {
        if (definition.isRequired())
          column.setRequired(true);
        if (defaultText != null)
          column.setDefault(defaultText);
      }
      catch (DataSetException error) {}
    }
    return columns;
  }

  // Resolve column definitions.
  private final void resolveColumnDefs(AST ast)
  {
    // A non-positive intValue means there is nothing to build, and value2 is left untouched.
    if (ast.intValue <= 0)
      return;
    ast.value2 = createColumns(ast.args[0].args);
  }

  // Resolve new columns and changed column defaults.
  private final void resolveColumnDefaults(AST ast)
  {
    Column[] columns = null;
    // args[0] holds new column definitions and args[3] holds default changes for existing columns.
    // Either may be null, and ast.value2 receives both arrays, possibly null, as {columns,
    // changed}.
    if (ast.args[0] != null)
    {
      columns = createColumns(ast.args[0].args);
    }
    Column[] changed = null;
    if (ast.args[3] != null)
    {
      // The table is bound under its own name as alias so that its columns can be looked up in
      // columnScope below; it is released again once the defaults are collected.
      TableObj table = bindTable(ast.position, (InternedString) ast.value, (InternedString) ast.value);
      AST[] defaults = ast.args[3].args;
      changed = new Column[defaults.length];
      for (int i = 0; i < defaults.length; ++i)
      {
        AST item = defaults[i];
        ColumnObj columnObj = (ColumnObj) columnScope.find((InternedString) item.value);
        if (columnObj == null)
          QueryError.throwUnknownColumn(item.position, item.value.
              toString());
        // The new default is set on a clone of the metadata column, and only the clones are handed
        // on through value2.
        changed[i] = (Column) columnObj.column.clone();
        try
        {
          changed[i].setDefault(defaultLiteral(changed[i].getDataType(), item));
        }
        catch (DataSetException error) {}
      }
      try
      {
        table.release();
      }
      catch (DataSetException error) {}
    }
    ast.value2 = new Object[] {columns, changed};
  }

//-----------------------------------------------------------------------------
// Resolve "delete" statement.

  private final void resolveDelete(AST ast)
  {
    // args[0] is the table, args[1] the where condition and args[2] the parameter list. Everything
    // is resolved before parameters get Variants and before the where clause is checked as a
    // condition.
    int count = ast.args.length;
    for (int i = 0; i < count; ++i)
      ast.args[i] = resolve(ast.args[i]);
    if (ast.args[2] != null)
      initParameters(ast.args[2].args);
    ast.args[1] = resolveWhere(ast.args[1]);
    propagateFlags(ast);
  }

//-----------------------------------------------------------------------------
// Resolve "update" statement.

  private final void resolveUpdate(AST ast)
  {
    int count = ast.args.length;
    for (int i = 0; i < count; ++i)
      ast.args[i] = resolve(ast.args[i]);
    if (ast.args[3] != null)
      initParameters(ast.args[3].args);
    // intValue marks whether the row-id item has already been added. Setting it to 1 stops a
    // second resolution from prepending it again.
    if (ast.intValue == 0)
    {
      ast.intValue = 1;
      AST[] items = ast.args[1].args;
      // Builds a select item (tag 69) over a tag-80 reference to the table's row-id column, typed
      // 5. It becomes element 0, so SET a=1, b=2 produces the items [rowid, a, b].
      AST rowId = new AST(0, 80, null, null, 0, -1, null);
      rowId.value2 = ( (TableObj) ast.args[0].value2).
          getRowIdColumn();
      AST item = new AST(0, 69, "ANY", new AST[] {rowId});
      item.typeCode = 5;
      AST[] expanded = new AST[items.length + 1];
      System.arraycopy(items, 0, expanded, 1, items.length);
      expanded[0] = item;
      ast.args[1].args = expanded;
    }
    // The where clause is resolved after the items because resolveWhere may drop or fold it.
    ast.args[2] = resolveWhere(ast.args[2]);
    propagateFlags(ast);
  }

//-----------------------------------------------------------------------------
// Resolve "insert" statement.

  private final void resolveInsert(AST ast)
  {
    // args[0] is the table, args[1] the optional target column list, args[2] the source (a value
    // list or a tag-61 select) and args[3] the parameters. The source is resolved in its own scope
    // so that the select's tables do not become visible to the insert's names.
    ast.args[0] = resolve(ast.args[0]);
    ast.args[1] = resolve(ast.args[1]);
    pushScope();
    ast.args[2] = resolve(ast.args[2]);
    popScope();
    ast.args[3] = resolve(ast.args[3]);
    if (ast.args[3] != null)
      initParameters(ast.args[3].args);
    int added = 0;
    Object[] tableName = (Object[]) ast.args[0].value;
    ColumnObj[] tableColumns = ( (TableObj) tableScope.find( (InternedString) tableName[0])).columns;
    AST source = ast.args[2];
    boolean fromSelect = source != null && source.tag == 61;
    int length;
    if (ast.args[1] == null)
      length = tableColumns.length;
    else
    {
      AST[] targets = ast.args[1].args;
      length = targets.length;
      // One mark per table ordinal, used to reject a column named twice and, below, to find which
      // unlisted columns still need values.
      byte[] seen = new byte[tableColumns.length];
      for (int i = 0; i < length; ++i)
      {
        AST target = targets[i];
        // A negative ordinal is what resolveColumn gives the row-id column, and that column cannot
        // be an insert target.
        if (target.intValue2 < 0)
          QueryError.throwInternalRow(target.position);
        if (seen[target.intValue2] > 0)
          QueryError.throwColumnOnce(target.position);
        seen[target.intValue2] = 1;
      }
      if (!fromSelect)
      {
        // Add unlisted columns that take an implicit value.
        ASTList list = new ASTList(targets);
        for (int i = 0; i < tableColumns.length; ++i)
        {
          if (seen[i] == 0 && tableColumns[i].hasImplicitValue())
          {
            AST target = AST.newColumnRef(0, InternedString.intern(tableColumns[i].column.getColumnName()),
                                           null, null, null);
            resolveColumn(target);
            list.add(target);
            ++added;
          }
        }
        ast.args[1].args = list.toArray();
        length += added;
      }
    }
    // Without a source, every value slot is null, and each is filled with its column's default in
    // the loops below.
    if (source == null)
      source = ast.args[2] = AST.makeList(new AST[length]);
    else if (source.tag != 61)
    {
      // For example, a table (a, b, c) where c has an implicit value and INSERT (a, b) VALUES (1,
      // 2) gives length 3 and added 1, so the check passes and the values array gets a null third
      // slot for c's default.
      if (length != ast.args[2].args.length + added)
        QueryError.throwColumnCountMismatch(ast.position);
      if (added > 0)
      {
        AST[] values = new AST[length];
        System.arraycopy(ast.args[2].args, 0, values, 0, length - added);
        ast.args[2].args = values;
      }
    }
    else
    {
      AST[] selected = source.args[1].args;
      if (length != selected.length + added)
        QueryError.throwColumnCountMismatch(ast.position);
      if (ast.args[1] != null)
      {
        AST[] targets = ast.args[1].args;
        AST[] values = new AST[tableColumns.length];
        length -= added;
        for (int i = 0; i < length; ++i)
          values[targets[i].intValue2] = selected[i];
        ast.args[1] = null;
        source.args[1].args = values;
      }
    }
    if (ast.args[1] != null)
    {
      AST[] targets = ast.args[1].args;
      AST[] values = fromSelect ? source.args[1].args : source.args;
      for (int i = 0; i < length; ++i)
      {
        AST target = targets[i];
        // A null value gets its target column's default, a value whose type cannot be converted is
        // rejected, and any other value is coerced to the target's type.
        if (values[i] == null)
          values[i] = defaultValueNode(target != null ? (ColumnObj) target.value2 : tableColumns[i]);
        else if (!target.isConvertibleTo(values[i]))
          QueryError.throwCannotAssign(values[i].position, target.getTypeName(), values[i].getTypeName());
        else
          values[i] = coerce(target.position, values[i], target);
      }
    }
    else
    {
      AST[] values = fromSelect ? source.args[1].args : source.args;
      // values.length, not length: a SELECT with a target list was spread over all table columns
      // above, while length was cut back to the listed ones.
      for (int i = 0; i < values.length; ++i)
      {
        if (values[i] == null)
        {
          values[i] = defaultValueNode(tableColumns[i]);
          if (fromSelect)
          {
            // A default for a select source has to be a select item, so it is wrapped and given a
            // generated name built from its column index.
            values[i] = AST.newSelectItem(0, null, values[i]);
            values[i].value = "$$cOlUmN$$" + String.valueOf(i);
            values[i].copyFrom(values[i].args[0]);
          }
        }
        else if (!tableColumns[i].type.isConvertibleTo(values[i]))
          QueryError.throwCannotAssign(values[i].position, tableColumns[i].type.getTypeName(),
                                            values[i].getTypeName());
        else if (!fromSelect)
          values[i] = coerce(values[i].position, values[i], tableColumns[i].type);
        else
        {
          AST item = values[i];
          // The coercion is applied inside the select item, and the item copies the result's type
          // so that the select list reports the column type.
          item.args[0] = coerce(item.position, item.args[0], tableColumns[i].type);
          item.copyFrom(item.args[0]);
        }
      }
    }
    propagateFlags(ast);
  }

  // Resolve column assignment.
  private final void resolveAssignment(AST ast)
  {
    AST value = ast.args[0];
    AST column = ast.args[1];
    // The node first takes the column's type and name so that combineTypes can check
    // compatibility, then copies the column again at 413. The assignment therefore keeps the
    // column's own type rather than a widened one.
    ast.copyFrom(column);
    if (column.intValue2 < 0)
      QueryError.throwInternalRow(column.position);
    AST result;
    // A null value means the column's default is assigned.
    if (value == null)
      result = defaultValueNode( (ColumnObj) column.value2);
    else
    {
      if (!ast.combineTypes(column, value, ast.tag))
        QueryError.throwParamTypesUnsupported(ast.position, "=",
            new Object[] {column.getTypeName(), value.getTypeName()});
      ast.copyFrom(column);
      result = coerce(ast.position, value, ast);
    }
    ast.args[0] = result;
    // Afterwards, value holds the column name and intValue2 its ordinal, which are what the
    // assignment node is keyed by.
    ast.value = ( (Object[]) column.value)[0];
    ast.intValue2 = column.intValue2;
  }

//-----------------------------------------------------------------------------
// Resolve three operand conditions.

  private final AST resolveLike(AST ast)
  {
    SqlType value = ast.args[0];
    SqlType pattern = ast.args[1];
    SqlType escape = ast.args[2];
    // The value, the pattern and the optional escape are merged into one type. That type must be a
    // string (16) or null-typed (1 or below), otherwise the error lists every operand type.
    boolean valid = ast.combineTypes(value, pattern, ast.tag);
    if (escape != null)
      valid = valid && ast.widenWith(escape, ast.tag);
    if (!valid || ast.typeCode != 16 && ast.typeCode > 1)
    {
      if (escape != null)
        QueryError.throwParamTypesUnsupported(ast.position, ErrorText.tokenName(100),
            new Object[] {value.getTypeName(), pattern.getTypeName(), escape.getTypeName()});
      else
        QueryError.throwParamTypesUnsupported(ast.position, ErrorText.tokenName(100),
            new Object[] {value.getTypeName(), pattern.getTypeName()});
    }
    // LIKE always yields a boolean (type 11), and it is folded when all operands are constant.
    ast.typeCode = 11;
    ast.precision = 0;
    if (ast.flags == 0)
      ast = foldConstant(ast);
    return ast;
  }

  private final AST resolveBetween(AST ast)
  {
    AST value = ast.args[0];
    AST low = ast.args[1];
    AST high = ast.args[2];

    // The bounds are combined first and then widened with the tested value, so all three must
    // share a comparable type.
    boolean valid = ( (ast.combineTypes(low, high, ast.tag)) &&
                    (ast.widenWith(value, ast.tag)));
    if (!valid)
      QueryError.throwParamTypesUnsupported(ast.position, ErrorText.tokenName(91),
          new Object[] {value.getTypeName(), low.getTypeName(), high.getTypeName()});

    ast.typeCode = 11;
    ast.precision = 0;
    if (ast.flags == 0)
      ast = foldConstant(ast);
    else if (value.flags == 0 || value.tag == 80)
      // Expand into a conjunction of two comparisons.
      ast = resolveBinary(AST.newBinary(0, 2, resolveBinary(AST.newBinary(0, 5, low, value)),
                                         resolveBinary(AST.newBinary(0, 5, value, high))));
    return ast;
  }

//-----------------------------------------------------------------------------
// Resolve cast.

  // Throw exception if operand cannot be cast to the target type.
  private final void resolveCast(AST ast)
  {
    SqlType operand = ast.args[0];
    int target = ast.typeCode;
    int source = operand.typeCode;
    boolean valid = true;
    // Case by case: boolean and string targets reject sources 12 and 17. Targets 12 and 17 accept
    // only themselves or source 0. Targets 13 and 14 accept themselves, strings and 15. Target 15
    // accepts themselves, strings, 13 and 14. Any other numeric target accepts numerics, strings
    // and booleans, and the remaining targets accept only source 0.
    switch (target)
    {
      case 11:
      case 16:
        valid = source != 12 && source != 17;
        break;
      default:
        if (SqlType.isNumericType(target))
          valid = SqlType.isNumericType(source) || source == 16 ||
              source == 11;
        else if (source != 0)
          valid = false;
        break;
      case 12:
      case 17:
        valid = source == target || source == 0;
        break;
      case 13:
      case 14:
        valid = source == target || source == 16 ||
            source == 15;
        break;
      case 15:
        valid = source == target || source == 16 || source == 14 ||
            source == 13;
        break;
    }
    if (!valid)
      QueryError.throwCannotCastTypes(ast.position, source, target);

    // Only a type-10 target keeps a scale, taken from the cast's intValue2; every other cast gets
    // precision 0.
    if (target == 10)
      ast.precision = ast.intValue2;
    else
      ast.precision = 0;

    // A cast is constant or parameter-dependent exactly as its operand is.
    ast.flags = operand.flags;
  }

  // Propagate unresolved flag from subnodes.
  private final void propagateFlags(AST ast)
  {
    AST[] args = ast.args;
    for (int i = 0; i < args.length; ++i)
    {
      // One flagged child is enough to mark the parent, so the loop stops at the first one found.
      if (args[i] != null && (args[i].flags & 0x80000000) != 0)
      {
        ast.flags |= 0x80000000;
        break;
      }
    }
  }

  // Resolve query parameter.
  private final void resolveParameter(AST ast)
  {
    // Integer.MIN_VALUE is the 0x80000000 bit, so every parameter marks its ancestors as needing
    // rebinding, and no parameter is ever treated as a constant.
    ast.flags = Integer.MIN_VALUE;
    if (ast.variant != null)
    {
      Variant variant = ast.variant;
      ast.typeCode = variant.getType();
      // The scale of a BigDecimal value becomes the precision so that comparisons and casts see
      // the actual decimal places.
      if (ast.typeCode == 10)
        ast.precision = variant.getBigDecimal().scale();
    }
  }

//-----------------------------------------------------------------------------
// Resolve joins.

  private final void resolveJoin(AST ast)
  {
    ast.value2 = null;
    AST left = ast.args[0];
    AST right = ast.args[1];
    resolve(left);
    resolve(right);
    // A kind of 1 derives the join columns from equal names. A kind of 3 keeps only the condition
    // in args[3]. A kind of 2 with a column list in args[2] builds the matching right-side
    // references into args[4].
    int kind = ast.intValue;
    if (kind == 1)
    {
      try
      {
        // A DataSetException here is swallowed, leaving args[2] and args[4] as they were.
        resolveNaturalJoin(ast);
      }
      catch (DataSetException error) {}
    }
    else
    {
      if (kind == 3)
      {
        ast.args[4] = null;
        ast.args[2] = null;
        if (ast.args[3] == null)
          return;
        ast.args[3] = resolve(ast.args[3]);
        return;
      }
      if (kind == 2 && ast.args[2] != null)
      {
        Object[] leftName = (Object[]) left.value;
        // Each side is qualified by its alias when it has one and by its table name otherwise, so
        // USING columns resolve against the correct table.
        InternedString leftAlias = (InternedString) (leftName[3] != null ? leftName[3] : leftName[0]);
        Object[] rightName = (Object[]) right.value;
        InternedString rightAlias = (InternedString) (rightName[3] != null ? rightName[3] : rightName[0]);
        AST[] leftColumns = ast.args[2].args;
        AST[] rightColumns = new AST[leftColumns.length];
        for (int i = 0; i < leftColumns.length; ++i)
        {
          AST column = leftColumns[i];
          Object[] name = (Object[]) column.value;
          name[1] = leftAlias;
          resolve(column);
          // The copy gets a fresh name array, so qualifying the left column in place does not
          // change the right one.
          AST other = new AST(leftColumns[i]);
          other.value = new Object[] {name[0], rightAlias, null, null};
          resolve(other);
          rightColumns[i] = other;
        }
        ast.args[4] = AST.makeList(rightColumns);
      }
    }
  }

  // Resolve join criteria from equally named columns.
  private void resolveNaturalJoin(AST ast)
  {
    AST left = ast.args[0];
    AST right = ast.args[1];
    ColumnObj[] leftColumns = ( (TableObj)left.value2).columns;
    String[] leftNames = new String[leftColumns.length];
    int[] leftOrder = new int[leftColumns.length];
    for (int i = 0; i < leftColumns.length; ++i)
    {
      leftNames[i] = leftColumns[i].column.getColumnName();
      leftOrder[i] = i;
    }
    // Both sides are sorted through index arrays and then merged in one pass. For a left side (b,
    // a, c) and a right side (c, d, a), the sorted orders a, b, c and a, c, d produce the common
    // names a and c.
    sortIndexes(leftOrder, leftNames);

    ColumnObj[] rightColumns = ( (TableObj)right.value2).columns;
    String[] rightNames = new String[rightColumns.length];
    int[] rightOrder = new int[rightColumns.length];
    for (int i = 0; i < rightColumns.length; ++i)
    {
      rightNames[i] = rightColumns[i].column.getColumnName();
      rightOrder[i] = i;
    }
    sortIndexes(rightOrder, rightNames);

    int i = 0;
    int j = 0;
    int matches = 0;
    Vector common = new Vector(10);
    // A match advances both sides, so each equal pair is recorded once.
    for (; i < leftNames.length && j < rightNames.length; )
    {
      int compare = leftNames[leftOrder[i]].compareTo(rightNames[rightOrder[j]]);
      if (compare < 0)
        ++i;
      else if (compare == 0)
      {
        common.addElement(leftNames[leftOrder[i]]);
        ++matches;
        ++i;
        ++j;
      }
      else
        ++j;
    }

    Enumeration names = common.elements();
    if (matches > 0)
    {
      AST[] leftRefs = new AST[matches];
      AST[] rightRefs = new AST[matches];
      Object[] leftName = (Object[]) left.value;
      Object[] rightName = (Object[]) right.value;
      int index = 0;
      for (; names.hasMoreElements(); )
      {
        InternedString name = InternedString.intern( (String)names.nextElement());

        // Each common name gets an unresolved reference qualified with each side's name parts, and
        // resolve then binds it to that side's column.
        AST leftRef = AST.newColumnRef(0, name, (InternedString) leftName[0],
                                        (InternedString) leftName[1],
                                        (InternedString) leftName[2]);
        resolve(leftRef);
        leftRefs[index] = leftRef;

        AST rightRef = AST.newColumnRef(0, name, (InternedString) rightName[0],
                                         (InternedString) rightName[1],
                                         (InternedString) rightName[2]);
        resolve(rightRef);
        rightRefs[index] = rightRef;

        ++index;
      }
      ast.args[2] = AST.makeList(leftRefs);
      ast.args[4] = AST.makeList(rightRefs);
    }
    else
    {
      // With no common names, both column lists are cleared.
      AST[] args = ast.args;
      ast.args[4] = null;
      args[2] = null;
    }
  }

  // Sort index array by the names it refers to.
  private static void sortIndexes(int[] indexes, String[] names)
  {
    // Bubble sort over the indexes, with one full pass per element, so it always costs about n
    // squared comparisons.
    for (int i = 0; i < names.length; i++)
    {
      for (int j = 0; j < names.length - 1; j++)
      {
        int first = indexes[j];
        int second = indexes[j + 1];
        if ( (names[first].compareTo(names[second])) > 0)
        {
          indexes[j + 1] = first;
          indexes[j] = second;
        }
      }
    }
  }

  // Find table in "from" clause.
  private final void resolveTable(AST ast)
  {
    Object[] name = (Object[]) ast.value;
    // For a table node, name[0] is the table, name[1] and name[2] are qualifiers (which are
    // rejected), and name[3] is the optional alias.
    if (name[2] != null || name[1] != null)
      QueryError.throwSchemasUnsupported(ast.position);
    Object alias = name[3] != null ? name[3] : name[0];
    TableObj table = bindTable(ast.position, (InternedString) name[0], (InternedString) alias);
    // The node records the table number and column count, and keeps the TableObj in value2 for
    // joins and wildcard expansion.
    ast.intValue = table.tableno;
    ast.intValue2 = table.columns.length;
    ast.value2 = table;
  }

  // Find column reference.
  private final void resolveColumn(AST ast)
  {
    Object[] name = (Object[]) ast.value;
    // For a column node, name[0] is the column and name[1] the table qualifier; name[2] and
    // name[3] must be absent.
    if (name[3] != null || name[2] != null)
      QueryError.throwSchemasUnsupported(ast.position);
    ColumnObj columnObj;
    if (InternedString.internalRow.equals(name[0]))
    {
      // The internal row name resolves to the row-id column of the named table, or of the scope's
      // head table when the name is unqualified.
      TableObj table = name[1] == null ? (TableObj) tableScope.head :
          (TableObj) tableScope.find(
          (InternedString) name[1]);
      columnObj = table.getRowIdColumn();
    }
    else
    {
      ColumnBase match;

      match = columnScope.findMatching((InternedString) name[0],
                                       (InternedString) name[1]);
      if (match == null)
      {
        // Only an unqualified name may go unresolved, and only while resolveLenient allows it; the
        // node is then returned with no type.
        if (!allowUnknownColumn || name[1] != null)
          QueryError.throwUnknownColumn(ast.position, name[0].toString());
        return;
      }

      columnObj = (ColumnObj) match;
    }

    // In a grouped query, a column outside an aggregate must be one that markGroupColumns flagged.
    if (grouped && !insideAggregate && ! (columnObj.inGroupBy))
      QueryError.throwNotUniqueInGroup(ast.position, name[0].toString());

    ast.copyFrom(columnObj.type);
    ast.intValue = columnObj.tableno;
    ast.intValue2 = columnObj.ordinal;
    ast.value2 = columnObj;
    // The node takes the column's type, table number, ordinal and ColumnObj, so later stages can
    // reach the metadata through value2.
    ast.setOrigin(columnObj.tableno);
  }

//-----------------------------------------------------------------------------
// Resolve select list items.

  // Return flags for column expression.
  private final int columnFlags(AST ast)
  {
    // The base is 8. One is added for anything other than a direct stored column: expressions,
    // grouped or distinct queries, and calculated columns. A direct column gets 2, plus 1 more
    // when fetchAllColumns is set or its ordinal is negative.
    int flags = 8;
    AST operand = ast.args[0];
    if (!grouped && !distinct && operand.tag == 80)
    {
      ColumnObj columnObj = (ColumnObj) operand.value2;

      if (columnObj.column != null && columnObj.column.getCalcType() != 0)
        ++flags;
      else
      {
        if (fetchAllColumns || columnObj.ordinal < 0)
          ++flags;

        flags += 2;
      }
    }
    else
      ++flags;
    // The type then adjusts the flags: types 12, 17 and 18 clear bit 2, strings add 32, and types
    // 2 to 10 add 16. For example, a plain stored type-4 column in an ungrouped query with
    // fetchAllColumns off gets 8 + 2 + 16 = 26.
    switch (ast.typeCode)
    {
      case 12:
      case 17:
      case 18:
        flags &= ~2;
        break;
      case 16:
        flags += 32;
        break;
      default:
        if (ast.typeCode >= 2 &&
            ast.typeCode <= 10)
          flags += 16;
        break;
    }
    return flags;
  }

  // Resolve select list item operand.
  private final void resolveSelectItem(AST ast)
  {
    AST operand = ast.args[0];
    // A column reference whose name hash equals InternedString.starType.offset is left unresolved
    // here; expandSelectList replaces it later.
    if (operand.tag == 80)
    {
       Object[] name = (Object[]) operand.value;
       if (name[0] != null)
         if (name[0].hashCode() == InternedString.starType.offset)
           return;
    }
    AST resolved = resolve(operand);
    if (resolved.tag == 80)
    {
      // An unnamed item that selects a column takes that column's name.
      if (ast.value == null)
        ast.value = ( (Object[]) resolved.value)[0];
    }
    else if (resolved.isNumeric() && resolved.tag != 82)
    {
      // Small numeric types are widened by an explicit cast: codes below 4 become 4 and 6 becomes
      // 7. A type-2 expression, for example, is wrapped in a type-4 cast. Existing cast nodes (tag
      // 82) are left alone.
      int type = resolved.typeCode;

      if (type < 4)
        type = 4;
      else if (type == 6)
        type = 7;
      if (type != resolved.typeCode)
      {
        AST cast = AST.makeCast(0, type, 0, resolved);
        cast.typeCode = type;
        resolved = cast;
      }
    }
    ast.copyFrom(resolved);
    ast.args[0] = resolved;
    ast.intValue = columnFlags(ast);
  }

//-----------------------------------------------------------------------------
// Resolve "select" query statement.

  private final void resolveSelect(AST ast)
  {
    if (ast.args[6] != null)
      initParameters(ast.args[6].args);
    // The from clause (args[0]) is resolved first so its tables are in scope. The where and
    // group-by clauses follow, and the group columns are marked before grouped is set, so those
    // clauses skip the group check.
    ast.args[0] = resolve(ast.args[0]);
    ast.args[2] = resolve(ast.args[2]);
    ast.args[3] = resolve(ast.args[3]);
    if (ast.args[3] != null)
      markGroupColumns(ast.args[3]);

    // grouped is driven by args[7], not by the group-by list itself.
    grouped = ast.args[7] != null;
    distinct = ast.intValue != 0;

    // The select list, having and order-by clauses are resolved after grouped and distinct are
    // set, so their column checks and flags follow the query's grouping.
    ast.args[1] = resolve(ast.args[1]);
    ast.args[4] = resolve(ast.args[4]);
    ast.args[5] = resolve(ast.args[5]);
    ast.args[2] = resolveWhere(ast.args[2]);

    if (ast.args[2] != null)
      ast.mergeFlags(ast.args[2]);
    expandSelectList(ast);

    // When the statement is not grouped, a group-by list becomes the ordering if no order-by was
    // given, and a having condition is joined to the where clause with tag 2. Both clauses are
    // then removed.
    if ( (ast.args[3] != null || ast.args[4] != null) && ! (grouped))
    {
      if (ast.args[5] == null && ast.args[3] != null)
      {
        AST[] groupItems = ast.args[3].args;
        for (int i = 0; i < groupItems.length; ++i)
          groupItems[i] = AST.newOrderItem(0, groupItems[i], 0, false);
        ast.args[5] = ast.args[3];
      }
      if (ast.args[4] != null)
      {
        if (ast.args[2] == null)
          ast.args[2] = ast.args[4];
        else
          ast.args[2] = resolveBinary(AST.newBinary(0, 2, ast.args[2],
                                                     ast.args[4]));
      }
      ast.args[4] = ast.args[3] = null;
    }

    if (ast.args[5] != null)
      resolveOrderBy(ast);

    // Must run after resolveOrderBy, which sets ast.intValue2 to the number of appended order
    // expressions that this check skips.
    checkSelectNames(ast);

    propagateFlags(ast);
  }

  // Initialize query parameter values.
  private final void initParameters(AST[] parameters)
  {
    for (int i = 0; i < parameters.length; ++i)
      parameters[i].variant = new Variant();
  }

  // Resolve "where" criteria subtree.
  private final AST resolveWhere(AST ast)
  {
    if (ast != null)
    {
      // A where clause must be a boolean (type 11). A constant where that folds to true is dropped
      // and returns null, while a constant false is kept.
      if (ast.typeCode != 11)
        QueryError.throwWhereNotCondition(ast.position);
      if (ast.flags == 0)
      {
        ast = foldConstant(ast);
        if (ast.typeCode > 1 && ast.intValue == 1)
          ast = null;
      }
    }
    return ast;
  }

//-----------------------------------------------------------------------------
// Resolve order criteria.

  private final int findSelectItem(Object name, AST[] items)
  {
    for (int i = 0; i < items.length; ++i)
    {
      // Matching is on the item's name (value), and the returned position is 1-based.
      if (name.equals(items[i].value))
        return i + 1; // Select list columns start with 1.
    }
    return -1;
  }

  // Resolve order criteria subtree.
  private final void resolveOrderBy(AST ast)
  {
    // Constant order items are removed first; if none remain, the order-by is gone and nothing
    // else is done.
    if (!removeConstantOrderItems(ast))
      return;
    AST[] orderItems = ast.args[5].args;
    AST[] selectItems = ast.args[1].args;
    if (orderItems == null)
      return;
    int i, ordinal;

    // Find matching select expressions.
    int unmatched = 0;
    for (i = 0; i < orderItems.length; ++i)
    {
      AST item = orderItems[i];
      // Items without args are ordinal references whose number is already in intValue.
      if (item.args != null)
      {
        AST expression = item.args[0];
        // An order item that is an unresolved column reference is taken as a select-list name and
        // turned into an ordinal; any other expression is counted for appending.
        if (expression.tag == 80 && expression.value2 == null)
        {
          Object[] name = (Object[]) expression.value;
          ordinal = findSelectItem(name[0], selectItems);
          if (ordinal < 0)
            QueryError.throwUnknownColumn(expression.position, name[0].
                toString());

          item.args = null;
          // Bit 0x80000000 of intValue is kept and the rest is replaced by the ordinal.
          item.intValue = (item.intValue & 0x80000000) + ordinal;
        }
        else
          ++unmatched;
      }
      else // Ordinal column number.
      {
        ordinal = item.intValue & 0x7fffffff;
        // A literal ordinal must lie between 1 and the select-list length.
        if (ordinal < 1 || ordinal > selectItems.length)
          QueryError.throwBadOrdinal(item.position, ordinal);
      }
    }

    // Expand select list to include unmatched "order by" expressions.
    ordinal = selectItems.length;
    ast.args[1].args = new AST[selectItems.length + unmatched];
    System.arraycopy(selectItems, 0, ast.args[1].args, 0, ordinal);
    selectItems = ast.args[1].args;
    int added = 0;
    for (i = 0; i < orderItems.length; ++i)
    {
      AST item = orderItems[i];
      if (item.args == null)
        continue;

      // Each unmatched expression is appended as a hidden select item and referenced by position.
      // For example, select a, b order by a, c+1 gives a ordinal 1, while c+1 becomes item 3,
      // named "$$oRdEr$$1", with ordinal 3.
      item.args[0] = resolve(item.args[0]);
      item.copyFrom(item.args[0]);
      int index = ordinal + added++;
      selectItems[index] = item;
      item.intValue = index + 1 + (item.intValue & 0x80000000);
      item.value = "$$oRdEr$$" + String.valueOf(added);
    }

    // The number of hidden items, which checkSelectNames leaves out.
    ast.intValue2 = unmatched;
  }

  // Remove constant expressions from "order by" criteria.
  private final boolean removeConstantOrderItems(AST ast)
  {
    AST[] orderItems = ast.args[5].args;
    int removed = 0;
    for (int j = 0; j < orderItems.length; ++j)
    {
      AST item = orderItems[j];
      // Only items with no origin table whose expression is not a column reference count as
      // constant; ordinal items have no args and are never removed.
      if (item.hasNoOrigin() && item.args != null)
        if (item.args[0].tag != 80)

        {
          orderItems[j] = null;
          ++removed;
        }
    }

    if (removed > 0)
    {
      // Returning false tells resolveOrderBy that the order-by clause has been removed.
      if (removed == orderItems.length)
      {
        ast.args[5] = null;
        return false;
      }

      // Remove entries while preserving original order.
      AST[] remaining = new AST[orderItems.length - removed];
      int last = -1;
      for (int j = 0; j < orderItems.length; ++j)
      {
        if (orderItems[j] != null)
        {
          ++last;
          remaining[last] = orderItems[j];
        }
      }
      ast.args[5].args = remaining;
    }
    return true;
  }

  // Resolve operand, tolerating an unknown unqualified column.
  private final AST resolveLenient(AST ast)
  {
    if (ast.args != null)
    {
      AST operand = ast.args[0];
      // Unknown names are tolerated only when the operand is itself a column reference, and the
      // flag is turned off again straight away so nested resolutions are unaffected.
      allowUnknownColumn = ( (operand.tag == 80));
      ast.args[0] = resolve(operand);
      allowUnknownColumn = false;
      ast.flags = operand.flags;
    }
    return ast;
  }

  // Check select list names.
  private final void checkSelectNames(AST ast)
  {
    AST[] items = ast.args[1].args;
    // Hidden order-by items at the end of the list are left out of the name check.
    int extra = ast.intValue2;
    int count = items.length - extra;
    NameTable names = new NameTable(items.length);
    for (int i = 0; i < count; ++i)
      names.addNode(items[i]);
    // value2 of each visible item is cleared after the names are added.
    for (int i = 0; i < count; ++i)
      items[i].value2 = null;
  }

  // Resolve select list wildcard.
  private final void expandSelectList(AST ast)
  {
    ASTList list = null;
    if (ast.args[1] == null) // Select "*"?
    {
      list = ASTList.obtain();
      // intValue 1 on the list marks that the select list came from a bare "*"; the explicit-list
      // branch sets it to 0.
      ast.args[1] = AST.makeList(null);
      ast.args[1].intValue = 1;
      AST[] tables = ast.args[0].args;

      int i = 0;
      // Each table is inserted at position 0, so walking from the last table to the first leaves
      // the columns in from-clause order.
      for (int k = tables.length - 1; k >= 0; --k)
        expandWildcard(list, tables[k], i);
    }
    else
    {
      list = new ASTList(ast.args[1].args);
      int i;
      for (i = 0; i < list.size; ++i)
      {
        AST operand = list.items[i].args[0];

        ast.mergeFlags(operand);

        if (operand.tag == 80)
        {
          Object[] name = (Object[]) operand.value;
          // A qualified t.* item is replaced in place by that table's columns. i is set to the
          // last inserted position so the loop resumes with the next original item.
          if (name[0].hashCode() == InternedString.starType.offset)
            i = insertTableColumns(list, (InternedString) name[1], i, 1,
                                   (TableObj) tableScope.find(
                (InternedString) name[1])) - 1;
        }
      }
      ast.args[1].intValue = 0;
    }
    ast.args[1].args = list.toArray();
  }

  // Expand select list wildcard with elements from subnode.
  private final void expandWildcard(ASTList list, AST ast, int index)
  {
    switch (ast.tag)
    {
      case 67:
        // For a join (tag 67), the right side is expanded before the left because both insert at
        // the same index, so the left side's columns end up first.
        expandWildcard(list, ast.args[1], index);
        expandWildcard(list, ast.args[0], index);
        break;

      case 81:
        Object[] name = (Object[])ast.value;
        // The generated references are qualified with the alias when there is one, matching how
        // resolveColumn looks tables up.
        insertTableColumns(list, name[3] != null ? (InternedString) name[3] : (InternedString) name[0], index, 0,
                           (TableObj) ast.
                           value2);
        break;
    }
  }

  // Expand select list with column names.
  private final int insertTableColumns(ASTList list, InternedString tableName, int index,
                                       int replaced, TableObj table)
  {
    ColumnObj[] tableColumns = table.columns;
    // The gap is one smaller when replaced is 1, so the first column overwrites the wildcard item
    // itself.
    list.insertGap(index--, tableColumns.length - replaced);
    for (int l = 0; l < tableColumns.length; ++l)
    {
      ColumnObj columnObj = tableColumns[l];
      // A bare wildcard in a grouped query is allowed only if every column of the table is
      // grouped.
      if (grouped && ! (columnObj.inGroupBy))
        QueryError.throwNotUniqueInGroup(0,
            "*");
      InternedString columnName = tableColumns[l].name;
      AST reference = AST.newColumnRef(0, columnName, tableName, null, null);
      reference.copyFrom(columnObj.type);
      reference.intValue = columnObj.tableno;
      reference.intValue2 = columnObj.ordinal;
      reference.value2 = columnObj;
      AST item = AST.newSelectItem(0, columnName, reference);
      item.copyFrom(reference);
      item.intValue = columnFlags(item);
      list.items[++index] = item;
    }
    // Returns the position just past the last inserted column. For example, with index 1 and three
    // columns the items go to 1, 2 and 3, and 4 is returned.
    return ++index;
  }

  // Mark group columns.
  private final void markGroupColumns(AST ast)
  {
    // Each group-by entry is taken to be a resolved column reference and its ColumnObj is flagged,
    // which resolveColumn and insertTableColumns check.
    for (int i = 0; i < ast.args.length; ++i)
    {
      ((ColumnObj) ast.args[i].value2).inGroupBy = true;
    }
  }

//-----------------------------------------------------------------------------
// Resolve string extraction.

  private final AST resolveSubstring(AST ast)
  {
    SqlType value = ast.args[0];
    SqlType start = ast.args[1];
    SqlType length = ast.args[2];

    // The value must be a string (16) and start and length exact numerics, though null-typed
    // operands (1 or below) pass each check; the error message includes length only when it was
    // given.
    if (value.typeCode != 16 && value.typeCode > 1 ||
        !start.isExactNumeric() && start.typeCode > 1 ||
        (length != null && !length.isExactNumeric() && length.typeCode > 1))

      if (length != null)
        QueryError.throwParamTypesUnsupported(ast.position, ErrorText.
            tokenName(60),
            new Object[] {value.getTypeName(), start.getTypeName(),
                          length.getTypeName()});
      else
        QueryError.throwParamTypesUnsupported(ast.position, ErrorText.
            tokenName(60),
            new Object[] {value.getTypeName(), start.getTypeName()});

    // The result takes the value's precision and other fields but is always a string; the flags of
    // all operands are merged so it folds only when every one is constant.
    ast.copyFrom(value);
    ast.typeCode = 16;
    ast.mergeFlags(start);
    if (length != null)
      ast.mergeFlags(length);
    if (ast.flags == 0)
      return foldConstant(ast);
    return ast;
  }

//-----------------------------------------------------------------------------
// Resolve aggregate function.

  private final void resolveAggregate(AST ast)
  {
    // resolve does not descend into tags 56 to 69, so the operand is resolved here with
    // insideAggregate set. That allows non-grouped columns inside the aggregate and detects an
    // aggregate nested inside another.
    AST operand = ast.args[0];
    boolean valid = true;
    if (operand != null)
    {
      if (insideAggregate)
        QueryError.throwNestedAggregators(ast.position, ErrorText.tokenName(ast.tag - 56 + 95));
      insideAggregate = true;
      ast.args[0] = operand = resolve(operand);
      insideAggregate = false;
      ast.copyFrom(operand);
    }
    // Tag 56 needs a numeric operand and yields type 7. Tag 57 needs a numeric operand and keeps
    // its type. Tags 58 and 59 need a value type. Tag 60 yields type 4 and accepts any operand, or
    // none.
    switch (ast.tag)
    {
      case 56:
        valid = operand.isNumeric();
        ast.typeCode = 7;
        ast.precision = 0;
        break;
      case 57:
        valid = operand.isNumeric();
        break;
      case 58:
      case 59:
        valid = operand.isValueType();
        ast.intValue = 0;
        break;
      case 60:
        ast.typeCode = 4;
        ast.precision = 0;
        break;
    }
    // Aggregates are rejected unless grouped was set by resolveSelect, and this check comes before
    // the operand type check.
    if (!grouped)
      QueryError.throwNoAggregators(ast.position);
    if (!valid)
      QueryError.throwParamTypesUnsupported(ast.position, ErrorText.tokenName(ast.tag - 56 + 95),
                                            new Object[] {operand.getTypeName()});
    // Bit 0x40000000 is set on the aggregate node.
    ast.flags |= 0x40000000;
  }

  // Return statement time, fixed on first use.
  private final long getStatementTime()
  {
    // Every date, time and timestamp literal without a value in a statement gets the same instant;
    // reset clears it to 0 for the next statement.
    if (statementTime == 0)
      statementTime = System.currentTimeMillis();
    return statementTime;
  }

//-----------------------------------------------------------------------------
// Resolve literal node.

  // Convert string literal to variant type.
  private final void resolveLiteral(AST ast)
  {
    ast.precision = 0;
    // The type code follows the literal tag: tag 50 gives 13, 51 gives 14, 52 gives 15, and 47
    // gives 10, whose scale is taken from the BigDecimal.
    ast.typeCode = 1 + ast.tag - 38;
    if (ast.tag == 47)
    {
      ast.precision = ( (BigDecimal) ast.value).scale();
    }
    else
    {
      String text = null;
      if (ast.value == null)
        ;
      else

      {
        text = ast.value.toString();
        // Text containing a dot is trimmed and loses one trailing dot before parsing, so
        // "12:30:00." is parsed as "12:30:00".
        if (text.indexOf('.') != - 1)
        {
          text = text.trim();
          if (text.endsWith("."))
            text = text.substring(0, text.length() - 1);
        }
      }

      switch (ast.tag)
      {
        // A null value means the current date, time or timestamp, taken from the shared statement
        // time; otherwise the JDBC valueOf parser is used and throws on bad text.
        case 50:
          ast.value = ast.value == null ? new Date(getStatementTime()) :
              Date.valueOf(text);
          break;
        case 51:
          ast.value = ast.value == null ? new Time(getStatementTime()) :
              Time.valueOf(text);
          break;
        case 52:
          ast.value = ast.value == null ? new Timestamp(getStatementTime()) :
              Timestamp.valueOf(text);
          break;
      }
    }
  }

//-----------------------------------------------------------------------------
// Resolve unary node.

  // Throw exception if node does not have a computable type.
  private final AST resolveUnary(AST ast)
  {
    SqlType operand = ast.args[0];
    ast.copyFrom(operand);
    // A null-typed operand gives the node a default type: tags 21 and 22 give a string, other tags
    // below 30 give 4, and tags from 30 up give a boolean.
    if (ast.typeCode <= 1)
    {
      if (ast.tag < 30 && ast.typeCode != 20)
      {
        if (ast.tag != 21 && ast.tag != 22)
          ast.typeCode = 4;
        else
          ast.typeCode = 16;
      }
      else
        ast.typeCode = 11;
    }
    else
    {
      // Type errors are marked with typeCode -1 and reported after the switch with the operand
      // type. Tags 24 to 29 instead report a field that cannot be extracted from the operand's
      // type.
      switch (ast.tag)
      {
        case 18:
        case 19:
          if (!ast.isNumeric())
            ast.typeCode = - 1;
          break;

        case 20:
          if (ast.typeCode != 11)
            ast.typeCode = - 1;
          break;

        case 21:
        case 22:
          if (ast.typeCode != 16)
            ast.typeCode = - 1;
          break;

        case 23:
          if (ast.typeCode != 16)
            ast.typeCode = - 1;
          else
            ast.typeCode = 4;
          break;

        case 24:
        case 25:
        case 26:
          if (operand.hasDatePart())
            ast.typeCode = 4;
          else
            reportCannotExtract(ast);
          break;

        case 27:
        case 28:
        case 29:
          if (operand.hasTimePart())
            ast.typeCode = 4;
          else
            reportCannotExtract(ast);
          break;

        case 30:
        case 31:
        case 33:
        case 34:
        case 35:
        case 37:
          if (ast.typeCode != 11)
            ast.typeCode = - 1;
          break;

        case 32:
        case 36:
          ast.typeCode = 11;
          break;
      }
    }

    if (ast.typeCode < 0)
      QueryError.throwParamTypesUnsupported(ast.position,
                                            SqlParserBase.
                                            predicateText(
          ast.tag), new Object[] {operand.getTypeName()});

    // A unary node with a constant operand is folded immediately.
    if (ast.flags == 0)
    {
      return foldConstant(ast);
    }
    return ast;
  }

  // Throw "cannot extract" exception.
  private final void reportCannotExtract(AST ast)
  {
    QueryError.throwCannotExtract(ast.position, extractFieldName(ast.tag),
                                  ast.args[0].getTypeName());
  }

  // Return name of the field extracted by the function tag.
  static String extractFieldName(int tag)
  {
    // Tags 24 to 29 map to tokens 114 to 119, that is tag + 90; any other tag uses token 0.
    int token = 0;
    switch (tag)
    {
      case 24:
        token = 114;
        break;
      case 25:
        token = 115;
        break;
      case 26:
        token = 116;
        break;
      case 27:
        token = 117;
        break;
      case 28:
        token = 118;
        break;
      case 29:
        token = 119;
        break;
    }

    return ErrorText.tokenName(token);
  }

  // Return column referenced by node.
  static Column getColumn(AST ast)
  {
    // A select item (tag 69) is unwrapped to its operand, and only a bound column reference yields
    // a Column; anything else gives null.
    switch (ast.tag)
    {
      case 80:
        ColumnObj columnObj = (ColumnObj) ast.value2;
        return columnObj != null ? columnObj.column : null;
      case 69:
        return getColumn(ast.args[0]);
    }
    return null;
  }

//-----------------------------------------------------------------------------
// Resolve binary node.

  // Throw exception if binary node does not have combinable types.
  private final AST resolveBinary(AST ast)
  {
    AST left = ast.args[0];
    AST right = ast.args[1];
    // When the types differ, a string-typed parameter (tag 86) is converted to the other operand's
    // type, so a parameter bound as text can be compared against a typed column.
    if (right.typeCode != left.typeCode)
    {
      boolean convert;
      if (right.tag == 86)
      {
        convert = (right.typeCode == 16 &&
                    left.typeCode >= 1);
        if (convert)
          convertParameter(right, left);
      }
      else
      {
        convert = (left.tag == 86 && left.typeCode == 16 &&
                    right.typeCode >= 1);
        if (convert)
          convertParameter(left, right);
      }
    }

    boolean valid = (ast.combineTypes(left, right, ast.tag));

    // A null-typed result gets a default type: 2 for tags up to 12 and a string otherwise.
    if (ast.typeCode <= 1)
    {
      if (ast.tag <= 8)
        ast.typeCode = 2;
      else if (ast.tag <= 12)
        ast.typeCode = 2;
      else
        ast.typeCode = 16;
    }

    // Tags up to 2 are logical and need boolean operands. Tags 3 to 8 are comparisons and yield a
    // boolean. Tags 9 to 12 need numeric types. Higher tags need strings, and tag 14 yields an
    // integer.
    if (ast.tag <= 2)
    {
      valid = valid && (ast.typeCode == 11);
    }
    else if (ast.tag <= 8)
    {
      valid = valid && (ast.tag == 6 || ast.tag == 3
                || ast.isValueType()
               );
      if (valid && (left.typeCode != right.typeCode
                   || left.precision != right.precision))
      {
        int result = - 2;
        // Comparing a column with a constant of another type tries to convert the constant to the
        // column's type. A fixed outcome replaces the whole comparison with a boolean literal.
        if (left.tag == 80 && right.flags == 0)
          result = convertOperand(left, right, ast.tag, false, ast.position);
        else if (right.tag == 80 && left.flags == 0)
          result = convertOperand(right, left, ast.tag, true, ast.position);

        if (result >= 0)
        {
          AST constant = AST.newLiteral(0, 48, null, result);
          constant.typeCode = 11;
          return constant;
        }
        if (result == - 1)
        {
          if (left.tag == 80)
            right = constantNode(evaluator.result);
          else
            left = constantNode(evaluator.result);
        }
      }
      // The operand type the comparison runs at is kept in intValue2 before the node's own type
      // becomes boolean.
      ast.intValue2 = ast.typeCode;
      ast.typeCode = 11;
      ast.precision = 0;
    }
    else if (ast.tag <= 12)

    {
      // Tag 9 over strings becomes tag 13. When tags 9 or 10 cannot combine numerically, the left
      // type is promoted with the right one and intValue2 is set to 15.
      if (ast.tag == 9 && ast.typeCode == 16)
        ast.tag = 13;
      else if (!ast.isNumeric())
        valid = false;
      if (!valid && (ast.tag == 9 || ast.tag == 10))
      {
        ast.copyFrom(left);

        valid = ast.promoteWith(right, ast.tag);
        ast.intValue2 = 15;
      }
    }
    else
    {
      valid = valid && (ast.typeCode == 16);
      if (ast.tag == 14)
        ast.typeCode = 4;
    }

    if (!valid)
      QueryError.throwParamTypesUnsupported(ast.position,
                                            SqlParserBase.
                                            tokenText(ast.tag),
                                            new Object[] {left.getTypeName(),
                                            right.getTypeName()});
    ast.args[0] = left;
    ast.args[1] = right;

    // A constant node is folded. Otherwise a constant operand can simplify the node: x with tag 2
    // and true gives x, x with tag 2 and false gives false, and for tags other than 1 and 2 a
    // null-typed constant gives that constant.
    if (ast.flags == 0)
    {
      return foldConstant(ast);
    }
    if (left.flags == 0)
    {
      if (isIdentity(ast.tag, left))
        return right;
      if (absorbs(ast.tag, left))
        return left;
    }
    else if (right.flags == 0)
    {
      if (isIdentity(ast.tag, right))
        return left;
      if (absorbs(ast.tag, right))
        return right;
    }
    return ast;
  }

  // Convert parameter value to the type of the other operand.
  private final void convertParameter(AST parameter, AST other)
  {
    // The parameter's Variant value is converted in place, and the node then takes the other
    // operand's type and precision.
    ConvertVariant.convertVariant(parameter.variant, other.typeCode,
                                  other.precision, parameter.position);
    parameter.typeCode = other.typeCode;
    parameter.precision = other.precision;
  }

  // Return true if the constant operand decides the result of the node.
  private final boolean absorbs(int tag, AST constant)
  {
    switch (tag)
    {
      case 1:
        return (constant.typeCode > 1 && constant.intValue == 1);

      case 2:
        return (constant.typeCode > 1 && constant.intValue == 0);

      default:
        // For any tag other than 1 and 2, a null-typed constant (typeCode 1 or below) decides the
        // result.
        return (constant.typeCode <= 1);
    }
  }

  // Return true if the constant operand leaves the other operand as result.
  private final boolean isIdentity(int tag, AST constant)
  {
    switch (tag)
    {
      case 1:
        return (constant.typeCode > 1 && constant.intValue == 0);

      case 2:
        return (constant.typeCode > 1 && constant.intValue == 1);

      default:
        return false;
    }
  }

//-----------------------------------------------------------------------------
// Constant folding functions.

  // Evaluate constant subtree and return result as constant node.
  private final AST foldConstant(AST ast)
  {
    // Any exception during evaluation returns the node unchanged, so a constant expression that
    // cannot be evaluated stays in the tree.
    if (evaluator == null)
      initEvaluator();
    try
    {
      evaluator.evaluate(ast);
      return constantNode(evaluator.result);
    }
    catch (Exception error) { }
    return ast;
  }

  // Return constant node created from variant type.
  static final AST constantNode(Variant variant)
  {
    int type = variant.getType();
    // Variant type 0 maps to tag 38, and any other type to type + 37. This is the inverse of
    // resolveLiteral, so the node re-resolves to the same type.
    int tag = type == 0 ? 38 : type + 38 - 1;
    int intValue = 0;
    int scale = 0;
    Object value = null;

    switch (type)
    {
      case 2:
      case 3:
      case 4:
        intValue = variant.getAsInt();
        break;
      case 5:
        value = new Long(variant.getLong());
        break;
      case 6:
        value = new Float(variant.getFloat());
        break;
      case 7:
        value = new Double(variant.getDouble());
        break;
      case 10:
        value = variant.getBigDecimal();
        scale = variant.getBigDecimal().scale();
        break;
      case 11:
        intValue = variant.getBoolean() ? 1 : 0;
        break;
      case 13:
        value = variant.getDate();
        // The date, time or timestamp object is moved into the node and the Variant's reference is
        // set to null.
        variant.setDate(null);
        break;
      case 14:
        value = variant.getTime();
        variant.setTime(null);
        break;
      case 15:
        value = variant.getTimestamp();
        variant.setTimestamp(null);
        break;
      case 16:
        value = variant.getString();
        break;
    }

    AST node = AST.newLiteral(0, tag, value, intValue);
    node.typeCode = type;
    node.precision = scale;
    return node;
  }

  // Return node cast to the target type if required.
  private final AST coerce(int position, AST ast, SqlType target)
  {
    // No cast is made while parameters are being rebound, when the types already match, or for
    // null-typed values.
    if (rebinding || (ast.typeCode == target.typeCode) ||
        ast.typeCode <= 1)
      return ast;
    AST cast = AST.makeCast(position, target.typeCode, target.precision, ast);
    cast.copyFrom(ast);
    cast.typeCode = target.typeCode;
    // A cast of a constant is folded at once; a non-constant cast stays as a tag-82 node.
    if (cast.flags != 0)
      return cast;
    return foldConstant(cast);
  }

//-----------------------------------------------------------------------------
// Re-resolve nodes that depend on query parameters.

  private final void rebindParameters(AST ast)
  {
    // Only subtrees flagged as parameter-dependent are revisited, and children are rebound first
    // so parents see the new types.
    if ( (ast == null) || (ast.flags & 0x80000000) == 0)
      return;
    if (ast.args != null)
    {
      for (int i = 0; i < ast.args.length; ++i)
        rebindParameters(ast.args[i]);
    }
    if (ast.tag <= 17) // Binary operator?
      resolveBinary(ast);
    else if (ast.tag <= 37) // Unary operator?
      resolveUnary(ast);
    else if (ast.tag == 83)
      resolveSubstring(ast);
    else if (ast.tag == 86) // Query parameter?
      resolveParameter(ast);
  }

//-----------------------------------------------------------------------------
// Resolve query against metadata.

  // Check parameter values and re-resolve the statement with them.
  final AST bindParameters(AST ast, String text)
  {
    AST[] parameters = QueryEngine.paramNodes(ast);
    if (parameters != null)
    {
      for (int i = 0; i < parameters.length; i++)
      {
        // Every parameter must have a value before rebinding.
        if (parameters[i].variant.isUnassignedNull())
          QueryError.throwParameterNotSet();
      }
      try
      {
        // rebinding suppresses coerce's casts during re-resolution; the finally block clears it
        // even when a type error is thrown.
        rebinding = true;
        rebindParameters(ast);
      }
      finally
      {
        rebinding = false;
      }
    }
    return ast;
  }

  // Resolve node and its subnodes, return resolved node.
  final AST resolve(AST ast)
  {
    if (ast == null)
      return null;
    if (ast.args != null)
    {
      // Children are resolved first except for tags 56 to 69, whose handlers resolve their own
      // operands in order.
      if (ast.tag < 56 || ast.tag > 69)
        for (int i = 0; i < ast.args.length; ++i)
          ast.args[i] = resolve(ast.args[i]);
    }
    if (ast.tag <= 17) // Binary operator?
      ast = resolveBinary(ast);
    else if (ast.tag <= 37) // Unary operator?
      ast = resolveUnary(ast);
    else if (ast.tag <= 55) // Literal argument?
      resolveLiteral(ast);
    else if (ast.tag <= 60) // Aggregate function?
      resolveAggregate(ast);
    else
    {
      switch (ast.tag)
      {
        case 61:
          resolveSelect(ast);
          break;
        case 62:
          resolveInsert(ast);
          break;
        case 63:
          resolveUpdate(ast);
          break;
        case 64:
          resolveDelete(ast);
          break;
        case 65:
        // Tags 65, 92 and 93 need no resolution.
        case 92:
        case 93:
          break;
        case 66:
          ast = resolveLenient(ast);
          break;
        case 67:
          resolveJoin(ast);
          break;
        case 69:
          resolveSelectItem(ast);
          break;
        case 80:
          resolveColumn(ast);
          break;
        case 81:
          resolveTable(ast);
          break;
        case 82:
          resolveCast(ast);
          break;
        case 83:
          ast = resolveSubstring(ast);
          break;
        case 84:
          propagateFlags(ast);
          break;
        case 86:
          resolveParameter(ast);
          break; // Query parameter?
        case 87:
          ast = resolveBetween(ast);
          break;
        case 88:
          ast = resolveLike(ast);
          break;
        case 89:
          resolveAssignment(ast);
          break;
        case 91:
          resolveColumnDefs(ast);
          break;
        case 94:
          resolveColumnDefaults(ast);
          break;
        case 95:
          sortColumnNames(ast);
          break;
        default:
          QueryError.throwInternalParserError();
          break; // Unknown tag type.
      }
    }
    return ast;
  }

  private final void popScope()
  {
    // The saved table number is restored along with both parent scopes, so pushScope and popScope
    // must be called in pairs.
    tableNumber = tableScope.savedNumber;
    columnScope = columnScope.parent;
    tableScope = tableScope.parent;
  }

  private final void pushScope()
  {
    columnScope = new SymbolTable(columnScope);
    tableScope = new SymbolTable(tableScope);
    // The outer table counter is saved in the new scope and numbering restarts, so tables in the
    // inner scope are numbered from 0.
    tableScope.savedNumber = tableNumber;
    tableNumber = -1;
  }

//-----------------------------------------------------------------------------
// Miscellaneous functions.

  // Restore state back to initial query resolver state.
  final void reset()
  {
    if (tableManager != null)
    {
      // Released, not closed: QueryEngine binds the same TableManager again right after reset.
      tableManager.releaseUnused();
      tableManager.releaseUnused();
      tableManager = null;
    }
    // Creates the outermost scopes. resolveColumn and pushScope need them, so reset must run
    // before the first statement is resolved.
    columnScope = new SymbolTable(null);
    tableScope = new SymbolTable(null);
    tableNumber = -1;

    statementTime = 0L;
    grouped = distinct = insideAggregate = allowUnknownColumn = false;
  }

  // Allocate and initialize expression evaluator.
  final void initEvaluator()
  {
    // Needs tableManager to be set, because the evaluator is built over its database.
    evaluator = new QueryContext(tableManager.db, 4);
  }

  // Return new table object bound to the next table number.
  private final TableObj bindTable(int position, InternedString name, InternedString alias)
  {
    // Pre-increment: after reset or pushScope the first table gets number 0, and each later one in
    // the scope gets the next number.
    return tableManager.openTable(this, position, name, alias, ++tableNumber);
  }
}
