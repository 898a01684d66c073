/*
 * Turns driver failure conditions into SQLExceptions, each tagged with a five-character SQLSTATE
 * from the constants below and a message looked up in Res.bundle by number. Most public methods
 * map one condition to one fixed state through fail(id, state). throwException sorts an arbitrary
 * Throwable by its runtime type and forwards it to the matching helper. throwParseError and
 * throwDataSetError carry the vendor error code over from QueryError or DataSetException. Because
 * fail only throws, no method here returns normally.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.sql.QueryError;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The SQLException helpers of the driver. Every method always throws, so callers may fall through
 * after the call. Messages come from Res; each carries its SQL state.
 */
public class SqlState {

  /**
   * Standard SQLSTATE values: the first two characters are the class (08 connection, 22 data, 42
   * syntax, HY general, 0A feature not supported) and the last three are the subclass.
   */
  static final String CONNECTION_CLOSED = "08003";
  static final String INVALID_CURSOR_STATE = "24000";
  static final String INVALID_DESCRIPTOR_INDEX = "07009";
  static final String UNABLE_TO_CONNECT = "08001";
  static final String CONNECTION_REJECTED = "08004";
  static final String COMMUNICATION_FAILURE = "08S01";
  static final String NOT_SUPPORTED = "0A000";
  static final String STRING_TRUNCATION = "22001";
  static final String DATA_TYPE_VIOLATION = "07006";
  static final String SYNTAX_ERROR = "42000";
  static final String GENERAL_ERROR = "HY000";

  /** SQLException's constructors already log to DriverManager's log writer, so nothing is added. */
  private static final void fail(SQLException ex) throws SQLException {
    throw ex;
  }

  /**
   * Looks up the message text by id with no arguments; conditions whose message needs arguments
   * build their exception directly and pass it to fail(SQLException).
   */
  private static final void fail(int id, String state) throws SQLException {
    fail(new SQLException(Res.bundle.getString(id), state));
  }

  /**
   * An exception with no message gets a bundle message formatted from its toString, so the
   * SQLException reason is built from the exception's own text even then.
   */
  private static final String messageOf(Throwable t) {
    String message = t.getMessage();
    return message != null ? message : Res.bundle.format(21, t.toString());
  }

  public static final void connectionHasBeenClosed() throws SQLException {
    fail(0, CONNECTION_CLOSED);
  }

  public static final void resultSetClosed() throws SQLException {
    fail(1, INVALID_CURSOR_STATE);
  }

  public static final void invalidColumnIndex() throws SQLException {
    fail(2, INVALID_DESCRIPTOR_INDEX);
  }

  public static final void invalidParameterIndex() throws SQLException {
    fail(14, INVALID_DESCRIPTOR_INDEX);
  }

  public static final void columnNotFound(String name) throws SQLException {
    fail(new SQLException(Res.bundle.format(17, name), INVALID_DESCRIPTOR_INDEX));
  }

  public static final void noCurrentRow() throws SQLException {
    fail(18, INVALID_CURSOR_STATE);
  }

  public static final void statementClosed() throws SQLException {
    fail(16, INVALID_CURSOR_STATE);
  }

  public static final void noStatement() throws SQLException {
    fail(19, GENERAL_ERROR);
  }

  public static final void noResultSet() throws SQLException {
    fail(15, GENERAL_ERROR);
  }

  public static final void resultSetReturned() throws SQLException {
    fail(20, GENERAL_ERROR);
  }

  public static final void invalidUrl() throws SQLException {
    fail(3, UNABLE_TO_CONNECT);
  }

  public static final void notSupported() throws SQLException {
    // Uses the SQLFeatureNotSupportedException subclass, so callers can detect an unsupported
    // feature by type as well as by the 0A000 state.
    SQLException ex = new SQLFeatureNotSupportedException(Res.bundle.getString(4), NOT_SUPPORTED);
    fail(ex);
  }

