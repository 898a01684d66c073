/*
 * Answers JDBC column metadata from the Column array and parse tree that an LResult hands over.
 * Every per-column call goes through column, which checks the 1-based index and maps it to the
 * array slot, so even the calls with fixed answers reject a bad index. Flag queries ask
 * QueryEngine for the column's bit set on every call and test a single bit. Type queries map the
 * column's internal data type through BConnection.jdbcTypes or Variant.typeName.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Column metadata of a local result set, read from the cursor's columns. The flags are the ones
 * QueryEngine.getColumnFlags gives: 1 read-only, 2 searchable, 4 currency, 8 nullable, 16 signed,
 * 32 case-sensitive.
 */
public class LResultMetaData implements ResultSetMetaData {
  private Column[] columns;
  private AST ast;

  LResultMetaData(Column[] columns, AST ast) {
    this.columns = columns;
    this.ast = ast;
  }

  private final Column column(int column) throws SQLException {
    // Valid indexes run from 1 to columns.length: with 3 columns, both 0 and 4 fail.
    if (column <= 0 || column > columns.length) {
      SqlState.invalidColumnIndex();
    }
    return columns[column - 1];
  }

  private final boolean hasFlag(int column, int flag) throws SQLException {
    int type = column(column).getDataType();
    // The engine gets the 0-based position and the column's data type. If it returns 24 (8 plus
    // 16), the column is nullable and signed and not read-only.
    return (QueryEngine.getColumnFlags(ast, column - 1, type) & flag) != 0;
  }

  public int getColumnCount() throws SQLException {
    return columns.length;
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    // The answer is fixed, but the index is still validated.
    column(column);
    return false;
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return hasFlag(column, 32);
  }

  public boolean isSearchable(int column) throws SQLException {
    return hasFlag(column, 2);
  }

  public boolean isCurrency(int column) throws SQLException {
    return hasFlag(column, 4);
  }

  public int isNullable(int column) throws SQLException {
    // Only the two definite answers are given; columnNullableUnknown is never returned.
    return hasFlag(column, 8) ? columnNullable : columnNoNulls;
  }

  public boolean isSigned(int column) throws SQLException {
    return hasFlag(column, 16);
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    Column c = column(column);
    // The width comes from the rule BConnection applies to the column's type and precision.
    return BConnection.displaySize(c.getDataType(), c.getPrecision());
  }

  public String getColumnLabel(int column) throws SQLException {
    // The label is the column's own name, so getColumnLabel and getColumnName always agree.
    return column(column).getColumnName();
  }

  public String getColumnName(int column) throws SQLException {
    return column(column).getColumnName();
  }

  public String getSchemaName(int column) throws SQLException {
    // No schema, table or catalog is recorded per column, so these return an empty string after
    // the index check.
    column(column);
    return "";
  }

  public int getPrecision(int column) throws SQLException {
    return column(column).getPrecision();
  }

  public int getScale(int column) throws SQLException {
    return column(column).getScale();
  }

  public String getTableName(int column) throws SQLException {
    column(column);
    return "";
  }

  public String getCatalogName(int column) throws SQLException {
    column(column);
    return "";
  }

  public int getColumnType(int column) throws SQLException {
    // The internal data type indexes the jdbcTypes table directly.
    return BConnection.jdbcTypes[column(column).getDataType()];
  }

  public String getColumnTypeName(int column) throws SQLException {
    return Variant.typeName(column(column).getDataType());
  }

  public boolean isReadOnly(int column) throws SQLException {
    return hasFlag(column, 1);
  }

  public boolean isWritable(int column) throws SQLException {
    // Both writable checks are the inverse of the read-only bit, so a column is either read-only
    // or definitely writable.
    return !hasFlag(column, 1);
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return !hasFlag(column, 1);
  }

  /** The Java class getObject returns for the column's type. */
  public String getColumnClassName(int column) throws SQLException {
    Column c = column(column);
    switch (c.getDataType()) {
      case Variant.BYTE: return "java.lang.Byte";
      case Variant.SHORT: return "java.lang.Short";
      case Variant.INT: return "java.lang.Integer";
      case Variant.LONG: return "java.lang.Long";
      case Variant.FLOAT: return "java.lang.Float";
      case Variant.DOUBLE: return "java.lang.Double";
      case Variant.BIGDECIMAL: return "java.math.BigDecimal";
      case Variant.BOOLEAN: return "java.lang.Boolean";
      case Variant.INPUTSTREAM: return "java.io.InputStream";
      case Variant.DATE: return "java.sql.Date";
      case Variant.TIME: return "java.sql.Time";
      case Variant.TIMESTAMP: return "java.sql.Timestamp";
      case Variant.STRING: return "java.lang.String";
      // The JVM name of byte[] is used, which is what getClass().getName() reports for a byte
      // array.
      case Variant.BYTE_ARRAY: return "[B";
    }
    // Any other type falls back to the column's own Java class, and then to java.lang.Object.
    String javaClass = c.getJavaClass();
    return javaClass != null ? javaClass : "java.lang.Object";
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return BConnection.unwrap(this, iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // True only when this object itself implements iface, since it wraps nothing.
    return iface.isInstance(this);
  }
}
