package com.borland.datastore.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The remote Statement and PreparedStatement. The statement lives on the server (ServerConnection)
 * under the id the prepare request returns; its requests are:
 * <pre>
 *  3 prepare:          int statementId (-1 = new), str sql (may be chunked) -> int statementId
 *  4 set parameter:    int statementId, int index (1-based), byte type (0 = null), value -> -
 *  5 clear parameters: int statementId -> -
 *  6 execute:          int statementId, int maxRows -> bool hasResult, int resultId or updateCount
 *  7 close:            int statementId -> -
 * </pre>
 * A value is written with the Stream writer of its internal type; strings and streams may be
 * chunked, so each parameter goes in a request of its own, sent when the statement is executed.
 * The result of a query is read through RResult (requests 8 to 12).
 */
public class RStatement implements PreparedStatement {

  static final byte PREPARE = 3;
  static final byte SET_PARAMETER = 4;
  static final byte CLEAR_PARAMETERS = 5;
  static final byte EXECUTE = 6;
  static final byte CLOSE = 7;

  private RConnection connection;
  private Stream stream;
  private boolean plain;
  private int statementId = -1;
  private int[] paramTypes = new int[0];
  private Object[] paramValues = new Object[0];
  private boolean[] paramPending = new boolean[0];
  private RResult result;
  private int updateCount = -1;
  private boolean moreResultsRead;
  private boolean closed;
  private int maxRows;
  private int fetchSize;
  private boolean closeOnCompletion;

  RStatement(RConnection connection, boolean plain) throws SQLException {
    this.connection = connection;
    this.plain = plain;
    this.stream = connection.getStream();
    if (stream == null) {
      SqlState.connectionHasBeenClosed();
    }
  }

  private final void checkOpen() throws SQLException {
    if (closed) {
      SqlState.statementClosed();
    }
    if (connection.isClosed()) {
      SqlState.connectionHasBeenClosed();
    }
  }

  /** Sends the SQL to the server, which parses it; the parameters can be set afterwards. */
  final void prepare(String sql) throws SQLException {
    checkOpen();
    closeResult();
    synchronized (stream) {
      stream.writeReq(PREPARE);
      stream.writeInt(statementId);
      stream.writeString(sql, true);
      stream.request();
      stream.read();
      statementId = stream.readInt();
    }
    for (int i = 0; i < paramPending.length; i++) {
      paramPending[i] = paramTypes[i] >= 0;
    }
  }

  /** Sends the parameters set since the last execute, one request each. */
  private final void sendParameters() throws SQLException {
    for (int i = 0; i < paramPending.length; i++) {
      if (paramPending[i]) {
        stream.writeReq(SET_PARAMETER);
        stream.writeInt(statementId);
        stream.writeInt(i + 1);
        stream.write(paramTypes[i]);
        writeValue(paramTypes[i], paramValues[i]);
        stream.request();
        paramPending[i] = false;
      }
    }
  }

  private final void writeValue(int type, Object value) throws SQLException {
    switch (type) {
      case 2: stream.writeByte(((Byte) value).byteValue()); break;
      case 3: stream.writeShort(((Short) value).shortValue()); break;
      case 4: stream.writeInt(((Integer) value).intValue()); break;
      case 5: stream.writeLong(((Long) value).longValue()); break;
      case 6: stream.writeFloat(((Float) value).floatValue()); break;
      case 7: stream.writeDouble(((Double) value).doubleValue()); break;
      case 10: stream.writeBigDecimal((BigDecimal) value); break;
      case 11: stream.writeBoolean(((Boolean) value).booleanValue()); break;
      case 12: stream.writeInputStream((InputStream) value); break;
      case 13: stream.writeDate((Date) value, null); break;
      case 14: stream.writeTime((Time) value, null); break;
      case 15: stream.writeTimestamp((Timestamp) value, null); break;
      case 16: stream.writeString((String) value, true); break;
      case 17: stream.writeObject(value); break;
      default: break;
    }
  }

  /** Runs the prepared statement; true when it produced a result set. */
  private final boolean run() throws SQLException {
    checkOpen();
    closeResult();
    if (statementId < 0) {
      SqlState.noStatement();
    }
    moreResultsRead = false;
    synchronized (stream) {
      sendParameters();
      stream.writeReq(EXECUTE);
      stream.writeInt(statementId);
      stream.writeInt(maxRows);
      stream.request();
      stream.read();
      boolean hasResult = stream.readBoolean();
      int value = stream.readInt();
      if (hasResult) {
        result = new RResult(this, stream, value);
        updateCount = -1;
      }
      else {
        updateCount = value;
      }
      return hasResult;
    }
  }

  private final boolean run(String sql) throws SQLException {
    prepare(sql);
    return run();
  }

