/*
 * Runs SQL against the local engine and reports the outcome through the JDBC statement calls.
 * prepare stores the text in the inherited sql field and has the connection parse it into ast. run
 * executes that tree. If the engine leaves a resultCursor, run wraps it in an LResult and defers
 * the transaction finish until the result calls back through resultClosed. Otherwise it finishes
 * the transaction at once, and the inherited updateCount holds the answer. Each prepare or run
 * first closes the previous result, so a statement has at most one LResult open, and parameter
 * setters need a parsed tree.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.sql.QueryEngine;
import com.borland.datastore.sql.State;
import com.borland.dx.dataset.Variant;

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
 * The local Statement and PreparedStatement. The statement is its own engine state: it is parsed
 * through LConnection.parseStatement and run through LConnection.executeStatement, and its
 * parameters are the parameter nodes of its parsed tree. Under auto-commit an update finishes its
 * transaction as soon as it ran; a query finishes it when its result set is closed.
 */
public class JdbcStatement extends State implements BStatement {

  /**
   * Every parse, execute and transaction finish goes through this connection, and checkOpen tests
   * its closed state before each of them.
   */
  private LConnection connection;
  /**
   * The result set of the last query, or null. It is closed and replaced on each new prepare or
   * run.
   */
  private LResult result;
  /**
   * Set only by closeStatement and never cleared, so a closed statement stays closed.
   */
  private boolean closed;
  /**
   * True from a run that produced a result set until that result is closed. It tells resultClosed
   * that the run's transaction finish is still owed.
   */
  private boolean pendingFinish;
  /**
   * Set by getMoreResults and cleared by each run. While it is set, getResultSet returns null and
   * getUpdateCount returns -1.
   */
  private boolean moreResultsRead;
  /**
   * Copied into each LResult when it is created, so a later setMaxRows does not affect a result
   * that is already open. 0 means no limit, because LResult.next applies the limit only when it is
   * positive.
   */
  private int maxRows;
  private int fetchSize;
  /**
   * When set, resultClosed closes the whole statement as soon as its current result set is closed.
   */
  private boolean closeOnCompletion;

  JdbcStatement(LConnection connection) throws SQLException {
    this.connection = connection;
    // Checked before init, so a statement is never bound to a connection that is already gone.
    if (connection.dataStoreConnection == null) {
      SqlState.connectionHasBeenClosed();
    }
    init(connection.dataStoreConnection);
  }

  /**
   * The statement is checked before the connection, so a closed statement reports statementClosed
   * even when its connection is also closed.
   */
  private final void checkOpen() throws SQLException {
    if (closed) {
      SqlState.statementClosed();
    }
    if (connection.isClosed()) {
      SqlState.connectionHasBeenClosed();
    }
  }

  /** Parses sql into this statement; its parameters can be set afterwards. */
  final void prepare(String sql) throws SQLException {
    checkOpen();
    // Closing the old result may finish its deferred transaction through resultClosed before the
    // new text is parsed.
    closeResult();
    this.sql = sql;
    // The connection parses the sql assigned just above, so the assignment must come first.
    ast = connection.parseStatement(this);
  }

  /**
   * Ends a prepare: a statement that failed to prepare is closed, and the transaction the parse
   * ran in is finished (committed on success, rolled back on failure) under auto-commit.
   */
  final void finishPrepare(boolean failed, boolean succeeded) throws SQLException {
    // failed and succeeded are independent flags: only failed closes the statement, and the
    // transaction outcome follows succeeded.
    if (failed) {
      closeStatement();
    }
    connection.finishTransaction(succeeded);
  }

  /** Runs the parsed statement; true when it produced a result set. */
  private final boolean run() throws SQLException {
    checkOpen();
    // The previous result is closed first, which settles its pending transaction finish before the
    // new execution starts.
    closeResult();
    if (ast == null) {
      SqlState.noStatement();
    }
    // A new execution makes its own result or count visible again after a getMoreResults.
    moreResultsRead = false;
    boolean ok = false;
    try {
      connection.executeStatement(this, false);
      ok = true;
    }
    finally {
      // ok stays false only when executeStatement threw, so the transaction is rolled back before
      // the exception leaves run.
      if (!ok) {
        connection.finishTransaction(false);
      }
    }
    // A cursor means a query: its transaction stays open while rows are read, and pendingFinish
    // has resultClosed finish it later with success.
    if (resultCursor != null) {
      result = new LResult(this, resultCursor, ast);
      pendingFinish = true;
      return true;
    }
    // With no cursor the statement was an update. Its transaction is finished as successful right
    // away, and updateCount holds the count the engine set.
    connection.finishTransaction(true);
    return false;
  }

  /** Parses then runs the SQL of a plain statement. */
  private final boolean run(String sql) throws SQLException {
    // A failed parse rolls back the transaction it ran in. A successful one leaves that
    // transaction for run to finish.
    boolean ok = false;
    try {
      prepare(sql);
      ok = true;
    }
    finally {
      if (!ok) {
        connection.finishTransaction(false);
      }
    }
    return run();
  }

  /**
   * Called by the result set when it is closed: ends the statement's transaction under
   * auto-commit.
   */
  final void resultClosed(LResult closedResult) throws SQLException {
    // Only the current result counts: an older LResult closed later finds result already replaced
    // and changes nothing.
    if (closedResult == result) {
      result = null;
      resultCursor = null;
      if (pendingFinish) {
        pendingFinish = false;
        connection.finishTransaction(true);
      }
      if (closeOnCompletion) {
        // close re-enters closeResult, which now finds result null, so the statement closes
        // without a second transaction finish.
        close();
      }
    }
  }

