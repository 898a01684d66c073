/*
 * Writes SQL trace lines through DriverManager's log for connection events, statement prepare,
 * execute and parameter set, and exceptions. Each event line starts with hex hash codes of the
 * current thread, the connection and, for statement events, the State, each followed by a colon.
 * logPrefixOnce prints a legend of that format the first time an event is logged while
 * BConnection.isLogging() is true. Property lines from prop carry no prefix.
 */
package com.borland.datastore.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;

import java.sql.DriverManager;

public class SqlLog {

  /**
   * Set by the first logPrefixOnce call that runs while logging is on.
   */
  private static boolean prefixLogged = false;

  static public final void prop(String key, String value) {
    DriverManager.println(key + " property set to: " + (value == null ? "NULL" : value));
  }

  static public final void rollback(DataStoreConnection con) {
    logPrefixOnce();
    DriverManager.println(threadPrefix() + connectionPrefix(con) + "ROLLBACK");
  }

  static public final void commit(DataStoreConnection con) {
    logPrefixOnce();
    DriverManager.println(threadPrefix() + connectionPrefix(con) + "COMMIT");
  }

  static public final void close(DataStoreConnection con) {
    logPrefixOnce();
    DriverManager.println(threadPrefix() + connectionPrefix(con) + "DisConnect: " + con.getFileName());
  }

  static public final void connect(DataStoreConnection con) {
    logPrefixOnce();
    DriverManager.println(threadPrefix() + connectionPrefix(con) + "Connect: " + con.getFileName());
  }

  static public final void ex(Throwable ex) {
    logPrefixOnce();
    // getMessage can be null, and toString then still gives at least the class name.
    String exceptionMsg = ex.getMessage();
    if (exceptionMsg == null) {
      exceptionMsg = ex.toString();
    }

    String message = threadPrefix() + "Exception: " + exceptionMsg;
    // The stack trace goes to the log stream when one is set and otherwise to the log writer, with
    // that object locked.
    if (DriverManager.getLogStream() != null) {
      synchronized (DriverManager.getLogStream()) {
        DriverManager.println(message);
        ex.printStackTrace(DriverManager.getLogStream());
      }
    }
    else {
      synchronized (DriverManager.getLogWriter()) {
        DriverManager.println(message);
        ex.printStackTrace(DriverManager.getLogWriter());
      }
    }
  }

  static final void logExecuteResult(State s) {
  	logPrefixOnce();
    // rowCount is 0 when the statement produced no result cursor.
    DriverManager.println(statePrefix(s) + "Execute updateCount: " + " " + s.updateCount
        + " rowCount:  " + (s.resultCursor == null ? 0 : s.resultCursor.getRowCount()));
  }

  static public final void prepare(State s) {
  	logPrefixOnce();
    DriverManager.println(statePrefix(s) + "Prepare:  " + s.sql);
  }

  static final void logExecute(State s) {
  	logPrefixOnce();
    DriverManager.println(statePrefix(s) + "Execute:  " + s.sql);
  }

  static final void logSet(State s, int parameterIndex, Variant value) {
  	logPrefixOnce();
    DriverManager.println(statePrefix(s) + "Set:  " + parameterIndex + " value:  " + (value == null ? "NULL" : value.toString()));
  }

  private static final void logPrefixOnce() {
  	// While logging is off the flag stays false, so a later call made with logging on still prints
  	// the legend.
  	if (!prefixLogged && BConnection.isLogging()) {
  		prefixLogged = true;
  		DriverManager.println("Prefix format: <thread.hashCode()>:[<connection.hashCode()>[:<statement.hashCode():>]]");
  	}
  }

  private static final String statePrefix(State s) {
  	// Example: thread hash 1a2b, connection hash 3c and state hash 4d give "1a2b:3c:4d:".
  	return threadPrefix() + connectionPrefix(s.getCon()) + Integer.toHexString(s.hashCode()) + ":";
  }

  private static final String connectionPrefix(DataStoreConnection con) {
    return Integer.toHexString(con.hashCode()) + ":";
  }

  private static final String threadPrefix() {
  	return Integer.toHexString(Thread.currentThread().hashCode()) + ":";
  }
}
