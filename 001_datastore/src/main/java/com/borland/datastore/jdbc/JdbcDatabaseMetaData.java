package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The local DatabaseMetaData: the result sets are MetaCursors over the connection's directory or
 * over MetaCursor's fixed tables, read through LResult; the other answers come from the
 * connection and the SQL the engine parses.
 */
public class JdbcDatabaseMetaData extends BDatabaseMetaData {

  private LConnection connection;
  private DataStoreConnection dataStoreConnection;

  JdbcDatabaseMetaData(LConnection connection, DataStoreConnection dataStoreConnection) {
    super(connection);
    this.connection = connection;
    this.dataStoreConnection = dataStoreConnection;
  }

  /**
   * A result set over a MetaCursor of kind; pattern1 selects tables, pattern2 columns (see the
   * MetaCursor constructor).
   */
  private final ResultSet metaResult(int kind, String pattern1, String pattern2, boolean uniqueOnly)
      throws SQLException {
    // A closed connection is reported before any cursor is built over its store.
    if (connection.isClosed()) {
      SqlState.connectionHasBeenClosed();
    }
    try {
      // The cursor is built and the directory opened while the connection's monitor is held, so
      // the two do not interleave with other work that locks the connection.
      synchronized (connection) {
        LResult result = new LResult(null, new MetaCursor(dataStoreConnection, kind, pattern1, pattern2, uniqueOnly),
                                     null);
        // The directory's cleaner removes deleted rows on its own thread while holding the
        // directory's monitor (StreamCleaner.run); the cursor reads a row of the directory in several
        // calls, so it moves under that monitor too.
        StorageDataSet directory = dataStoreConnection.openDirectory();
        // The monitor is read before the directory is closed; the result keeps only that object,
        // not the directory.
        result.monitor = MatrixData.getData(directory).getDataMonitor();
        directory.close();
        return result;
      }
    }
    catch (RuntimeException ex) {
      // Runtime failures of the store are handed to SqlState to be reported as SQL errors; the
      // null is returned only if that call comes back.
      SqlState.throwException(ex);
      return null;
    }
  }

  /** The types filter is not applied: every table of a store is of type TABLE. */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
                             String[] types) throws SQLException {
    // Catalog and schema are not passed on; only the table name pattern reaches the cursor.
    return metaResult(MetaCursor.TABLES, tableNamePattern, null, false);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                              String columnNamePattern) throws SQLException {
    return metaResult(MetaCursor.COLUMNS, tableNamePattern, columnNamePattern, false);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return metaResult(MetaCursor.PRIMARY_KEYS, table, null, false);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
                                boolean approximate) throws SQLException {
    // Unique becomes the cursor's uniqueOnly filter; approximate is not used.
    return metaResult(MetaCursor.INDEX_INFO, table, null, unique);
  }

  public ResultSet getTypeInfo() throws SQLException {
    return metaResult(MetaCursor.TYPE_INFO, null, null, false);
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
                                        boolean nullable) throws SQLException {
    // This answers with the version-columns cursor for the table; scope and nullable are not
    // passed on.
    return metaResult(MetaCursor.VERSION_COLUMNS, table, null, false);
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return metaResult(MetaCursor.VERSION_COLUMNS, table, null, false);
  }

  public ResultSet getTableTypes() throws SQLException {
    return metaResult(MetaCursor.TABLE_TYPES, null, null, false);
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
      throws SQLException {
    // No pattern is passed, so typeNamePattern and types do not narrow the rows.
    return metaResult(MetaCursor.SUPER_TYPES, null, null, false);
  }

  public String getURL() throws SQLException {
    // The local URL prefix followed by the store's file name.
    return DataStoreDriver.URL_START_LOCAL + dataStoreConnection.getFileName();
  }

  public String getUserName() throws SQLException {
    return dataStoreConnection.getUserName();
  }

  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  public String getDatabaseProductVersion() throws SQLException {
    // For example, major 3 and minor 1 give "3.1".
    return getDatabaseMajorVersion() + "." + getDatabaseMinorVersion();
  }

  /** The words the parser takes that SQL-92 does not reserve. */
  public String getSQLKeywords() throws SQLException {
    return "LOCK";
  }

  public String getNumericFunctions() throws SQLException {
    // An empty list means no numeric functions are reported.
    return "";
  }

  /** The {fn ...} string functions the parser knows. */
  public String getStringFunctions() throws SQLException {
    return "CONCAT,LCASE,LENGTH,LOCATE,LTRIM,RTRIM,SUBSTRING,UCASE";
  }

  public String getSystemFunctions() throws SQLException {
    return "";
  }

  /** The {fn ...} date and time functions the parser knows. */
  public String getTimeDateFunctions() throws SQLException {
    return "CURDATE,CURTIME,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,SECOND,YEAR";
  }

  /** The metadata patterns take no escape character. */
  public String getSearchStringEscape() throws SQLException {
    return "";
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  /** Rows hold their large values in blobs, so no fixed row limit applies. */
  public int getMaxRowSize() throws SQLException {
    return 0;
  }
}
