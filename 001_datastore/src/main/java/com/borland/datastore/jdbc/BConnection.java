package com.borland.datastore.jdbc;

import com.borland.datastore.sql.SqlLog;
import com.borland.dx.dataset.Variant;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Base of the local (LConnection) and remote (RConnection) connections: the property parsing, the
 * logging switch, the internal type tables and the Connection methods both answer alike. The
 * driver creates a subclass with its no-arg constructor and then calls open.
 */
public abstract class BConnection implements Connection {

  /** Set by open from the "readonly" property. */
  boolean readOnly;

  /**
   * java.sql.Types code of each internal type code (Variant.BYTE 2 .. Variant.BYTE_ARRAY 18).
   */
  static final int[] jdbcTypes = {
    java.sql.Types.NULL,          // 0 unassigned null
    java.sql.Types.NULL,          // 1 assigned null
    java.sql.Types.TINYINT,       // 2 byte
    java.sql.Types.SMALLINT,      // 3 short
    java.sql.Types.INTEGER,       // 4 int
    java.sql.Types.BIGINT,        // 5 long
    java.sql.Types.REAL,          // 6 float
    java.sql.Types.DOUBLE,        // 7 double
    java.sql.Types.OTHER,         // 8
    java.sql.Types.OTHER,         // 9
    java.sql.Types.NUMERIC,       // 10 BigDecimal
    java.sql.Types.BIT,           // 11 boolean
    java.sql.Types.BINARY,        // 12 input stream
    java.sql.Types.DATE,          // 13 date
    java.sql.Types.TIME,          // 14 time
    java.sql.Types.TIMESTAMP,     // 15 timestamp
    java.sql.Types.VARCHAR,       // 16 string
    java.sql.Types.OTHER,         // 17 object
    java.sql.Types.VARBINARY,     // 18 byte array
  };

  /**
   * Display size of each fixed-size internal type; the sized types (10, 12, 16-18) take theirs
   * from the column's precision.
   */
  static final int[] displaySizes = {
    4, 4,     // nulls
    4,        // byte: -128
    6,        // short
    11,       // int
    20,       // long
    15,       // float
    24,       // double
    0, 0,
    0,        // BigDecimal: precision + 2
    5,        // boolean: false
    0,        // input stream: 2 * precision
    10,       // date: yyyy-mm-dd
    8,        // time: hh:mm:ss
    29,       // timestamp: yyyy-mm-dd hh:mm:ss.fffffffff
    0, 0, 0,  // string, object, byte array: precision
  };

  /**
   * Display size of a column of the internal type with the precision: the fixed size of the type,
   * or one taken from the precision for the sized types.
   */
  static final int displaySize(int type, int precision) {
    // The sized types take their size from precision; every other type is looked up in
    // displaySizes.
    switch (type) {
      case Variant.BIGDECIMAL:
        // room for a sign and a decimal point, so precision 8 gives 10
        return precision + 2;
      case Variant.INPUTSTREAM:
        // each byte shows as two characters, so precision 5 gives 10
        return precision * 2;
      case Variant.STRING:
      case Variant.OBJECT:
      case Variant.BYTE_ARRAY:
        return precision;
    }
    // A type outside 0..18 throws ArrayIndexOutOfBoundsException; types 8 and 9 give 0.
    return displaySizes[type];
  }

  /**
   * The Wrapper.unwrap of this package's objects: the object itself when it is an instance of
   * iface; anything else is not supported.
   */
  static final <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException {
    // Only an object of the asked type is returned; anything else goes to SqlState.notSupported.
    if (iface.isInstance(wrapper)) {
      return iface.cast(wrapper);
    }
    SqlState.notSupported();
    return null;
  }

  /**
   * True while DriverManager has a log writer or log stream; the driver and the SQL engine then
   * log through SqlLog.
   */
  @SuppressWarnings("deprecation")
  public static boolean isLogging() {
    // Either the writer or the deprecated stream switches logging on, so setting either one alone
    // is enough.
    return DriverManager.getLogWriter() != null || DriverManager.getLogStream() != null;
  }

  /**
   * Opens the connection on the name that follows the URL prefix, with the driver's properties.
   */
  abstract void open(String name, Properties props) throws SQLException;

