/*
 * Walks the rows of an engine Cursor and serves them through the JDBC ResultSet getters. next
 * moves the cursor while holding monitor and counts the rows it delivers, which drives getRow, the
 * position tests and the statement's maxRows cap. Each getter goes through value, which checks the
 * index and the current row, puts the cell into a new Variant, records it for wasNull, and
 * converts it when the requested type differs. Closing releases the cursor once and tells the
 * owning statement through resultClosed, which is where a local statement finishes its deferred
 * transaction.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.sql.AST;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The local result set: reads the rows of a datastore Cursor, the result of a statement
 * (State.resultCursor) or of a metadata query (MetaCursor). Each getter copies the column's value
 * of the current row and converts it to the requested type.
 */
public class LResult extends BResult {

  /**
   * May be null. A result made without a statement has no row limit and no close callback.
   */
  private JdbcStatement statement;
  /**
   * Null once the result is closed; checkOpen and isClosed test exactly this.
   */
  private Cursor cursor;
  private AST ast;
  /**
   * Taken from the cursor once at construction and reused by findColumn, value and getMetaData.
   */
  private Column[] columns;
  /**
   * The value most recently fetched by a getter, which wasNull reads. next and close reset it, so
   * wasNull is false before the first get on a row.
   */
  private Variant current;
  /**
   * False until the first next, which positions with cursor.first; every later next uses
   * cursor.next.
   */
  private boolean started;
  private boolean onRow;
  /**
   * The number of rows delivered so far. While onRow holds, this is also the 1-based number of the
   * current row.
   */
  private int rowCount;
  /**
   * Taken from the statement once; 0 means no limit.
   */
  private int maxRows;
  /** Held while the cursor moves; a metadata result's is the directory's (JdbcDatabaseMetaData). */
  Object monitor = this;

  LResult(JdbcStatement statement, Cursor cursor, AST ast) {
    super(statement);
    this.statement = statement;
    this.cursor = cursor;
    this.ast = ast;
    this.columns = cursor.getColumns();
    this.maxRows = statement == null ? 0 : statement.getMaxRowsValue();
  }

  private final void checkOpen() throws SQLException {
    if (cursor == null) {
      SqlState.resultSetClosed();
    }
  }

  final Column[] getColumns() throws SQLException {
    checkOpen();
    return columns;
  }

  public boolean next() throws SQLException {
    checkOpen();
    current = null;
    // Once maxRows rows have been delivered the cursor is not moved again: with maxRows 2, the
    // third call returns false even if the cursor holds more rows.
    if (maxRows > 0 && rowCount >= maxRows) {
      onRow = false;
    }
    else {
      try {
        synchronized (monitor) {
          onRow = started ? cursor.next() : cursor.first();
        }
      }
      catch (RuntimeException ex) {
        // onRow is cleared before the engine error is reported, so the result reads as past the
        // end rather than as sitting on a stale row.
        onRow = false;
        SqlState.throwException(ex);
      }
    }
    // started is set even when the limit stopped the walk, so isAfterLast becomes true.
    started = true;
    if (onRow) {
      rowCount++;
    }
    return onRow;
  }

  public void close() throws SQLException {
    // cursor is cleared before the engine close, so a second close does nothing. resultClosed runs
    // in finally, so the statement is told even if the cursor close throws.
    Cursor closing = cursor;
    if (closing != null) {
      cursor = null;
      current = null;
      onRow = false;
      try {
        closing.close();
      }
      finally {
        if (statement != null) {
          statement.resultClosed(this);
        }
      }
    }
  }

  public boolean isClosed() throws SQLException {
    return cursor == null;
  }

  public boolean wasNull() {
    return current != null && current.isNull();
  }