  private final void closeResult() throws SQLException {
    if (result != null) {
      // LResult.close calls resultClosed even when closing its cursor fails, and that callback
      // clears result and may finish the pending transaction.
      result.close();
    }
    result = null;
  }

  /**
   * closed is set before the engine state is released, so any later call fails in checkOpen.
   */
  private final void closeStatement() {
    closed = true;
    closeState();
  }

  /**
   * Lets LResult read the row limit without the checked exception of getMaxRows.
   */
  final int getMaxRowsValue() {
    return maxRows;
  }

  private final ResultSet queryResult() throws SQLException {
    // executeQuery on an update fails here, after the update has already run and its transaction
    // has been finished.
    if (result == null) {
      SqlState.noResultSet();
    }
    return result;
  }

  private final int updateResult() throws SQLException {
    // executeUpdate on a query closes the new result, which finishes its transaction, before
    // reporting the error, so no rows stay open.
    if (result != null) {
      closeResult();
      SqlState.resultSetReturned();
    }
    return updateCount;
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

  public synchronized void close() throws SQLException {
    // A second close does nothing. closeStatement runs in finally, so the statement ends up closed
    // even if closing its result throws.
    if (!closed) {
      try {
        closeResult();
      }
      finally {
        closeStatement();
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
    // Returns -1 whenever there is no count to report: after getMoreResults, while a result set is
    // open, or before anything was parsed.
    if (moreResultsRead || result != null || ast == null) {
      return -1;
    }
    return updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    // Only one result exists per execution, so the current one is closed and the answer is always
    // false.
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

  /** Sets parameter index (1-based) of the parsed statement. */
  private final void setParameter(int index, Variant value) throws SQLException {
    // JDBC indexes start at 1 and engine indexes at 0, so setInt(1, 5) sets engine parameter 0.
    // Any RuntimeException the engine raises for the call is reported as invalidParameterIndex.
    checkOpen();
    if (ast == null) {
      SqlState.noStatement();
    }
    try {
      QueryEngine.setParameter(this, index - 1, value);
    }
    catch (RuntimeException ex) {
      SqlState.invalidParameterIndex();
    }
  }

  /** Every parameter goes back to unassigned null. */
  public void clearParameters() throws SQLException {
    checkOpen();
    if (ast != null) {
      try {
        // Passing null at engine index 0 is how this statement asks the engine to reset its
        // parameters.
        QueryEngine.setParameter(this, 0, null);
      }
      catch (RuntimeException noParameters) {
        // a statement without parameters has nothing to clear
      }
    }
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    // sqlType is not passed on: the parameter becomes an assigned null, which counts as set,
    // unlike the unassigned state clearParameters restores.
    Variant v = new Variant();
    v.setAssignedNull();
    setParameter(parameterIndex, v);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    Variant v = new Variant();
    v.setBoolean(x);
    setParameter(parameterIndex, v);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    Variant v = new Variant();
    v.setByte(x);
    setParameter(parameterIndex, v);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    Variant v = new Variant();
    v.setShort(x);
    setParameter(parameterIndex, v);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    Variant v = new Variant();
    v.setInt(x);
    setParameter(parameterIndex, v);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    Variant v = new Variant();
    v.setLong(x);
    setParameter(parameterIndex, v);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    Variant v = new Variant();
    v.setFloat(x);
    setParameter(parameterIndex, v);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    Variant v = new Variant();
    v.setDouble(x);
    setParameter(parameterIndex, v);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    Variant v = new Variant();
    v.setBigDecimal(x);
    setParameter(parameterIndex, v);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    Variant v = new Variant();
    v.setString(x);
    setParameter(parameterIndex, v);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    Variant v = new Variant();
    // A null array is stored as an assigned null, since no length can be read from it.
    if (x == null) {
      v.setAssignedNull();
    }
    else {
      v.setByteArray(x, x.length);
    }
    setParameter(parameterIndex, v);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    Variant v = new Variant();
    v.setDate(x);
    setParameter(parameterIndex, v);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    Variant v = new Variant();
    v.setTime(x);
    setParameter(parameterIndex, v);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    Variant v = new Variant();
    v.setTimestamp(x);
    setParameter(parameterIndex, v);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    Variant v = new Variant();
    v.setInputStream(x);
    setParameter(parameterIndex, v);
  }

  /** Maps the object's class to the matching setter; other objects are set as objects. */
  public void setObject(int parameterIndex, Object x) throws SQLException {
    // setTypedObject returns false when no typed setter matched x. Only then is x wrapped whole in
    // a Variant.
    if (!BStatement.setTypedObject(this, parameterIndex, x)) {
      Variant v = new Variant();
      v.setObject(x);
      setParameter(parameterIndex, v);
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws
      SQLException {
    // Only a BigDecimal aimed at NUMERIC or DECIMAL is rescaled, with half-even rounding: at scale
    // 2, 2.345 becomes 2.34 and 2.355 becomes 2.36. Any other value ignores targetSqlType and
    // scaleOrLength.
    if (x instanceof BigDecimal && targetSqlType == java.sql.Types.NUMERIC ||
        x instanceof BigDecimal && targetSqlType == java.sql.Types.DECIMAL) {
      x = ((BigDecimal) x).setScale(scaleOrLength, BigDecimal.ROUND_HALF_EVEN);
    }
    setObject(parameterIndex, x);
  }
}