  /**
   * A null props acts as an empty one. A missing key gives dflt, which is never logged; a value
   * that is present is logged when logging is on.
   */
  static final String getStringProperty(String key, Properties props, String dflt) {
    String value = props == null ? null : props.getProperty(key);
    if (value == null) {
      value = dflt;
    }
    else if (isLogging() && !"password".equals(key)) {
      SqlLog.prop(key, value);
    }
    return value;
  }

  /**
   * The value is trimmed, so " 12 " gives 12. A value that is not a number goes to
   * SqlState.throwException, not to the default.
   */
  static final int getIntProperty(String key, Properties props, int dflt) throws SQLException {
    String value = getStringProperty(key, props, null);
    if (value == null) {
      return dflt;
    }
    try {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException ex) {
      SqlState.throwException(ex);
      // Only reached if throwException returns.
      return dflt;
    }
  }

  /**
   * Only "true", in any case and trimmed, gives true. "yes" or "1" give false, not dflt.
   */
  static final boolean getBooleanProperty(String key, Properties props, boolean dflt) {
    String value = getStringProperty(key, props, null);
    if (value == null) {
      return dflt;
    }
    return "true".equalsIgnoreCase(value.trim());
  }

  /**
   * Forward-only and read-only is the only result set kind these connections make.
   */
  private static final boolean isPlain(int resultSetType, int resultSetConcurrency) {
    return resultSetType == ResultSet.TYPE_FORWARD_ONLY &&
        resultSetConcurrency == ResultSet.CONCUR_READ_ONLY;
  }

  /**
   * Any other type or concurrency goes to notSupported; otherwise this is the plain
   * createStatement.
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    if (!isPlain(resultSetType, resultSetConcurrency)) {
      SqlState.notSupported();
    }
    return createStatement();
  }

  /**
   * Holdability is not checked here; only type and concurrency are.
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                   int resultSetHoldability) throws SQLException {
    return createStatement(resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType,
                                            int resultSetConcurrency) throws SQLException {
    if (!isPlain(resultSetType, resultSetConcurrency)) {
      SqlState.notSupported();
    }
    return prepareStatement(sql);
  }

  /**
   * Holdability is not checked; type and concurrency are checked by the overload.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                            int resultSetHoldability) throws SQLException {
    return prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  /**
   * Only NO_GENERATED_KEYS is accepted, since no generated keys are returned.
   */
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
      SqlState.notSupported();
    }
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                       int resultSetHoldability) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /** The SQL is passed to the engine as written. */
  public String nativeSQL(String sql) throws SQLException {
    return sql;
  }

  /** A store has no catalogs; the value is ignored. */
  public void setCatalog(String catalog) throws SQLException {
  }

  public String getCatalog() throws SQLException {
    return null;
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  /**
   * A new empty map on each call, so changes to it never reach the connection.
   */
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return new HashMap<String, Class<?>>();
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    SqlState.notSupported();
  }

  /**
   * Only CLOSE_CURSORS_AT_COMMIT is accepted, the value getHoldability always reports.
   */
  public void setHoldability(int holdability) throws SQLException {
    if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      SqlState.notSupported();
    }
  }

  public int getHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public Savepoint setSavepoint() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    SqlState.notSupported();
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    SqlState.notSupported();
  }

  public Clob createClob() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Blob createBlob() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public NClob createNClob() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public SQLXML createSQLXML() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * The timeout is ignored; the connection counts as valid exactly while it is not closed.
   */
  public boolean isValid(int timeout) throws SQLException {
    return !isClosed();
  }

  /**
   * Client info is never stored: both setters always throw, getClientInfo(name) gives null and
   * getClientInfo() gives an empty set.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw new SQLClientInfoException();
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    throw new SQLClientInfoException();
  }

  public String getClientInfo(String name) throws SQLException {
    return null;
  }

  public Properties getClientInfo() throws SQLException {
    return new Properties();
  }

  /** A store has no schemas; the value is ignored. */
  public void setSchema(String schema) throws SQLException {
  }

  public String getSchema() throws SQLException {
    return null;
  }

  /**
   * The executor is ignored; the connection is closed on the calling thread.
   */
  public void abort(Executor executor) throws SQLException {
    close();
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    SqlState.notSupported();
  }

  /**
   * 0 means no timeout, in keeping with setNetworkTimeout being unsupported.
   */
  public int getNetworkTimeout() throws SQLException {
    return 0;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return unwrap(this, iface);
  }

  /**
   * Matches unwrap: true exactly when unwrap would return this.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