  public int findColumn(String columnName) throws SQLException {
    checkOpen();
    // The search is case-insensitive and linear; the first matching column wins, and its position
    // is returned 1-based.
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getColumnName().equalsIgnoreCase(columnName)) {
        return i + 1;
      }
    }
    SqlState.columnNotFound(columnName);
    return 0;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    return new LResultMetaData(columns, ast);
  }

  public int getRow() {
    // Returns 0 before the first row and after the last. Otherwise it is the count of rows
    // delivered, which is the current row number.
    return onRow ? rowCount : 0;
  }

  public boolean isBeforeFirst() {
    return !started;
  }

  public boolean isAfterLast() {
    // Also true after a next that maxRows stopped, and for an empty result after its first next.
    return started && !onRow;
  }

  public boolean isFirst() {
    return onRow && rowCount == 1;
  }

  /** The value of column (1-based) on the current row, as stored. */
  private final Variant value(int column) throws SQLException {
    checkOpen();
    // The index is checked before the row, so a bad index reports invalidColumnIndex even when no
    // row is current.
    if (column < 1 || column > columns.length) {
      SqlState.invalidColumnIndex();
    }
    if (!onRow) {
      SqlState.noCurrentRow();
    }
    // Each call fills a new Variant, which then takes any conversion. It is kept as current so
    // wasNull reflects the most recent getter.
    Variant v = new Variant();
    try {
      v.setVariant(cursor.getValue(column - 1));
    }
    catch (RuntimeException ex) {
      SqlState.throwException(ex);
    }
    current = v;
    return v;
  }

  /** The value of column converted to the internal type to. */
  private final Variant value(int column, int to) throws SQLException {
    Variant v = value(column);
    // Null values and values already of the target type skip conversion, so getInt on an INT
    // column returns the stored int as it is.
    if (!v.isNull() && v.getType() != to) {
      applyStreamConversion(v, to);
    }
    return v;
  }

  public String getString(int column) throws SQLException {
    Variant v = value(column, Variant.STRING);
    return v.isNull() ? null : v.getString();
  }

  public boolean getBoolean(int column) throws SQLException {
    // Like the other primitive getters, this maps a null to false or 0, and wasNull tells that
    // apart from a stored value.
    Variant v = value(column, Variant.BOOLEAN);
    return v.isNull() ? false : v.getBoolean();
  }

  public byte getByte(int column) throws SQLException {
    Variant v = value(column, Variant.BYTE);
    return v.isNull() ? 0 : v.getByte();
  }

  public short getShort(int column) throws SQLException {
    Variant v = value(column, Variant.SHORT);
    return v.isNull() ? 0 : v.getShort();
  }

  public int getInt(int column) throws SQLException {
    Variant v = value(column, Variant.INT);
    return v.isNull() ? 0 : v.getInt();
  }

  public long getLong(int column) throws SQLException {
    Variant v = value(column, Variant.LONG);
    return v.isNull() ? 0 : v.getLong();
  }

  public float getFloat(int column) throws SQLException {
    Variant v = value(column, Variant.FLOAT);
    return v.isNull() ? 0 : v.getFloat();
  }

  public double getDouble(int column) throws SQLException {
    Variant v = value(column, Variant.DOUBLE);
    return v.isNull() ? 0 : v.getDouble();
  }

  public BigDecimal getBigDecimal(int column) throws SQLException {
    Variant v = value(column, Variant.BIGDECIMAL);
    return v.isNull() ? null : v.getBigDecimal();
  }

  public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
    return getScaledBigDecimal(value(column, Variant.BIGDECIMAL), scale);
  }

  /** The value of column as binary (converted to a stream if it is not); null when it is null. */
  private final Variant binaryValue(int column) throws SQLException {
    Variant v = value(column);
    if (v.isNull()) {
      return null;
    }
    int type = v.getType();
    // Streams, byte arrays and objects pass through as they are; any other type is first converted
    // to a stream.
    if (type != Variant.INPUTSTREAM && type != Variant.BYTE_ARRAY && type != Variant.OBJECT) {
      applyStreamConversion(v, Variant.INPUTSTREAM);
    }
    return v;
  }

  /** The value of column as a stream of its text in the ConvStream mode; null when it is null. */
  private final InputStream textStream(int column, int mode) throws SQLException {
    Variant v = value(column);
    if (v.isNull()) {
      return null;
    }
    // Text streams take two steps: a value that is neither string nor stream becomes a string
    // first, then turns into a stream in the requested mode. A DATE value, for example, goes from
    // DATE to STRING to a stream.
    if (v.getType() != Variant.STRING && v.getType() != Variant.INPUTSTREAM) {
      applyStreamConversion(v, Variant.STRING);
    }
    applyStreamConversion(v, mode);
    return v.getInputStream();
  }

  /** Binary values come back as their bytes; a string is taken as hex digits. */
  public byte[] getBytes(int column) throws SQLException {
    Variant v = binaryValue(column);
    return v == null ? null : v.getByteArray();
  }

  public InputStream getBinaryStream(int column) throws SQLException {
    Variant v = binaryValue(column);
    return v == null ? null : v.getInputStream();
  }

  public InputStream getAsciiStream(int column) throws SQLException {
    return textStream(column, ConvStream.HEX_MODE);
  }

  public InputStream getUnicodeStream(int column) throws SQLException {
    return textStream(column, ConvStream.UNICODE_MODE);
  }

  public Date getDate(int column) throws SQLException {
    Variant v = value(column, Variant.DATE);
    return v.isNull() ? null : v.getDate();
  }

  public Time getTime(int column) throws SQLException {
    Variant v = value(column, Variant.TIME);
    return v.isNull() ? null : v.getTime();
  }

  public Timestamp getTimestamp(int column) throws SQLException {
    Variant v = value(column, Variant.TIMESTAMP);
    return v.isNull() ? null : v.getTimestamp();
  }

  /** The calendar is not used: values are returned as stored. */
  public Date getDate(int column, Calendar cal) throws SQLException {
    return getDate(column);
  }

  public Time getTime(int column, Calendar cal) throws SQLException {
    return getTime(column);
  }

  public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
    return getTimestamp(column);
  }

  public java.io.Reader getCharacterStream(int column) throws SQLException {
    // The whole value is read as a string first; a null column gives a null reader.
    String text = getString(column);
    return text == null ? null : new java.io.StringReader(text);
  }

  public java.io.Reader getCharacterStream(String columnName) throws SQLException {
    return getCharacterStream(findColumn(columnName));
  }

  public Object getObject(int column) throws SQLException {
    // No type is requested here, so the value comes back in its stored type. Errors from the
    // Variant are turned into SQL exceptions.
    Variant v = value(column);
    try {
      return v.getObject();
    }
    catch (RuntimeException ex) {
      SqlState.throwException(ex);
      return null;
    }
  }
}
