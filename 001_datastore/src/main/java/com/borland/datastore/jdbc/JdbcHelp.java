/*
 * Public static accessors that reach into a ServerConnection: they read its datastore connection
 * and stream, read or set its JXAServer, and pass an exception to its error handling.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.javax.sql.JXAServer;

import java.io.IOException;

public class JdbcHelp
{
  /**
   * Defers to the connection's own handleError, so any IOException it throws reaches the caller
   * unchanged.
   */
  public static final void connectionError(ServerConnection sc, Exception ex) throws
      IOException
  {
    sc.handleError(ex);
  }

  public static final DataStoreConnection getCon(ServerConnection sc)
  {
    return sc.dataStoreConnection;
  }

  public static final Stream getConStream(ServerConnection sc)
  {
    return sc.stream;
  }

  public static final void setJXAServer(ServerConnection sc, JXAServer server)
  {
    sc.jxaServer = server;
  }

  public static final JXAServer getJXAServer(ServerConnection sc)
  {
   return sc.jxaServer;
  }
}
