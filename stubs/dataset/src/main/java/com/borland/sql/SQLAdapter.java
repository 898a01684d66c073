// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.sql;

import java.sql.SQLException;

/** Lets a driver switch a result or statement into a mode; adapt reports whether it took the mode. */
public interface SQLAdapter {
  boolean adapt(int mode, Object data) throws SQLException;

  void revert(int mode) throws SQLException;
}
