package com.borland.datastore.jdbc;

import com.borland.jb.util.Dispatch;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A status report of a DataStoreServer: 1 server error, 2 access error, 4 connect, 5 disconnect,
 * 6 failure to open the status log. The server connection is null for events of the server
 * itself.
 */
public class ServerStatusEvent extends EventObject implements Dispatch
{
  private int statusCode;
  /**
   * Transient: after serialization the connection and info read back as null; the code and
   * exception survive.
   */
  private transient ServerConnection serverConnection;
  private transient Object info;
  private Throwable exception;

  public ServerStatusEvent(int statusCode, ServerConnection sc, Object info, Throwable ex)
  {
    // EventObject rejects a null source, so the source falls back to info, then the connection,
    // then the class itself.
    super(info != null ? info : sc != null ? sc : ServerStatusEvent.class);
    this.statusCode = statusCode;
    this.serverConnection = sc;
    this.info = info;
    this.exception = ex;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public ServerConnection getServerConnection()
  {
    return serverConnection;
  }

  public Object getInfo()
  {
    return info;
  }

  public Throwable getException()
  {
    return exception;
  }

  public void dispatch(EventListener listener)
  {
    ((ServerStatusListener) listener).serverStatusMessage(this);
  }
}
