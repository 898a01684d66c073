/*
 * Finds the JDBC log writer that DriverManager currently has, or null.
 */
package com.borland.datastore;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.DriverManager;

class DriverLog {

  static final PrintWriter currentLogWriter() {
    try {
      PrintWriter pw = DriverManager.getLogWriter();
      if (pw != null)
        return pw;
      // The stream form is wrapped only when no writer is set; any Throwable gives null.
      PrintStream ps = DriverManager.getLogStream();
      return ps != null ? new PrintWriter(ps) : null;
    }
    catch (Throwable t) {
      return null;
    }
  }
}
