package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryEngine;
import com.borland.datastore.sql.SqlLog;
import com.borland.dx.dataset.DataSetException;

import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class LConnection
    extends BConnection
{

  /**
   * Returns the DataStoreConnection behind this connection, used for
   * XA initialization.
   * @return The DataStoreConnection, or null once the connection is closed.
   */
  public DataStoreConnection xaInit() {
    // Returns null once close() has run.
    return dataStoreConnection;
  }

  private boolean autoCommit;
  private QueryEngine queryEngine;
  DataStoreConnection dataStoreConnection;

  /**
   * Uses the queryEngine field directly, so it must first be created by parseStatement through
   * getQueryEngine. Any failure, including a missing engine, is rethrown through
   * SqlState.throwFrom.
   */
  final synchronized void executeStatement(JdbcStatement statement, boolean closeCursor) throws
      SQLException
  {
    try {
      statement.ast = queryEngine.execute(statement);
      if (closeCursor && (statement.resultCursor != null)) {
        statement.resultCursor.close();
      }
    }
    catch (Exception ex) {
      SqlState.throwFrom(ex);
    }
  }

  final synchronized AST parseStatement(JdbcStatement statement) throws SQLException {
    // Logged before parsing, so statements that fail to parse are logged too.
    if (isLogging()) {
      SqlLog.prepare(statement);
    }
    AST ast = null;
    try {
      ast = getQueryEngine().parse(statement);
    }
    catch (Exception ex) {
      SqlState.throwParseError(ex);
    }
    return ast;
  }

  private final synchronized void rollbackTransaction() throws SQLException {
    // Read-only connections never roll back, and a closed connection is silently skipped.
    if ( (dataStoreConnection == null) || super.readOnly)
      return;
    try {
      dataStoreConnection.rollback();
      if (isLogging()) {
        SqlLog.rollback(dataStoreConnection);
      }
    }
    catch (DataSetException ex) {
      SqlState.throwDataSetError(ex);
    }
  }

  private final synchronized void commitTransaction() throws SQLException {
    // Unlike rollback, commit also skips a datastore that is no longer open, instead of raising an
    // error.
    if ( (dataStoreConnection == null) || ! (dataStoreConnection.isOpen()) ||
        super.readOnly) {
      return;
    }
    try {
      dataStoreConnection.commit();
      if (isLogging()) {
        SqlLog.commit(dataStoreConnection);
      }
    }
    catch (DataSetException ex) {
      SqlState.throwDataSetError(ex);
    }
  }

  /**
   * Ends the current transaction after a statement ran, but only when
   * autoCommit is on; otherwise nothing is done.
   * @param commit boolean Indicates whether to commit (true) or roll back (false)
   * the transaction.
   * @throws SQLException Thrown if the datastore fails to finish the transaction.
   */
  final void finishTransaction(boolean commit) throws SQLException {
    // With autoCommit off, the transaction stays open until commit() or rollback() is called.
    if (autoCommit) {
      if (commit) {
        commitTransaction();
      }
      else {
        rollbackTransaction();
      }
    }
  }

  QueryEngine getQueryEngine() throws SQLException {
    if (dataStoreConnection == null) {
      SqlState.connectionHasBeenClosed();
    }
    // If the datastore was closed underneath this connection, the connection is closed too and
    // then reported as closed.
    if (!dataStoreConnection.isOpen()) {
      close();
      SqlState.connectionHasBeenClosed();
    }
    // Created lazily and reused until close() drops it.
    if (queryEngine == null) {
      try {
        queryEngine = new QueryEngine(dataStoreConnection);
      }
      catch (DataSetException ex) {
        SqlState.throwDataSetError(ex);
      }
    }
    return queryEngine;
  }

  public synchronized int getTransactionIsolation() throws SQLException {
    checkOpen();
    return dataStoreConnection.getTxIsolation();
  }

  public synchronized void setTransactionIsolation(int level) throws SQLException {
    checkOpen();
    dataStoreConnection.setTxIsolation(level);
  }

  public synchronized boolean isReadOnly() throws SQLException {
    checkOpen();
    // True when either the connection was opened read-only or the current transaction is
    // read-only.
    return super.readOnly ||
        dataStoreConnection.isReadOnlyTx();
  }

  public synchronized void setReadOnly(boolean value) throws SQLException {
    // Returns before checkOpen, so calling this on a closed read-only connection raises no error.
    if (super.readOnly) {
      return; // a read-only connection stays read-only
    }
    checkOpen();
    try {
      dataStoreConnection.setReadOnlyTx(value);
    }
    catch (DataSetException ex) {
      SqlState.throwException(ex);
    }
  }

  public final synchronized DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return new com.borland.datastore.jdbc.JdbcDatabaseMetaData(this, dataStoreConnection);
  }

  /**
   * Checks to ensure dataStoreConnection is not null and open.
   * @throws SQLException If dataStoreConnection is null or not open.
   */
  private final void checkOpen() throws SQLException {
    if (dataStoreConnection == null || !dataStoreConnection.isOpen())
      SqlState.connectionHasBeenClosed();
  }

  public final synchronized boolean isClosed() {
    return dataStoreConnection == null || !dataStoreConnection.isOpen();
  }

  public synchronized void close() throws SQLException {
    if (dataStoreConnection != null) {
      if (isLogging())
        SqlLog.close(dataStoreConnection);
      // The engine is tied to this datastore connection, so it is dropped with it.
      queryEngine = null;
      try {
        dataStoreConnection.close();
      }
      catch (DataSetException ex) {
        SqlState.throwDataSetError(ex);
      }
      finally {
        // Cleared even when close fails, so a second close() does nothing.
        dataStoreConnection = null;
      }
    }
  }

  /**
   * Rolls back the current transaction; does nothing while autoCommit is on.
   * @throws SQLException Thrown if the datastore fails to roll back.
   */
  public void rollback() throws SQLException {
    // With autoCommit on, finishTransaction already ends each transaction.
    if (!autoCommit) {
      rollbackTransaction();
    }
  }

  /* (non-Javadoc)
   * @see java.sql.Connection#commit()
   */
  public void commit() throws SQLException {
    if (!autoCommit) {
      commitTransaction();
    }
  }

  /**
   * Retrieves the current value of the autoCommit property.
   * @return boolean The Connection's auto-commit setting.
   * @throws SQLException Throws an exception only if an error occurs
   * in retrieving the value of the property.
   */
  public boolean getAutoCommit() throws SQLException {
    return autoCommit;
  }

  /**
   * Sets the autoCommit connection property. When autoCommit is on, each
   * statement's transaction is finished after it runs. Switching autoCommit
   * on commits the current transaction.
   * @param value boolean
   * @throws SQLException If the connection is closed or the commit fails.
   */
  public synchronized void setAutoCommit(boolean value) throws SQLException {
    checkOpen();
    // Acts only on a change. Switching on commits pending work; switching off leaves the current
    // transaction open.
    if (autoCommit != value) {
      autoCommit = value;
      if (autoCommit) {
        commitTransaction();
      }
    }
  }

  /**
   * Prepares a SQL statement for execute(), executeQuery(), and executeUpdate().
   * Parameters are marked with "?" and set with the setXXX() methods of the
   * returned statement.
   * @param sql String determines the SQL statement to execute.
   * @exception java.sql.SQLException if the statement cannot be prepared.
   * @return java.sql.PreparedStatement
   */
  public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
    JdbcStatement statement = new JdbcStatement(this);
    // Records whether prepare succeeded, so finishPrepare runs on both the success and the failure
    // path.
    boolean prepared = false;
    try {
      statement.prepare(sql);
      prepared = true;
      return statement;
    }
    finally {
      statement.finishPrepare(!prepared, prepared);
    }
  }

  /**
   * Creates a new statement on this connection.
   * @throws SQLException Throws an exception only upon problems with the
   *   Connection.
   * @return java.sql.Statement
   */
  public java.sql.Statement createStatement() throws SQLException {
    return new com.borland.datastore.jdbc.JdbcStatement(this);
  }

  /**
   * Opens the datastore identified by "file" for the user, password and
   * options given in the properties.
   *@param file String identifying file
   *@param props Properties includes username and password
   *@exception SQLException Returns (nests DataSetException) if a problem
   * occurs parsing properties or if dataStore connection has a problem.
   */
  final void open(String file, Properties props) throws
      SQLException
  {
    try {
      // Defaults: empty user and password, lock wait of 10000, read-only delay -1, meaning leave
      // unset, and minimum cache size 0, also leaving it unset.
      String userName = getStringProperty("user", props, "");
      String password = getStringProperty("password", props, "");
      int lockWaitTime = getIntProperty("lockWaitTime", props, 10000);
      int roDelay = getIntProperty("readOnlyTxDelay", props, -1);
      int minCacheSize = getIntProperty("minCacheSize", props, 0);
      super.readOnly = getBooleanProperty("readonly", props, false);
      boolean inMemory = getBooleanProperty("inMemory", props, false);
      boolean inMemTemp = getBooleanProperty("inMemoryTemp", props, false);
      // Read with get(), not getProperty(), because the value is a PrintWriter rather than a
      // string. It may be null.
      PrintWriter diagWriter = (PrintWriter) props.get("diagWriter");
      dataStoreConnection = new DataStoreConnection();
      DataStoreConnection dsc = dataStoreConnection;
      dsc.setReadOnly(super.readOnly);
      dsc.setFileName(file);
      dsc.setUserName(userName);
      dsc.setPassword(password);
      dsc.setLockWaitTime(lockWaitTime);
      com.borland.datastore.SqlHelp.setDiagWriter(dsc, diagWriter);
      com.borland.datastore.SqlHelp.setInMemoryTemp(dsc, inMemTemp);
      if (roDelay != -1)
        dsc.setReadOnlyTxDelay(roDelay);
      // Read-only connections start with autoCommit off, so they never commit or roll back
      // automatically.
      autoCommit = !super.readOnly; // autoCommit only for read/write connections
      com.borland.datastore.SqlHelp.setTxRequired(dsc);
      if (minCacheSize > 0)
        dsc.setMinCacheSize(minCacheSize);
      dataStoreConnection.open();
      // The datastore's actual mode must match the requested one. On a mismatch the connection is
      // closed before the error is thrown.
      DataStoreConnection dataStore = dataStoreConnection.getDataStore();
      // the datastore must be opened in the requested read-only mode
      if (dataStore.isReadOnly() != super.readOnly) {
        dataStoreConnection.close();
        if (super.readOnly)
          SqlState.throwDataStoreNotReadOnly();
        else
          SqlState.throwDataStoreReadOnly();
      }
      if (isLogging()) {
        SqlLog.connect(dataStoreConnection);
      }
    }
    catch (DataSetException ex) {

      // Error code 6020 is reported as a failed connect; every other error passes through
      // throwException.
      if(ex.getErrorCode() == 6020){
         SqlState.throwConnectFailed();
      }else
        SqlState.throwException(ex);
    }

  }


}