  private final void closeResult() throws SQLException {
    if (result != null) {
      RResult closing = result;
      result = null;
      closing.close();
    }
  }

  private final ResultSet queryResult() throws SQLException {
    if (result == null) {
      SqlState.noResultSet();
    }
    return result;
  }

  private final int updateResult() throws SQLException {
    if (result != null) {
      closeResult();
      SqlState.resultSetReturned();
    }
    return updateCount;
  }

  private final void setParameter(int index, int type, Object value) throws SQLException {
    checkOpen();
    if (index < 1) {
      SqlState.invalidParameterIndex();
    }
    if (index > paramTypes.length) {
      int[] types = new int[index];
      Object[] values = new Object[index];
      boolean[] pending = new boolean[index];
      java.util.Arrays.fill(types, -1);
      System.arraycopy(paramTypes, 0, types, 0, paramTypes.length);
      System.arraycopy(paramValues, 0, values, 0, paramValues.length);
      System.arraycopy(paramPending, 0, pending, 0, paramPending.length);
      paramTypes = types;
      paramValues = values;
      paramPending = pending;
    }
    paramTypes[index - 1] = value == null ? 0 : type;
    paramValues[index - 1] = value;
    paramPending[index - 1] = true;
  }

  private static final String readText(Reader reader) throws SQLException {
    if (reader == null) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    char[] chars = new char[4096];
    try {
      for (int n; (n = reader.read(chars)) > 0; ) {
        text.append(chars, 0, n);
      }
    }
    catch (IOException ex) {
      SqlState.ioFailure(ex);
    }
    return text.toString();
  }

