/*
 * Provides the shared base of a read-only, forward-only JDBC result set whose subclasses supply
 * the cursor (next, close), column lookup (findColumn, wasNull), metadata and the by-index
 * getters. Each by-name getter resolves the name with findColumn and passes the index to the
 * matching by-index method, so a subclass implements each value read once. Cursor scrolling, row
 * updates and other optional features either throw UnsupportedOperationException or go to
 * SqlState.notSupported. The static applyStreamConversion and the instance getScaledBigDecimal are
 * helpers for subclasses that convert a Variant into the form a getter returns. The Statement
 * passed to the package-private constructor is kept for getStatement.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.sql.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public abstract class BResult implements ResultSet {
  /**
   * Converts the variant in place to the requested type. The ConvStream modes wrap a
   * string (16) or stream (12) value in a converting stream; a stream value requested
   * as type 16 is turned into a hex string.
   */
  static final void applyStreamConversion(Variant v, int to) throws SQLException {
    try {
      int from = v.getType();
      // Both ConvStream modes accept only a string or a stream as the source; any other source
      // type goes to SqlState.throwConversionException with the requested and actual types.
      if (to == ConvStream.HEX_MODE || to == ConvStream.UNICODE_MODE) {
        if (from == Variant.STRING) {
          // A string source is held whole by the string constructor, and a null encoding there
          // means the platform default charset in HEX_MODE.
          v.setInputStream(new ConvStream(to, v.getString(), null));
        } else if (from == Variant.INPUTSTREAM) {
          v.setInputStream(new ConvStream(to, v.getInputStream()));
        } else {
          SqlState.throwConversionException(to, from);
        }
      } else if (to == Variant.STRING && from == Variant.INPUTSTREAM) {
        // The whole stream is turned into hex text, two uppercase digits per byte, so a stream of
        // the three bytes 0x01 0xAB 0xFF becomes the string 01ABFF.
        ConvStream cs = new ConvStream(ConvStream.HEX_MODE, v.getInputStream());
        try {
          v.setString(cs.convertToString());
        } finally {
          // The converting stream, and its source with it, is closed after convertToString, also
          // when an IOException ends it.
          cs.close();
        }
      } else {
        // Every other pair, including a request for the type the variant already has, goes to
        // ConvertVariant.convertVariant with -1 and 0 passed as they stand.
        ConvertVariant.convertVariant(v, to, -1, 0);
      }
    } catch (IOException e) {
      // Stream failures and runtime failures from the conversion are both passed to
      // SqlState.throwException rather than escaping unchanged.
      SqlState.throwException(e);
    } catch (RuntimeException e) {
      SqlState.throwException(e);
    }
  }

  /**
   * The statement given to the constructor; getStatement returns it as is, and nothing here checks
   * it for null.
   */
  private Statement statement;

  /**
   * Closes the result set when it is garbage collected; an SQLException from close is dropped
   * because there is no caller to report it to.
   */
  public void finalize() {
    try {
      close();

    } catch (SQLException e) {
      //  ignore
    }
  }

  /**
   * Array, Clob, Blob and Ref values cannot be read by name or by index; all eight of these
   * methods throw UnsupportedOperationException.
   */
  public Array getArray(String colName) {
    throw new UnsupportedOperationException();
  }

  public Clob getClob(String colName) {
    throw new UnsupportedOperationException();
  }

  public Blob getBlob(String colName) {
    throw new UnsupportedOperationException();
  }

  public Ref getRef(String colName) {
    throw new UnsupportedOperationException();
  }

  /**
   * The type map plays no part: the name is resolved with findColumn and the by-index overload,
   * which ignores the map too, supplies the value.
   */
  public Object getObject(String colName, Map map) throws SQLException {
    return getObject(findColumn(colName), map);
  }

  public Array getArray(int i) {
    throw new UnsupportedOperationException();
  }

  public Clob getClob(int i) {
    throw new UnsupportedOperationException();
  }

  public Blob getBlob(int i) {
    throw new UnsupportedOperationException();
  }

  public Ref getRef(int i) {
    throw new UnsupportedOperationException();
  }

  /**
   * The map argument is ignored, so the result is exactly what getObject(i) returns.
   */
  public Object getObject(int i, Map map) throws SQLException {
    return getObject(i);
  }

  public Statement getStatement() {

    return statement;
  }

  /**
   * There is no insert row or cursor-row editing; these methods throw, which fits the
   * CONCUR_READ_ONLY reported by getConcurrency.
   */
  public void moveToCurrentRow() {
    throw new UnsupportedOperationException();
  }

  public void moveToInsertRow() {
    throw new UnsupportedOperationException();
  }

  public void cancelRowUpdates() {
    throw new UnsupportedOperationException();
  }

  /**
   * Subclasses release their resources here; finalize calls it as well, so it can be reached again
   * after an explicit close.
   */
  public abstract void close() throws SQLException;

  public void refreshRow() {
    throw new UnsupportedOperationException();
  }

  public void deleteRow() {
    throw new UnsupportedOperationException();
  }

  public void updateRow() {
    throw new UnsupportedOperationException();
  }

  public void insertRow() {
    throw new UnsupportedOperationException();
  }

  /**
   * Every name- and index-based update method in this group throws UnsupportedOperationException,
   * since the result set is read-only.
   */
  public void updateObject(String colName, Object o) {
    throw new UnsupportedOperationException();
  }

  public void updateObject(String colName, Object o, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateCharacterStream(String colName, Reader r, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateBinaryStream(String colName, InputStream s, int i) {
    throw new UnsupportedOperationException();
  }
  public void updateAsciiStream(String colName, InputStream s, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateTimestamp(String colName, Timestamp ts) {
    throw new UnsupportedOperationException();
  }

  public void updateTime(String colName, java.sql.Time time) {
    throw new UnsupportedOperationException();
  }

 public void updateDate(String colName, java.sql.Date date) {
    throw new UnsupportedOperationException();
  }

  public void updateBytes(String colName, byte buff[]) {
    throw new UnsupportedOperationException();
  }

  public void updateString(String colName, String string) {
    throw new UnsupportedOperationException();
  }

  public void updateBigDecimal(String colName, BigDecimal bd) {
    throw new UnsupportedOperationException();
  }

  public void updateDouble(String colName, double d) {
    throw new UnsupportedOperationException();
  }

  public void updateFloat(String colName, float f) {
    throw new UnsupportedOperationException();
  }

  public void updateLong(String colName, long l) {
    throw new UnsupportedOperationException();
  }

  public void updateInt(String colName, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateShort(String colName, short s) {
    throw new UnsupportedOperationException();
  }

  public void updateByte(String colName, byte b) {
    throw new UnsupportedOperationException();
  }

  public void updateBoolean(String colName, boolean b) {
    throw new UnsupportedOperationException();
  }

  public void updateNull(String colName) {
    throw new UnsupportedOperationException();
  }

  public void updateObject(int colIdx, Object o) {
    throw new UnsupportedOperationException();
  }

  public void updateObject(int colIdx, Object o, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateCharacterStream(int colIdx, Reader r, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateBinaryStream(int colIdx, InputStream s, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateAsciiStream(int colIdx, InputStream s, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateTimestamp(int colIdx, Timestamp ts) {
    throw new UnsupportedOperationException();
  }

public void updateTime(int colIdx, java.sql.Time time) {
throw new UnsupportedOperationException();
}

 public void updateDate(int colIdx, java.sql.Date date) {
    throw new UnsupportedOperationException();
  }

  public void updateBytes(int colIdx, byte buff[]) {
    throw new UnsupportedOperationException();
  }

  public void updateString(int colIdx, String string) {
    throw new UnsupportedOperationException();
  }

  public void updateBigDecimal(int colIdx, BigDecimal bd) {
    throw new UnsupportedOperationException();
  }

  public void updateDouble(int colIdx, double d) {
    throw new UnsupportedOperationException();
  }

  public void updateFloat(int colIdx, float f) {
    throw new UnsupportedOperationException();
  }

  public void updateLong(int colIdx, long l) {
    throw new UnsupportedOperationException();
  }

  public void updateInt(int colIdx, int i) {
    throw new UnsupportedOperationException();
  }

  public void updateShort(int colIdx, short s) {
    throw new UnsupportedOperationException();
  }

  public void updateByte(int colIdx, byte b) {
    throw new UnsupportedOperationException();
  }

  public void updateBoolean(int colIdx, boolean b) {
    throw new UnsupportedOperationException();
  }

  public void updateNull(int colIdx) {
    throw new UnsupportedOperationException();
  }

  /**
   * Subclasses map a column name to the index that every String-keyed getter here passes on to its
   * int-keyed counterpart.
   */
  abstract public int findColumn(String colName) throws SQLException;

  /**
   * Reports whether the last value read was SQL NULL; getObject(int, Class) relies on it after
   * calling a primitive getter, which cannot return null itself.
   */
  abstract public boolean wasNull();

  /**
   * The only way to move the cursor; the scroll and position methods below all throw, in keeping
   * with TYPE_FORWARD_ONLY.
   */
  abstract public boolean next() throws SQLException;

  /**
   * Rows are never reported as deleted, inserted or updated, because no method here changes a row.
   */
  public boolean rowDeleted() {
    return false;
  }

  public boolean rowInserted() {
    return false;
  }

  public boolean rowUpdated() {
    return false;
  }

  public int getConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public abstract ResultSetMetaData getMetaData() throws SQLException;

  /**
   * Fetch size can be neither read nor set; both calls throw UnsupportedOperationException.
   */
  public int getFetchSize() {
    throw new UnsupportedOperationException();
  }

  public void setFetchSize(int i) {
    throw new UnsupportedOperationException();
  }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  /**
   * FETCH_FORWARD is accepted silently so a caller that sets the default direction does not fail;
   * any other direction throws.
   */
  public void setFetchDirection(int direction) {
    //  always FETCH_FORWARD
    if (direction != ResultSet.FETCH_FORWARD)
    throw new UnsupportedOperationException();
  }

  public int getType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public String getCursorName() {
    throw new UnsupportedOperationException();
  }

  /**
   * No warnings are ever collected, so clearing does nothing and getWarnings always returns null.
   */
  public void clearWarnings() {
  }

  public SQLWarning getWarnings() {

    return null;

  }

  /**
   * Scrolling and row-position queries all throw UnsupportedOperationException; next is the only
   * movement offered.
   */
  public boolean previous() {
    throw new UnsupportedOperationException();
  }

  public boolean relative(int i) {
    throw new UnsupportedOperationException();
  }

  public boolean absolute(int i) {
    throw new UnsupportedOperationException();
  }

  public int getRow() {
    throw new UnsupportedOperationException();
  }

  public boolean last() {
    throw new UnsupportedOperationException();
  }

  public boolean first() {
    throw new UnsupportedOperationException();
  }

  public void afterLast() {
    throw new UnsupportedOperationException();
  }

  public void beforeFirst() {
    throw new UnsupportedOperationException();
  }

  public boolean isLast() throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean isFirst() {
    throw new UnsupportedOperationException();
  }

  public boolean isAfterLast() {
    throw new UnsupportedOperationException();
  }

  public boolean isBeforeFirst() {
    throw new UnsupportedOperationException();
  }

  /**
   * Gives the variant's decimal at the requested scale: null for a null variant, the same object
   * when its scale already matches, otherwise a copy rounded half-even, so 2.345 at scale 2
   * becomes 2.34 and 2.355 becomes 2.36.
   */
  final BigDecimal getScaledBigDecimal(Variant v, int scale) {
    if (v.isNull()) {
      return null;
    }
    BigDecimal bd = v.getBigDecimal();
    if (bd.scale() == scale) {
      return bd;
    } else {
      // A scale above 127 is clamped to 127 before rounding, so a request for scale 200 yields
      // scale 127; smaller scales pass through unchanged.
      if (scale > 127) {
        scale = 127;
      }
      return bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
    }
  }
    
  public abstract BigDecimal getBigDecimal(int i) throws SQLException;

  /**
   * From here on each by-name getter resolves the name with findColumn, then calls the abstract
   * by-index method the subclass provides.
   */
  public BigDecimal getBigDecimal(String colName) throws SQLException {
    return getBigDecimal(findColumn(colName));
  }

  public abstract BigDecimal getBigDecimal(int i, int scale) throws SQLException;

  public BigDecimal getBigDecimal(String s, int scale) throws SQLException {
    return getBigDecimal(findColumn(s), scale);
  }

  public abstract java.io.InputStream getAsciiStream(int i) throws SQLException;

  public java.io.InputStream getAsciiStream(String s) throws SQLException {
    return getAsciiStream(findColumn(s));
  }

  public abstract java.io.InputStream getUnicodeStream(int i) throws SQLException;

  public java.io.InputStream getUnicodeStream(String s) throws SQLException {
    return getUnicodeStream(findColumn(s));
  }

  public abstract java.io.InputStream getBinaryStream(int i) throws SQLException;

  public java.io.InputStream getBinaryStream(String s) throws SQLException {
    return getBinaryStream(findColumn(s));
  }

  public abstract boolean getBoolean(int i) throws SQLException;

  public boolean getBoolean(String s) throws SQLException {
    return getBoolean(findColumn(s));
  }

  public abstract byte getByte(int i) throws SQLException;

  public byte getByte(String s) throws SQLException {
    return getByte(findColumn(s));
  }

  public abstract byte[] getBytes(int i) throws SQLException;

  public byte[] getBytes(String s) throws SQLException {
    return getBytes(findColumn(s));
  }

  /**
   * Character streams are offered in neither form, and getNCharacterStream delegates here, so it
   * throws as well.
   */
  public java.io.Reader getCharacterStream(int i) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws without calling findColumn, so an unknown column name gives
   * UnsupportedOperationException and not whatever findColumn would report.
   */
  public java.io.Reader getCharacterStream(String s) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public abstract java.sql.Date getDate(int i) throws SQLException;

  public java.sql.Date getDate(String s) throws SQLException {
    return getDate(findColumn(s));
  }

  public abstract double getDouble(int i) throws SQLException;

  public double getDouble(String s) throws SQLException {
    return getDouble(findColumn(s));
  }

  public abstract float getFloat(int i) throws SQLException;

  public float getFloat(String s) throws SQLException {
    return getFloat(findColumn(s));
  }

  public abstract int getInt(int i) throws SQLException;

  public int getInt(String s) throws SQLException {
    return getInt(findColumn(s));
  }

  public abstract long getLong(int i) throws SQLException;

  public long getLong(String s) throws SQLException {
    return getLong(findColumn(s));
  }

  public Object getObject(String s) throws SQLException {
    return getObject(findColumn(s));
  }

  public abstract Object getObject(int i) throws SQLException;

  public abstract short getShort(int i) throws SQLException;

  public short getShort(String s) throws SQLException {
    return getShort(findColumn(s));
  }

  public abstract String getString(int i) throws SQLException;

  public String getString(String s) throws SQLException {
    return getString(findColumn(s));
  }

	public abstract java.sql.Time getTime(int i) throws SQLException;

	public java.sql.Time getTime(String s) throws SQLException {
		return getTime(findColumn(s));
	}

	public abstract java.sql.Timestamp getTimestamp(int i) throws SQLException;

	public java.sql.Timestamp getTimestamp(String s) throws SQLException {
		return getTimestamp(findColumn(s));
	}

	public abstract java.sql.Date getDate(int i, Calendar cal) throws SQLException;

	public java.sql.Date getDate(String s, Calendar cal) throws SQLException {
		return getDate(findColumn(s), cal);
	}

	public abstract java.sql.Time getTime(int i, Calendar cal) throws SQLException;

	public java.sql.Time getTime(String s, Calendar cal) throws SQLException {
		return getTime(findColumn(s), cal);
	}

	public abstract java.sql.Timestamp getTimestamp(int i, Calendar cal) throws SQLException;

	public java.sql.Timestamp getTimestamp(String s, Calendar cal)	throws SQLException {
		return getTimestamp(findColumn(s), cal);
	}


  // ---- JDBC 4

  /** Reads the column with the getter of the requested class; a null value gives null. */
  public <T> T getObject(int i, Class<T> type) throws SQLException {
    // Each listed class is read with its own getter so the subclass conversion for that type
    // applies; primitives are boxed, so Integer.class reads getInt and wraps the result.
    Object value;
    if (type == String.class) {
      value = getString(i);
    } else if (type == Integer.class) {
      value = Integer.valueOf(getInt(i));
    } else if (type == Long.class) {
      value = Long.valueOf(getLong(i));
    } else if (type == Short.class) {
      value = Short.valueOf(getShort(i));
    } else if (type == Byte.class) {
      value = Byte.valueOf(getByte(i));
    } else if (type == Double.class) {
      value = Double.valueOf(getDouble(i));
    } else if (type == Float.class) {
      value = Float.valueOf(getFloat(i));
    } else if (type == Boolean.class) {
      value = Boolean.valueOf(getBoolean(i));
    } else if (type == BigDecimal.class) {
      value = getBigDecimal(i);
    } else if (type == Date.class) {
      value = getDate(i);
    } else if (type == Time.class) {
      value = getTime(i);
    } else if (type == Timestamp.class) {
      value = getTimestamp(i);
    } else if (type == byte[].class) {
      value = getBytes(i);
    } else if (type == InputStream.class) {
      value = getBinaryStream(i);
    } else {
      // Any other class, java.util.Date or Object for instance, falls back to getObject(i) and is
      // checked with isInstance below.
      value = getObject(i);
    }
    // wasNull is checked after the read because primitive getters cannot return null; without it a
    // NULL column asked for as Integer.class would come back as a number.
    if (wasNull()) {
      return null;
    }
    // A value that is not an instance of the requested class, such as a fallback getObject result
    // of another type, goes to SqlState.notSupported before the cast.
    if (!type.isInstance(value)) {
      SqlState.notSupported();
    }
    return type.cast(value);
  }

  /**
   * Resolves the name with findColumn and uses the by-index typed read above.
   */
  public <T> T getObject(String colName, Class<T> type) throws SQLException {
    return getObject(findColumn(colName), type);
  }

  /**
   * National-character strings are read exactly like ordinary strings.
   */
  public String getNString(int i) throws SQLException {
    return getString(i);
  }

  public String getNString(String colName) throws SQLException {
    return getString(findColumn(colName));
  }

  public Reader getNCharacterStream(int i) throws SQLException {
    return getCharacterStream(i);
  }

  /**
   * Passes the name straight to getCharacterStream(String), which throws without resolving the
   * column.
   */
  public Reader getNCharacterStream(String colName) throws SQLException {
    return getCharacterStream(colName);
  }

  /**
   * Holdability is reported as closing cursors at commit.
   */
  public int getHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  /**
   * Open or closed state is not tracked in this class; the call defers to SqlState.notSupported,
   * and false is returned only if that call returns.
   */
  public boolean isClosed() throws SQLException {
    SqlState.notSupported();
    return false;
  }

  /**
   * NClob, RowId, SQLXML and URL reads all go to SqlState.notSupported, returning null only if
   * that call returns.
   */
  public NClob getNClob(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public NClob getNClob(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public RowId getRowId(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public RowId getRowId(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public SQLXML getSQLXML(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public SQLXML getSQLXML(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public java.net.URL getURL(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public java.net.URL getURL(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * These update methods, by index and by label, all go to SqlState.notSupported, unlike the
   * update methods above that throw UnsupportedOperationException directly.
   */
  public void updateArray(int columnIndex, Array x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNString(int columnIndex, String x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(int columnIndex, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(int columnIndex, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateArray(String columnLabel, Array x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNString(String columnLabel, String x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(String columnLabel, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(String columnLabel, Reader x) throws SQLException {
    SqlState.notSupported();
  }

  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
    SqlState.notSupported();
  }

  /**
   * Unwrapping is delegated to BConnection.unwrap with this result set as the object to unwrap.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return BConnection.unwrap(this, iface);
  }

  /**
   * True only when this object itself implements the interface; no wrapped delegate is consulted.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Package-private, so only classes in this package can extend BResult; the statement is stored
   * without any check.
   */
  BResult(Statement statement) {
    this.statement = statement;
  }
}