  public static final void communicationFailure() throws SQLException {
    fail(5, COMMUNICATION_FAILURE);
  }

  public static final void versionMismatch(int got, int expected) throws SQLException {
    // Both numbers are passed to the message as decimal strings built by Integer.toString.
    fail(new SQLException(Res.bundle.format(6, Integer.toString(got), Integer.toString(expected)),
                          CONNECTION_REJECTED));
  }

  public static final void connectionRefused(String host, int port) throws SQLException {
    fail(new SQLException(Res.bundle.format(7, host, Integer.toString(port)), UNABLE_TO_CONNECT));
  }

  public static final void ioFailure(IOException e) throws SQLException {
    // The IOException is kept as the cause, so its stack stays reachable through getCause while
    // the state reports a communication failure.
    fail(new SQLException(Res.bundle.format(8, messageOf(e)), COMMUNICATION_FAILURE, e));
  }

  public static final void stringTooLong(String s) throws SQLException {
    fail(new SQLException(Res.bundle.format(9, s), STRING_TRUNCATION));
  }

  public static final void throwConversionException(int to, int from) throws SQLException {
    fail(new SQLException(Res.bundle.format(10, Variant.typeName(to), Variant.typeName(from)),
                          DATA_TYPE_VIOLATION));
  }

  public static final void throwConnectFailed() throws SQLException {
    fail(11, UNABLE_TO_CONNECT);
  }

  public static final void throwDataStoreReadOnly() throws SQLException {
    fail(12, CONNECTION_REJECTED);
  }

  public static final void throwDataStoreNotReadOnly() throws SQLException {
    fail(13, CONNECTION_REJECTED);
  }

  /** A failure while a statement was parsed or resolved. */
  public static final void throwParseError(Exception ex) throws SQLException {
    // An SQLException raised during parsing is rethrown as is, keeping its own state and code; any
    // other exception becomes a 42000 syntax error carrying the code errorCode finds, which is 0
    // when the type carries none.
    if (ex instanceof SQLException) {
      fail((SQLException) ex);
    }
    fail(new SQLException(messageOf(ex), SYNTAX_ERROR, errorCode(ex), ex));
  }

  public static final void throwDataSetError(DataSetException ex) throws SQLException {
    fail(new SQLException(messageOf(ex), GENERAL_ERROR, ex.getErrorCode(), ex));
  }

  /** A failure while a statement ran: query errors keep the syntax state, others are general. */
  public static final void throwFrom(Exception ex) throws SQLException {
    throwException(ex);
  }

  /**
   * Rethrows an SQLException unchanged and turns anything else into one with the state that fits
   * its kind.
   */
  public static final void throwException(Throwable t) throws SQLException {
    // Each helper throws, so the first matching type wins and the later checks never run; e.g. an
    // IOException goes to ioFailure and gets 08S01, while a NullPointerException falls through to
    // the last line with HY000 and vendor code 0.
    if (t instanceof SQLException) {
      fail((SQLException) t);
    }
    if (t instanceof IOException) {
      ioFailure((IOException) t);
    }
    // Query errors keep the syntax state 42000 together with their own error code.
    if (t instanceof QueryError) {
      fail(new SQLException(messageOf(t), SYNTAX_ERROR, errorCode(t), t));
    }
    if (t instanceof DataSetException) {
      throwDataSetError((DataSetException) t);
    }
    fail(new SQLException(messageOf(t), GENERAL_ERROR, t));
  }

  /**
   * Returns the vendor error code of the two exception kinds that carry one, and 0 for every other
   * kind, which is the same code the SQLException constructors without a code use.
   */
  private static final int errorCode(Throwable t) {
    if (t instanceof QueryError) {
      return ((QueryError) t).getErrorCode();
    }
    if (t instanceof DataSetException) {
      return ((DataSetException) t).getErrorCode();
    }
    return 0;
  }
}
