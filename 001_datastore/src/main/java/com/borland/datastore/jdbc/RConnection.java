package com.borland.datastore.jdbc;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connection that sends its requests over a Stream to a remote server.
 */
public class RConnection
  extends BConnection
{
  private Stream stream;

  public Stream getStream()
  {
    return stream;
  }

  private String extractHost(final String rUrl) throws SQLException
  {
    if (rUrl.length() < 4)
    {
      SqlState.invalidUrl();
    }
    char firstChar = rUrl.charAt(0);
    char secondChar = rUrl.charAt(1);

    if (((firstChar != '/') && (firstChar != '\\')) ||
        ((secondChar != '/') && (secondChar != '\\')))
    {
      SqlState.invalidUrl();
    }
    // The host name ends at the first slash or backslash found from index 3 on, so the host is at
    // least one character long after the two leading separators.
    int hostNameEnd = rUrl.indexOf('/', 3);
    int backslashPos = rUrl.indexOf('\\', 3);

    if ((backslashPos != -1) && (backslashPos < hostNameEnd))
    { // a backslash before the first slash also ends the host name
      hostNameEnd = backslashPos;
    }
    // A URL with no separator after the host, or with nothing after that separator, is rejected.
    // At least one character of database spec must follow.
    if ((hostNameEnd < 0) || (rUrl.length() < (hostNameEnd + 2)))
    {
      SqlState.invalidUrl();
    }
    // For "//abc/db" the separator is at index 5, so the host is "abc".
    return rUrl.substring(2, hostNameEnd);
  }

  /**
   * @return int Transaction isolation level
   * @throws SQLException
   */
  public int getTransactionIsolation() throws SQLException
  {
    // Requests are serialized on the stream so that each request and its reply are not interleaved
    // with those of other threads. read() must come before the reply values are taken.
    synchronized (stream)
    {
      stream.writeReq((byte) 24);
      stream.request();
      stream.read();
      return stream.readInt();
    }
  }

  /**
   * @param level int Transaction isolation level
   * @throws SQLException
   */
  public void setTransactionIsolation(final int level) throws SQLException
  {
    synchronized (stream)
    {
      stream.writeReq((byte) 23);
      stream.writeInt(level);
      stream.request();
    }
  }

  /**
   * @return boolean True if the connection is in read only mode.
   * @throws SQLException
   */
  public boolean isReadOnly() throws SQLException
  {
    // A connection opened read-only answers locally without a round trip.
    if (readOnly)
    {
      return true;
    }
    synchronized (stream)
    {
      stream.writeReq((byte) 17);
      stream.request();
      stream.read();
      return stream.readBoolean();
    }
  }

  /**
   * @param isReadOnly boolean True to enable read only mode, false to disable it.
   * @throws SQLException
   */
  public void setReadOnly(final boolean isReadOnly) throws SQLException
  {
    // On a connection opened read-only the server is never asked, so the mode cannot be turned
    // off.
    if (!readOnly)
    {
      synchronized (stream)
      {
        stream.writeReq((byte) 16);
        stream.writeBoolean(isReadOnly);
        stream.request();
      }
    }
  }

  /**
   * The link="DatabaseMetaData" object returned may be used to query the database
   * for information about the database itself.
   *
   * @return The datbase metadata object.
   * @throws SQLException
   */
  public DatabaseMetaData getMetaData() throws SQLException
  {
    return new RDatabaseMetaData(this, stream);
  }

  /**
   * Had this Connection been previously closed?
   *
   * @return Was the Connection previously closed?
   */

  public boolean isClosed()
  {
    return (stream == null) || stream.isClosed();
  }

  /**
   * Close this Connection.
   *
   * @throws SQLException
   */
  public void close()
      throws SQLException
  {
    Stream closeStream = stream;
    if (closeStream != null)
    {
      synchronized (closeStream)
      {
        if (closeStream != null)
        {
          // The field is cleared before the close request is sent, so isClosed reports true even
          // if sending fails. IOExceptions during close are swallowed.
          stream = null;
          try
          {
            closeStream.writeReq((byte) 2);
            closeStream.send();
            closeStream.request();
            closeStream.close();
          }
          catch (final IOException ignore)
          {
          }
        }
      }
    }
  }

  /**
   * This method rolls back all changes since the last
   * {@link #commit commit}.
   *
   * @throws SQLException
   */
  public void rollback() throws SQLException
  {
    // Rollback, and commit below, send nothing when the connection was opened read-only.
    if (!readOnly)
    {
      synchronized (stream)
      {
        stream.writeReq((byte) 19);
        stream.request();
      }
    }
  }

  /**
   * This method commits all changes since the last
   * {@link #commit commit}.
   *
   * @throws SQLException
   */
  public void commit() throws SQLException
  {
    if (!readOnly)
    {
      synchronized (stream)
      {
        stream.writeReq((byte) 18);
        stream.request();
      }
    }
  }

  /**
   *
   * @return boolean True if auto-commit is enabled.
   * @throws SQLException
   */
  public boolean getAutoCommit() throws SQLException
  {
    // A read-only connection reports auto-commit as off without asking the server.
    if (readOnly)
    {
      return false;
    }
    synchronized (stream)
    {
      stream.writeReq((byte) 15);
      stream.request();
      stream.read();
      return stream.readBoolean();
    }
  }

  /**
   * @param isAutoCommit boolean if True then all changes are automatically committed after SQL statement has completed.
   * @throws SQLException
   */
  public void setAutoCommit(final boolean isAutoCommit) throws SQLException
  {
    if (!readOnly)
    {
      synchronized (stream)
      {
        stream.writeReq((byte) 14);
        stream.writeBoolean(isAutoCommit);
        stream.request();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public PreparedStatement prepareStatement(final String sql)
      throws SQLException
  {
    final RStatement stmt = new RStatement(this, false);
    stmt.prepare(sql);
    return stmt;
  }

  /**
   * {@inheritDoc}
   */
  public Statement createStatement()
      throws SQLException
  {
    if (isClosed())
    {
      SqlState.connectionHasBeenClosed();
    }
    return new RStatement(this, true);
  }

  /**
   * Opens the connection to the server named in the URL.
   *
   * @param jdbcUrl string
   * @param properties Properties
   * @throws SQLException
   */
  final void open(final String jdbcUrl, final Properties properties)
      throws SQLException
  {
    String host = extractHost(jdbcUrl);
    // This skips the two leading separators, the host and the separator after it. For "//abc/db"
    // that is 2 + 3 + 1 = 6, which leaves "db".
    String databaseSpec = jdbcUrl.substring(2 + host.length() + 1);
    String user = properties.getProperty("user", "");
    String password = properties.getProperty("password", "");
    int port = getIntProperty("port", properties,
                                         DataStoreServer.DEFAULT_PORT);
    readOnly = getBooleanProperty("readonly", properties,
                             false);
    int lockWaitTime = getIntProperty("lockWaitTime", properties,
        10000);
    int readOnlyTxDelay = getIntProperty("readOnlyTxDelay", properties, -1);
    stream = Stream.connect(host, port);
    // The open request writes its fields in a fixed order: database spec, user, password,
    // read-only flag, lock wait time, then the server options string.
    stream.writeReq((byte) 1);
    stream.writeStringDefault(databaseSpec);
    stream.writeStringDefault(user);
    stream.writeStringDefault(password);
    stream.writeBoolean(readOnly);
    stream.writeInt(lockWaitTime);
    // additional server options
    String svrOptions = "";
    // The default of -1 leaves the options string empty. Any other delay is sent as the number
    // followed by ':'.
    if (readOnlyTxDelay != -1)
    {
      svrOptions += readOnlyTxDelay + ":";
    }
    stream.writeStringDefault(svrOptions);

    stream.request();
    stream.read();
    // The reply carries the protocol version, and the stream keeps it for later requests.
    int protocolVersion = stream.readInt();
    stream.setProtocolVersion(protocolVersion);
  }
}
