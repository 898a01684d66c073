/*
 * Drives a statement object on the server over the connection's Stream. prepare sends the SQL and
 * keeps the id the server returns. The setters only record a type and value locally and mark them
 * pending; run then sends every pending parameter and the execute request in one block that holds
 * the stream's monitor. The execute reply carries either a result id, which goes to an RResult
 * with the stream, or an update count. Each exchange here locks the stream, so it does not
 * interleave with other code on the connection that locks it too.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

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
public class RStatement implements BStatement {

  static final byte PREPARE = 3;
  static final byte SET_PARAMETER = 4;
  static final byte CLEAR_PARAMETERS = 5;
  static final byte EXECUTE = 6;
  static final byte CLOSE = 7;

  private RConnection connection;
  /**
   * Taken from the connection once and used both for every message and as the lock around each
   * exchange.
   */
  private Stream stream;
  private boolean plain;
  /**
   * -1 until the first prepare and again after close. It is sent as -1 to ask for a new server
   * statement and resent on a later prepare, so the same server statement is parsed again.
   */
  private int statementId = -1;
  /**
   * Parallel arrays indexed by parameter index minus 1, holding the internal type (-1 never set, 0
   * null), the value, and whether the slot still has to be sent. They grow on demand and are
   * emptied by clearParameters.
   */
  private int[] paramTypes = new int[0];
  private Object[] paramValues = new Object[0];
  private boolean[] paramPending = new boolean[0];
  private RResult result;
  /**
   * The count of the last update; -1 after a query and before any run.
   */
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
      // read waits for the reply, and the returned id replaces the one sent.
      stream.read();
      statementId = stream.readInt();
    }
    // After a prepare, every parameter ever set (type 0 or above, nulls included) is marked
    // pending, so the next execute resends them all to the newly parsed statement.
    for (int i = 0; i < paramPending.length; i++) {
      paramPending[i] = paramTypes[i] >= 0;
    }
  }

  /** Sends the parameters set since the last execute, one request each. */
  private final void sendParameters() throws SQLException {
    // Runs inside run's lock on stream. Each pending slot becomes one request with its 1-based
    // index, type byte and value, and no reply is read. Clearing pending keeps an unchanged value
    // from being sent again; slots that were never set are never pending.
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
    // The type chosen in setParameter picks the writer. Type 0 (null) falls to default and writes
    // nothing after the type byte.
    switch (type) {
      case Variant.BYTE: stream.writeByte(((Byte) value).byteValue()); break;
      case Variant.SHORT: stream.writeShort(((Short) value).shortValue()); break;
      case Variant.INT: stream.writeInt(((Integer) value).intValue()); break;
      case Variant.LONG: stream.writeLong(((Long) value).longValue()); break;
      case Variant.FLOAT: stream.writeFloat(((Float) value).floatValue()); break;
      case Variant.DOUBLE: stream.writeDouble(((Double) value).doubleValue()); break;
      case Variant.BIGDECIMAL: stream.writeBigDecimal((BigDecimal) value); break;
      case Variant.BOOLEAN: stream.writeBoolean(((Boolean) value).booleanValue()); break;
      case Variant.INPUTSTREAM: stream.writeInputStream((InputStream) value); break;
      case Variant.DATE: stream.writeDate((Date) value, null); break;
      case Variant.TIME: stream.writeTime((Time) value, null); break;
      case Variant.TIMESTAMP: stream.writeTimestamp((Timestamp) value, null); break;
      case Variant.STRING: stream.writeString((String) value, true); break;
      case Variant.OBJECT: stream.writeObject(value); break;
      default: break;
    }
  }

  /** Runs the prepared statement; true when it produced a result set. */
  private final boolean run() throws SQLException {
    checkOpen();
    closeResult();
    // A statement is usable only after a prepare has given it a server id.
    if (statementId < 0) {
      SqlState.noStatement();
    }
    moreResultsRead = false;
    synchronized (stream) {
      // Parameters and the execute go out in one locked block, so no other request on the stream
      // can slip between them.
      sendParameters();
      stream.writeReq(EXECUTE);
      stream.writeInt(statementId);
      // The row limit travels with each execute, so a change to maxRows applies from the next run
      // on.
      stream.writeInt(maxRows);
      stream.request();
      stream.read();
      boolean hasResult = stream.readBoolean();
      int value = stream.readInt();
      // The reply's int is a result id when there is a result set and an update count otherwise; a
      // query resets updateCount to -1.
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
      // result is cleared before the close call, so it is null even if the close throws.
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
    // executeUpdate on a query closes the result it just opened before reporting the error.
    if (result != null) {
      closeResult();
      SqlState.resultSetReturned();
    }
    return updateCount;
  }

  private final void setParameter(int index, int type, Object value) throws SQLException {
    checkOpen();
    // Only the lower bound is checked here; a larger index simply grows the arrays.
    if (index < 1) {
      SqlState.invalidParameterIndex();
    }
    if (index > paramTypes.length) {
      // The arrays grow to exactly index slots, and new slots get type -1. Setting index 3 on an
      // empty statement gives types [-1, -1, T], with only the third slot pending.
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
    // A null value is recorded as type 0 whatever setter was used, so setString(1, null) sends the
    // same as setNull.
    paramTypes[index - 1] = value == null ? 0 : type;
    paramValues[index - 1] = value;
    paramPending[index - 1] = true;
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

  public void close() throws SQLException {
    if (!closed) {
      try {
        // With the connection already closed nothing is sent. The finally still marks the
        // statement closed and drops its id and result.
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

  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  public void setMaxRows(int max) throws SQLException {
    if (max < 0) {
      SqlState.invalidParameterIndex();
    }
    maxRows = max;
  }

  public ResultSet getResultSet() throws SQLException {
    checkOpen();
    return moreResultsRead ? null : result;
  }

  public int getUpdateCount() throws SQLException {
    checkOpen();
    // Returns the initial -1 before any execute, because updateCount starts there.
    return moreResultsRead || result != null ? -1 : updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    closeResult();
    moreResultsRead = true;
    return false;
  }

  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public Connection getConnection() throws SQLException {
    return connection;
  }

  public void closeOnCompletion() throws SQLException {
    closeOnCompletion = true;
  }

  public boolean isCloseOnCompletion() throws SQLException {
    return closeOnCompletion;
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

  /** Every parameter goes back to unassigned, here and on the server. */
  public void clearParameters() throws SQLException {
    checkOpen();
    // The local arrays are dropped entirely, so earlier parameters are not resent after a later
    // prepare. The server is told only once a statement id exists.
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
    // sqlType is not sent; a null goes over the wire as type 0 with no value.
    setParameter(parameterIndex, 0, null);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    setParameter(parameterIndex, Variant.BOOLEAN, Boolean.valueOf(x));
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    setParameter(parameterIndex, Variant.BYTE, Byte.valueOf(x));
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    setParameter(parameterIndex, Variant.SHORT, Short.valueOf(x));
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    setParameter(parameterIndex, Variant.INT, Integer.valueOf(x));
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    setParameter(parameterIndex, Variant.LONG, Long.valueOf(x));
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    setParameter(parameterIndex, Variant.FLOAT, Float.valueOf(x));
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    setParameter(parameterIndex, Variant.DOUBLE, Double.valueOf(x));
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    setParameter(parameterIndex, Variant.BIGDECIMAL, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    setParameter(parameterIndex, Variant.STRING, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    // A byte array travels as a stream, so it goes through the stream writer like any binary
    // stream.
    setParameter(parameterIndex, Variant.INPUTSTREAM, x == null ? null : new ByteArrayInputStream(x));
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    setParameter(parameterIndex, Variant.DATE, x);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    setParameter(parameterIndex, Variant.TIME, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    setParameter(parameterIndex, Variant.TIMESTAMP, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    setParameter(parameterIndex, Variant.INPUTSTREAM, x);
  }

  /** The value goes with the type of its class; other objects go serialized (type 17). */
  public void setObject(int parameterIndex, Object x) throws SQLException {
    if (!BStatement.setTypedObject(this, parameterIndex, x)) {
      setParameter(parameterIndex, Variant.OBJECT, x);
    }
  }
}
