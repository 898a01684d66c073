package com.borland.datastore;

import com.borland.dx.dataset.Column;

import java.io.PrintWriter;

/**
 * The diagnostic log of the SQL engine (the connection's diag writer): each temp table and sort a
 * statement makes, with the time it took.
 */
public class SqlExecLog
{
  private final DataStoreConnection connection;
  private final PrintWriter out;

  SqlExecLog(DataStoreConnection connection, PrintWriter out)
  {
    this.connection = connection;
    this.out = out;
  }

  /** Logs the start of copying src into the temp table temp; the token goes to end(). */
  long startTemp(Cursor src, RowCursor temp)
  {
    out.println("SQL temp table from " + src.name() + " (" + src.getRowCount() + " rows)");
    out.flush();
    // The token is the start time in milliseconds; end() prints the time elapsed since it.
    return System.currentTimeMillis();
  }

  /** Logs the start of a sort of src on keys; the token goes to end(). */
  long startSort(Cursor src, Column[] columns, Column[] keys)
  {
    StringBuffer b = new StringBuffer("SQL sort of ").append(src.name()).append(" on");
    // Null keys print nothing after "on"; a null key prints as "?".
    for (int i = 0; keys != null && i < keys.length; i++)
    {
      b.append(i == 0 ? " " : ", ").append(keys[i] == null ? "?" : keys[i].getColumnName());
    }
    out.println(b.toString());
    out.flush();
    return System.currentTimeMillis();
  }

  void end(long token)
  {
    // A token of 0 marks a step that was not started, and nothing is printed.
    if (token != 0)
    {
      out.println("SQL   done in " + (System.currentTimeMillis() - token) + " ms");
      out.flush();
    }
  }
}