  private static final byte[] readBytes(InputStream in) throws SQLException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try {
      byte[] bytes = new byte[4096];
      for (int n; (n = in.read(bytes)) > 0; ) {
        out.write(bytes, 0, n);
      }
    }
    catch (IOException ex) {
      SqlState.ioFailure(ex);
    }
    return out.toByteArray();
  }

  // ---- Statement

  public ResultSet executeQuery(String sql) throws SQLException {
    run(sql);
    return queryResult();
  }

  public int executeUpdate(String sql) throws SQLException {
    run(sql);
    return updateResult();
  }

  public boolean execute(String sql) throws SQLException {
    return run(sql);
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
      SqlState.notSupported();
    }
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    SqlState.notSupported();
    return 0;
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    SqlState.notSupported();
    return 0;
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
      SqlState.notSupported();
    }
    return execute(sql);
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    SqlState.notSupported();
    return false;
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    SqlState.notSupported();
    return false;
  }

  public void close() throws SQLException {
    if (!closed) {
      try {
        if (!connection.isClosed()) {
          closeResult();
          if (statementId >= 0) {
            synchronized (stream) {
              stream.writeReq(CLOSE);
              stream.writeInt(statementId);
              stream.request();
            }
          }
        }
      }
      finally {
        closed = true;
        result = null;
        statementId = -1;
      }
    }
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public int getMaxFieldSize() throws SQLException {
    return 0;
  }

  public void setMaxFieldSize(int max) throws SQLException {
  }

  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  public void setMaxRows(int max) throws SQLException {
    if (max < 0) {
      SqlState.invalidParameterIndex();
    }
    maxRows = max;
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
  }

  public int getQueryTimeout() throws SQLException {
    return 0;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
  }

  public void cancel() throws SQLException {
    SqlState.notSupported();
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public void setCursorName(String name) throws SQLException {
    SqlState.notSupported();
  }

  public ResultSet getResultSet() throws SQLException {
    checkOpen();
    return moreResultsRead ? null : result;
  }

  public int getUpdateCount() throws SQLException {
    checkOpen();
    return moreResultsRead || result != null ? -1 : updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    closeResult();
    moreResultsRead = true;
    return false;
  }

  public boolean getMoreResults(int current) throws SQLException {
    return getMoreResults();
  }

  public void setFetchDirection(int direction) throws SQLException {
    if (direction != ResultSet.FETCH_FORWARD) {
      SqlState.notSupported();
    }
  }

  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public int getResultSetConcurrency() throws SQLException {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public void addBatch(String sql) throws SQLException {
    SqlState.notSupported();
  }

  public void clearBatch() throws SQLException {
    SqlState.notSupported();
  }

  public int[] executeBatch() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Connection getConnection() throws SQLException {
    return connection;
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public void setPoolable(boolean poolable) throws SQLException {
  }

  public boolean isPoolable() throws SQLException {
    return false;
  }

  public void closeOnCompletion() throws SQLException {
    closeOnCompletion = true;
  }

  public boolean isCloseOnCompletion() throws SQLException {
    return closeOnCompletion;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    SqlState.notSupported();
    return null;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  // ---- PreparedStatement

  public ResultSet executeQuery() throws SQLException {
    run();
    return queryResult();
  }

  public int executeUpdate() throws SQLException {
    run();
    return updateResult();
  }

  public boolean execute() throws SQLException {
    return run();
  }

  /** The result set's metadata once the statement ran; null before. */
  public ResultSetMetaData getMetaData() throws SQLException {
    return result != null ? result.getMetaData() : null;
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /** Every parameter goes back to unassigned, here and on the server. */
  public void clearParameters() throws SQLException {
    checkOpen();
    paramTypes = new int[0];
    paramValues = new Object[0];
    paramPending = new boolean[0];
    if (statementId >= 0) {
      synchronized (stream) {
        stream.writeReq(CLEAR_PARAMETERS);
        stream.writeInt(statementId);
        stream.request();
      }
    }
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    setParameter(parameterIndex, 0, null);
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    setNull(parameterIndex, sqlType);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    setParameter(parameterIndex, 11, Boolean.valueOf(x));
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    setParameter(parameterIndex, 2, Byte.valueOf(x));
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    setParameter(parameterIndex, 3, Short.valueOf(x));
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    setParameter(parameterIndex, 4, Integer.valueOf(x));
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    setParameter(parameterIndex, 5, Long.valueOf(x));
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    setParameter(parameterIndex, 6, Float.valueOf(x));
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    setParameter(parameterIndex, 7, Double.valueOf(x));
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    setParameter(parameterIndex, 10, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    setParameter(parameterIndex, 16, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    setParameter(parameterIndex, 12, x == null ? null : new ByteArrayInputStream(x));
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    setParameter(parameterIndex, 13, x);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    setParameter(parameterIndex, 14, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    setParameter(parameterIndex, 15, x);
  }

  /** The calendar is not used: values go as they are (as LResult returns them). */
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    setDate(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    setTime(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    setTimestamp(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    setParameter(parameterIndex, 12, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    setBinaryStream(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setBinaryStream(parameterIndex, x);
  }

  /** The stream's bytes are taken as ISO-8859-1 characters. */
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    setString(parameterIndex, x == null ? null
        : new String(readBytes(x), java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    setAsciiStream(parameterIndex, x);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setAsciiStream(parameterIndex, x);
  }

  /** The stream's bytes are taken as UTF-16BE characters. */
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    setString(parameterIndex, x == null ? null
        : new String(readBytes(x), java.nio.charset.StandardCharsets.UTF_16BE));
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    setString(parameterIndex, readText(reader));
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  public void setNString(int parameterIndex, String value) throws SQLException {
    setString(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    setCharacterStream(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    setCharacterStream(parameterIndex, value);
  }

  /** The value goes with the type of its class; other objects go serialized (type 17). */
  public void setObject(int parameterIndex, Object x) throws SQLException {
    if (x == null) setNull(parameterIndex, java.sql.Types.NULL);
    else if (x instanceof String) setString(parameterIndex, (String) x);
    else if (x instanceof Integer) setInt(parameterIndex, ((Integer) x).intValue());
    else if (x instanceof Long) setLong(parameterIndex, ((Long) x).longValue());
    else if (x instanceof Short) setShort(parameterIndex, ((Short) x).shortValue());
    else if (x instanceof Byte) setByte(parameterIndex, ((Byte) x).byteValue());
    else if (x instanceof Float) setFloat(parameterIndex, ((Float) x).floatValue());
    else if (x instanceof Double) setDouble(parameterIndex, ((Double) x).doubleValue());
    else if (x instanceof BigDecimal) setBigDecimal(parameterIndex, (BigDecimal) x);
    else if (x instanceof Boolean) setBoolean(parameterIndex, ((Boolean) x).booleanValue());
    else if (x instanceof Date) setDate(parameterIndex, (Date) x);
    else if (x instanceof Time) setTime(parameterIndex, (Time) x);
    else if (x instanceof Timestamp) setTimestamp(parameterIndex, (Timestamp) x);
    else if (x instanceof java.util.Date) setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
    else if (x instanceof byte[]) setBytes(parameterIndex, (byte[]) x);
    else if (x instanceof InputStream) setBinaryStream(parameterIndex, (InputStream) x);
    else if (x instanceof Reader) setCharacterStream(parameterIndex, (Reader) x);
    else setParameter(parameterIndex, 17, x);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    setObject(parameterIndex, x);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws
      SQLException {
    setObject(parameterIndex, x);
  }

  public void addBatch() throws SQLException {
    SqlState.notSupported();
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    SqlState.notSupported();
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    SqlState.notSupported();
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    SqlState.notSupported();
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    SqlState.notSupported();
  }

  public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
    SqlState.notSupported();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    SqlState.notSupported();
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    SqlState.notSupported();
  }

  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.notSupported();
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    SqlState.notSupported();
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.notSupported();
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    SqlState.notSupported();
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.notSupported();
  }
}
