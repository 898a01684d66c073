package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Packer;
import com.borland.datastore.StringEncoder;
import com.borland.datastore.javax.sql.JXAServer;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The server side of one client socket: a thread that sends the handshake, then answers each
 * request packet of RConnection, RStatement, RResult, RResultMetaData, RDatabaseMetaData and
 * BlobStream with exactly one reply packet (status 66 = error, with the message and SQLState).
 * The store is used through a local JDBC connection (LConnection), so statements, results and
 * transactions behave as with the local driver. Statements and results are kept by id.
 */
public class ServerConnection implements Runnable
{
  /** Sent in the reply to the open request: strings with a length, dates as UTC milliseconds. */
  static final int PROTOCOL_VERSION = 327680;
  /** The row buffer size the client is told; a batch of rows ends once it holds this much. */
  static final int ROW_BUFFER_SIZE = 8192;
  /** Strings and binary values longer than this go as blob locators (requests 20/21). */
  static final int INLINE_LIMIT = 1024;
  /** The bytes of a blob sent per reply to request 20. */
  static final int BLOB_CHUNK = 8192;
  /**
   * Status of a successful reply. Error replies use 66 instead.
   */
  private static final byte OK = 0;

  Stream stream;
  DataStoreConnection dataStoreConnection;
  JXAServer jxaServer;
  private DataStoreServer server;
  private String tempDir;
  private InetAddress inetAddress;
  private String userName;
  private String fileName;
  private LConnection connection;
  /**
   * Statements and results take their ids from the same counter, so an id never names both.
   */
  private Hashtable statements = new Hashtable();
  private Hashtable results = new Hashtable();
  /**
   * Ids start at 1 because of the pre-increment, so a client's -1 can never match an existing
   * statement.
   */
  private int nextId;
  private boolean closed;
  private Thread thread;

  /** One result set served to the client, with the blobs of its last batch of rows. */
  private static final class Served
  {
    LResult result;
    int[] types;
    /**
     * Stays -1 for database metadata results, which no statement owns. Only request 10 or release
     * removes those.
     */
    int statementId = -1;
    Vector blobs = new Vector();
    /**
     * The blob being sent by request 20; blobPosition counts the bytes already sent from it.
     */
    byte[] blob;
    int blobPosition;
  }

  ServerConnection(Stream stream, DataStoreServer server, String tempDir)
  {
    this.stream = stream;
    this.server = server;
    this.tempDir = tempDir;
    this.inetAddress = stream.getInetAddress();
    // Registered before the thread starts, because the thread's final close removes it again.
    server.addConnection(this);
    thread = new Thread(this, "ServerConnection " + inetAddress.getHostAddress() + ":" + stream.getPort());
    // A daemon thread, so open client connections do not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  public String getUserName()
  {
    return userName;
  }

  public String getFileName()
  {
    return fileName;
  }

  public InetAddress getInetAddress()
  {
    return inetAddress;
  }

  /** The temporary directory the server gave this connection (may be null). */
  public String getTempDir()
  {
    return tempDir;
  }

  public void run()
  {
    try
    {
      // The handshake goes out unprompted, before the first request is read.
      stream.setProtocolVersion(PROTOCOL_VERSION);
      stream.writeReq((byte) -77);
      stream.write(-40);
      stream.write(15);
      stream.write(-15);
      stream.writePackedInt(2);
      stream.send();
      while (stream.readPacket())
      {
        // Holding the lock for the whole request means release in close never runs while a request
        // is being served. A packet that arrives after close is dropped.
        synchronized (this)
        {
          if (closed)
            break;
          byte code = stream.read();
          try
          {
            // Only request 2 and a failed open end the loop through serve.
            if (!serve(code))
              break;
          }
          catch (SQLException ex)
          {
            // SQL and runtime errors become an error reply, and the connection goes on serving.
            // Only I/O errors and other throwables end it.
            handleError(ex);
          }
          catch (RuntimeException ex)
          {
            handleError(ex);
          }
        }
      }
    }
    catch (IOException ex)
    {
      // the client went away, or close() ended the wait for its next packet
    }
    catch (Throwable ex)
    {
      // A failure after close is an expected result of the socket closing, so it is not reported.
      if (!closed)
        server.dispatchStatus(1, this, server, ex);
    }
    finally
    {
      close();
    }
  }

  /**
   * Sends the error reply: status 66, the message and the SQLState. An error that is not an
   * SQLException is also reported to the server as a server error.
   */
  void handleError(Exception ex) throws IOException
  {
    String message = messageOf(ex);
    // The message is cut to 2000 characters.
    if (message.length() > 2000)
      message = message.substring(0, 2000);
    sendError(message, stateOf(ex, SqlState.GENERAL_ERROR));
    if (!(ex instanceof SQLException))
      server.dispatchStatus(1, this, server, ex);
  }

  private static String messageOf(Exception ex)
  {
    // Falls back to toString when the exception has no message.
    return ex.getMessage() == null ? ex.toString() : ex.getMessage();
  }

  /** The SQLState of an SQLException that has one, else dflt. */
  private static String stateOf(Exception ex, String dflt)
  {
    String state = ex instanceof SQLException ? ((SQLException) ex).getSQLState() : null;
    return state == null ? dflt : state;
  }

  /** The error reply: status 66, the message and the SQLState. */
  private void sendError(String message, String state) throws IOException
  {
    stream.writeReq((byte) 66);
    stream.writeStringNoEx(message);
    stream.writeStringNoEx(state);
    stream.send();
  }

  /** Answers one request; false when the connection ends after it. */
  private boolean serve(byte code) throws SQLException, IOException
  {
    // Every request except open needs the store connection. The connection is null before open and
    // after release.
    if (code != 1 && connection == null)
      SqlState.connectionHasBeenClosed();
    switch (code)
    {
      case 1:
        return open();
      case 2:
        release(); // before the reply: the client may open the store again right after it
        reply();
        return false;
      case RStatement.PREPARE:
        prepare();
        return true;
      case RStatement.SET_PARAMETER:
        setParameter();
        return true;
      case RStatement.CLEAR_PARAMETERS:
        statement(stream.readInt()).clearParameters();
        reply();
        return true;
      case RStatement.EXECUTE:
        execute();
        return true;
      case RStatement.CLOSE:
        closeStatement(stream.readInt());
        reply();
        return true;
      case 8:
        startResult();
        return true;
      case 9:
        fetchRows();
        return true;
      case 10:
        closeResult(stream.readInt());
        reply();
        return true;
      case 11:
      {
        Served served = result(stream.readInt());
        // findColumn is 1-based, and the client receives a 0-based index.
        int column = served.result.findColumn(stream.readString());
        stream.writeReq(OK);
        stream.writeInt(column - 1);
        stream.send();
        return true;
      }
      case 12:
        metaData(result(stream.readInt()));
        return true;
      case 13:
        databaseMetaData(stream.read());
        return true;
      case 14:
        connection.setAutoCommit(stream.readBoolean());
        reply();
        return true;
      case 15:
        stream.writeReq(OK);
        stream.writeBoolean(connection.getAutoCommit());
        stream.send();
        return true;
      case 16:
        connection.setReadOnly(stream.readBoolean());
        reply();
        return true;
      case 17:
        stream.writeReq(OK);
        stream.writeBoolean(connection.isReadOnly());
        stream.send();
        return true;
      case 18:
        connection.commit();
        reply();
        return true;
      case 19:
        connection.rollback();
        reply();
        return true;
      case 20:
        sendBlob();
        return true;
      case 21:
        result(stream.readInt()).blob = null;
        reply();
        return true;
      case 23:
        connection.setTransactionIsolation(stream.readInt());
        reply();
        return true;
      case 24:
        stream.writeReq(OK);
        stream.writeInt(connection.getTransactionIsolation());
        stream.send();
        return true;
      default:
        SqlState.communicationFailure();
        return true;
    }
  }

  private void reply() throws IOException
  {
    stream.writeReq(OK);
    stream.send();
  }

  /**
   * Request 1: opens the store through a local connection. A store that cannot be opened is an
   * access error: the client gets the error reply, the listeners an event, and the connection
   * ends.
   */
  private boolean open() throws SQLException, IOException
  {
    String dbSpec = stream.readString();
    String user = stream.readString();
    String password = stream.readString();
    boolean readOnly = stream.readBoolean();
    int lockWaitTime = stream.readInt();
    String options = stream.readString();
    fileName = dbSpec;
    userName = user;
    Properties props = new Properties();
    // Properties rejects null values, so a missing user or password goes as an empty string.
    props.setProperty("user", user == null ? "" : user);
    props.setProperty("password", password == null ? "" : password);
    props.setProperty("readonly", String.valueOf(readOnly));
    props.setProperty("lockWaitTime", String.valueOf(lockWaitTime));
    // The part of options before the first ':' becomes readOnlyTxDelay; "30:x" gives "30". Options
    // with no ':' or starting with ':' set nothing.
    if (options != null && options.indexOf(':') > 0)
      props.setProperty("readOnlyTxDelay", options.substring(0, options.indexOf(':')));
    LConnection opened = new LConnection();
    try
    {
      opened.open(dbSpec, props);
    }
    catch (SQLException | RuntimeException ex)
    {
      // Reported with status 2, then the error reply is sent. The false return ends the
      // connection.
      server.dispatchStatus(2, this, server, ex);
      sendError(messageOf(ex), stateOf(ex, SqlState.UNABLE_TO_CONNECT));
      return false;
    }
    // Assigned only after a successful open, so a failed open leaves nothing to release.
    connection = opened;
    dataStoreConnection = opened.dataStoreConnection;
    stream.writeReq(OK);
    stream.writeInt(PROTOCOL_VERSION);
    stream.send();
    server.notifyConnected(this);
    return true;
  }

  // ---- statements (requests 3 to 7, see RStatement)

  private JdbcStatement statement(int id) throws SQLException
  {
    JdbcStatement statement = (JdbcStatement) statements.get(Integer.valueOf(id));
    if (statement == null)
      SqlState.statementClosed();
    return statement;
  }

  private void prepare() throws SQLException, IOException
  {
    int id = stream.readInt();
    String sql = stream.readString();
    // An existing id is closed, together with its results, and reused, so the client keeps its id.
    // If preparing the new SQL then fails, the id names no statement.
    if (id >= 0)
      closeStatement(id);
    else
      id = ++nextId;
    JdbcStatement statement = (JdbcStatement) connection.prepareStatement(sql);
    statements.put(Integer.valueOf(id), statement);
    stream.writeReq(OK);
    stream.writeInt(id);
    stream.send();
  }

  private void setParameter() throws SQLException, IOException
  {
    JdbcStatement statement = statement(stream.readInt());
    int index = stream.readInt();
    // Type 0 is a null, and no value follows it.
    int type = stream.read();
    Variant value = new Variant();
    if (type != 0)
      stream.readValue(type, value, null);
    if (type == 0 || value.isNull())
      statement.setNull(index, java.sql.Types.NULL);
    else
      switch (type)
      {
        case Variant.BYTE: statement.setByte(index, value.getByte()); break;
        case Variant.SHORT: statement.setShort(index, value.getShort()); break;
        case Variant.INT: statement.setInt(index, value.getInt()); break;
        case Variant.LONG: statement.setLong(index, value.getLong()); break;
        case Variant.FLOAT: statement.setFloat(index, value.getFloat()); break;
        case Variant.DOUBLE: statement.setDouble(index, value.getDouble()); break;
        case Variant.BIGDECIMAL: statement.setBigDecimal(index, value.getBigDecimal()); break;
        case Variant.BOOLEAN: statement.setBoolean(index, value.getBoolean()); break;
        case Variant.DATE: statement.setDate(index, value.getDate()); break;
        case Variant.TIME: statement.setTime(index, value.getTime()); break;
        case Variant.TIMESTAMP: statement.setTimestamp(index, value.getTimestamp()); break;
        case Variant.STRING: statement.setString(index, value.getString()); break;
        case Variant.OBJECT: statement.setObject(index, value.getObject()); break;
        // Types without a case of their own, such as streams, are set as bytes.
        default: statement.setBytes(index, value.getByteArray()); break;
      }
    reply();
  }

  private void execute() throws SQLException, IOException
  {
    int id = stream.readInt();
    JdbcStatement statement = statement(id);
    statement.setMaxRows(stream.readInt());
    // The statement's previous result stops being served under its id before the new execution.
    dropResultOf(id);
    boolean hasResult = statement.execute();
    int value;
    if (hasResult)
    {
      value = addResult((LResult) statement.getResultSet());
      ((Served) results.get(Integer.valueOf(value))).statementId = id;
    }
    else
      value = statement.getUpdateCount();
    stream.writeReq(OK);
    stream.writeBoolean(hasResult);
    stream.writeInt(value);
    stream.send();
  }

  private void dropResultOf(int statementId)
  {
    for (Enumeration e = results.keys(); e.hasMoreElements(); )
    {
      Object key = e.nextElement();
      if (((Served) results.get(key)).statementId == statementId)
        results.remove(key);
    }
  }

  private void closeStatement(int id) throws SQLException
  {
    dropResultOf(id);
    JdbcStatement statement = (JdbcStatement) statements.remove(Integer.valueOf(id));
    if (statement != null)
      statement.close();
  }

  // ---- results (requests 8 to 12, 20, 21)

  private int addResult(LResult result) throws SQLException
  {
    Served served = new Served();
    served.result = result;
    Column[] columns = result.getColumns();
    served.types = new int[columns.length];
    for (int i = 0; i < columns.length; i++)
      served.types[i] = wireType(columns[i].getDataType());
    int id = ++nextId;
    results.put(Integer.valueOf(id), served);
    return id;
  }

  /** The type a column goes as: the store's type, or a string for types the client cannot read. */
  private static int wireType(int type)
  {
    switch (type)
    {
      // These types go unchanged. Every other store type goes as 16, so the client only ever sees
      // the listed types.
      case 2: case 3: case 4: case 5: case 6: case 7: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 17: case 18:
        return type;
      default:
        return 16;
    }
  }

  private Served result(int id) throws SQLException
  {
    Served served = (Served) results.get(Integer.valueOf(id));
    if (served == null)
      SqlState.resultSetClosed();
    return served;
  }

  private void closeResult(int id) throws SQLException
  {
    Served served = (Served) results.remove(Integer.valueOf(id));
    if (served != null)
      served.result.close();
  }

  private void startResult() throws SQLException, IOException
  {
    Served served = result(stream.readInt());
    stream.writeReq(OK);
    // Reply: buffer size, column count, then one type byte per column.
    stream.writeInt(ROW_BUFFER_SIZE);
    stream.writeInt(served.types.length);
    for (int i = 0; i < served.types.length; i++)
      stream.write(served.types[i]);
    stream.send();
  }

  /**
   * Request 9: as many rows as fit in the row buffer, preceded by their count, negative for the
   * last batch. Long values go as blob locators that hold an index into this batch's blobs.
   */
  private void fetchRows() throws SQLException, IOException
  {
    Served served = result(stream.readInt());
    stream.read(); // 1 on the first fetch
    // Blob ids from the previous batch are no longer valid once this batch starts.
    served.blobs.removeAllElements();
    served.blob = null;
    stream.writeReq(OK);
    // Room for the 2-byte row count is reserved up front. The count is written there once it is
    // known.
    stream.ensureRoom(stream.getPosition() + 2);
    int at = stream.reserve(2);
    int count = 0;
    boolean last = false;
    // The count must fit in a short. The buffer is checked before each row, so a batch can run
    // past ROW_BUFFER_SIZE by one row.
    while (count < Short.MAX_VALUE && stream.getPosition() < ROW_BUFFER_SIZE)
    {
      if (!served.result.next())
      {
        last = true;
        break;
      }
      for (int i = 0; i < served.types.length; i++)
        writeValue(served, i + 1);
      count++;
    }
    // A final batch of 5 rows is sent with the count -5.
    stream.writeShortAt((short) (last ? -count : count), at);
    stream.send();
  }

  private void writeValue(Served served, int column) throws SQLException
  {
    LResult result = served.result;
    switch (served.types[column - 1])
    {
      // Each getter runs before nullWritten, because wasNull refers to the last value read.
      case Variant.BYTE: { byte v = result.getByte(column); if (!nullWritten(result)) stream.writeByte(v); break; }
      case Variant.SHORT: { short v = result.getShort(column); if (!nullWritten(result)) stream.writeShort(v); break; }
      case Variant.INT: { int v = result.getInt(column); if (!nullWritten(result)) stream.writeInt(v); break; }
      case Variant.LONG: { long v = result.getLong(column); if (!nullWritten(result)) stream.writeLong(v); break; }
      case Variant.FLOAT: { float v = result.getFloat(column); if (!nullWritten(result)) stream.writeFloat(v); break; }
      case Variant.DOUBLE: { double v = result.getDouble(column); if (!nullWritten(result)) stream.writeDouble(v); break; }
      case Variant.BIGDECIMAL: { BigDecimal v = result.getBigDecimal(column); if (!nullWritten(result)) stream.writeBigDecimal(v); break; }
      case Variant.BOOLEAN: { boolean v = result.getBoolean(column); if (!nullWritten(result)) stream.writeBoolean(v); break; }
      case Variant.DATE: { java.sql.Date v = result.getDate(column); if (!nullWritten(result)) stream.writeDate(v, null); break; }
      case Variant.TIME: { java.sql.Time v = result.getTime(column); if (!nullWritten(result)) stream.writeTime(v, null); break; }
      case Variant.TIMESTAMP: { java.sql.Timestamp v = result.getTimestamp(column); if (!nullWritten(result)) stream.writeTimestamp(v, null); break; }
      case Variant.STRING:
      {
        String v = result.getString(column);
        if (!nullWritten(result))
        {
          // The buffer allows 2 bytes per character plus 2, and _available gives the length
          // actually encoded.
          byte[] encoded = new byte[2 * v.length() + 2];
          StringEncoder encoder = new StringEncoder();
          encoder.encode(v, encoded, 0, encoded.length, false);
          writeBytes(served, encoded, encoder._available());
        }
        break;
      }
      case Variant.OBJECT:
      {
        Object v = result.getObject(column);
        if (!nullWritten(result))
        {
          try
          {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(v);
            out.close();
            writeBytes(served, bytes.toByteArray(), bytes.size());
          }
          catch (IOException ex)
          {
            SqlState.ioFailure(ex);
          }
        }
        break;
      }
      default:
      {
        byte[] v = result.getBytes(column);
        if (!nullWritten(result))
          writeBytes(served, v, v.length);
        break;
      }
    }
  }

  /** Writes the null header when the value just read was null. */
  private boolean nullWritten(LResult result)
  {
    if (!result.wasNull())
      return false;
    // The byte -64 replaces the value entirely; no length or data follows it.
    stream.write(-64);
    return true;
  }

  /** A value of length bytes: inline (short or medium form) or as a blob locator. */
  private void writeBytes(Served served, byte[] bytes, int length)
  {
    // Lengths 0 to 31 fit in one header byte, so 5 bytes go as header 37. Up to INLINE_LIMIT, the
    // header is 16 followed by a big-endian 2-byte length, so 300 bytes go as 16, 1, 44.
    if (length <= 31)
      stream.write(32 + length);
    else if (length <= INLINE_LIMIT)
    {
      stream.write(16);
      stream.write(length >> 8 & 0xFF);
      stream.write(length & 0xFF);
    }
    else
    {
      // Trimmed to the exact length, because sendBlob treats the array length as the blob's end.
      if (bytes.length != length)
      {
        byte[] exact = new byte[length];
        System.arraycopy(bytes, 0, exact, 0, length);
        bytes = exact;
      }
      served.blobs.addElement(bytes);
      // The locator holds header 12, the length packed from byte 1, and the blob's index in this
      // batch packed from byte 5. Only the used bytes are sent.
      byte[] locator = new byte[14];
      locator[0] = 12; // a blob header followed by the blob's id
      Packer.packInt(locator, 1, length);
      int size = 5 + Packer.packAsciiLong(locator, 5, served.blobs.size() - 1, true);
      stream.write(locator, 0, size);
      return;
    }
    stream.write(bytes, 0, length);
  }

  /**
   * Request 20: the next chunk of a blob of the last batch; the first request names it by its
   * locator, later ones continue it.
   */
  private void sendBlob() throws SQLException, IOException
  {
    Served served = result(stream.readInt());
    stream.readInt(); // start offset, always 0
    // false means the request names a new blob by its locator; true continues the current blob,
    // and continuing with no current blob is a failure.
    boolean open = stream.readBoolean();
    if (!open || served.blob == null)
    {
      if (!open)
      {
        stream.readInt(); // column
        byte[] locator = new byte[14];
        stream.read(locator, 0, locator.length);
        int id = (int) Packer.readBlobId(locator, 0);
        // Ids index only the blobs of the last batch fetched.
        if (id < 0 || id >= served.blobs.size())
          SqlState.communicationFailure();
        served.blob = (byte[]) served.blobs.elementAt(id);
        served.blobPosition = 0;
      }
      else
        SqlState.communicationFailure();
    }
    // A 20000-byte blob goes as 8192, 8192 and 3616 bytes, then 0 for any further request.
    int n = Math.min(BLOB_CHUNK, served.blob.length - served.blobPosition);
    stream.writeReq(OK);
    stream.write(served.blob, served.blobPosition, n);
    served.blobPosition += n;
    stream.send();
  }

  private void metaData(Served served) throws SQLException, IOException
  {
    ResultSetMetaData md = served.result.getMetaData();
    int count = md.getColumnCount();
    stream.writeReq(OK);
    stream.writeInt(count);
    for (int i = 1; i <= count; i++)
    {
      String name = md.getColumnName(i);
      String className = md.getColumnClassName(i);
      // Room is made for the whole entry before the 2-byte length is reserved. The estimate is 64
      // bytes plus 2 per character of the two strings.
      stream.ensureRoom(stream.getPosition() + 64 + 2 * (name.length() + className.length()));
      int at = stream.reserve(2);
      stream.writeStringDefault(name);
      stream.writeInt(served.types[i - 1]);
      stream.writeInt(md.getPrecision(i));
      stream.writeInt(md.getScale(i));
      // Flag bits: 1 read-only, 2 searchable, 4 currency, 8 nullable, 16 signed, 32
      // case-sensitive.
      int flags = (md.isReadOnly(i) ? 1 : 0) | (md.isSearchable(i) ? 2 : 0) | (md.isCurrency(i) ? 4 : 0)
          | (md.isNullable(i) == ResultSetMetaData.columnNullable ? 8 : 0) | (md.isSigned(i) ? 16 : 0)
          | (md.isCaseSensitive(i) ? 32 : 0);
      stream.writeInt(flags);
      stream.writeStringDefault(className);
      stream.writeLengthPrefix(at);
    }
    stream.send();
  }

  /** Request 13: the selector picks the DatabaseMetaData call (see RDatabaseMetaData). */
  private void databaseMetaData(int selector) throws SQLException, IOException
  {
    DatabaseMetaData md = connection.getMetaData();
    ResultSet rs = null;
    Object value = null;
    switch (selector)
    {
      // Selector 1 answers with the store name the client opened, not with a metadata call.
      case 1: value = fileName; break;
      case 2: value = md.getUserName(); break;
      case 3: value = Boolean.valueOf(md.isReadOnly()); break;
      case 4: value = md.getDatabaseProductVersion(); break;
      case 5: value = md.getSQLKeywords(); break;
      case 6: value = md.getNumericFunctions(); break;
      case 7: value = md.getStringFunctions(); break;
      case 8: value = md.getSystemFunctions(); break;
      case 9: value = md.getTimeDateFunctions(); break;
      case 10: value = md.getSearchStringEscape(); break;
      case 11: value = md.getExtraNameCharacters(); break;
      case 12: value = Integer.valueOf(md.getMaxRowSize()); break;
      case 13: rs = md.getTables(null, null, stream.readString(), null); break;
      case 14: rs = md.getTableTypes(); break;
      case 15: rs = md.getColumns(null, null, stream.readString(), stream.readString()); break;
      case 16: rs = md.getBestRowIdentifier(null, null, stream.readString(), 0, true); break;
      case 17: rs = md.getPrimaryKeys(null, null, stream.readString()); break;
      case 18: rs = md.getTypeInfo(); break;
      case 19: rs = md.getIndexInfo(null, null, stream.readString(), stream.readBoolean(), false); break;
      case 20: rs = md.getUDTs(null, null, stream.readString(), null); break;
      default: SqlState.notSupported();
    }
    // the arguments are read: the reply may now take the buffer
    stream.writeReq(OK);
    if (rs != null)
      stream.writeInt(addResult((LResult) rs));
    else if (value instanceof Boolean)
      stream.writeBoolean(((Boolean) value).booleanValue());
    else if (value instanceof Integer)
      stream.writeInt(((Integer) value).intValue());
    else
      stream.writeStringDefault((String) value);
    stream.send();
  }

  /**
   * Ends the connection: closes its results, statements and store connection and the socket, and
   * removes it from the server (which reports the disconnect).
   */
  final void close()
  {
    boolean first;
    // The flag is taken under a lock other than this one, so close can run while a request holds
    // this. Only the first call releases anything.
    synchronized (results)
    {
      first = !closed;
      closed = true;
    }
    if (first)
    {
      // The socket is closed before waiting for the lock, so the serving thread leaves its read
      // and gives the lock up.
      stream.close(); // ends a wait for the client's next packet
      synchronized (this)
      {
        release();
      }
    }
    // Called on every close, not only the first.
    server.removeConnection(this);
  }

  /** Closes the results, the statements and the store connection. */
  private void release()
  {
    // Close failures are ignored, so one failing result, statement or connection does not keep the
    // others open.
    for (Enumeration e = results.elements(); e.hasMoreElements(); )
      try
      {
        ((Served) e.nextElement()).result.close();
      }
      catch (Exception ex)
      {
      }
    results.clear();
    for (Enumeration e = statements.elements(); e.hasMoreElements(); )
      try
      {
        ((JdbcStatement) e.nextElement()).close();
      }
      catch (Exception ex)
      {
      }
    statements.clear();
    if (connection != null)
      try
      {
        connection.close();
      }
      catch (Exception ex)
      {
      }
    // Left null, so any later request except open fails with connection closed.
    connection = null;
    dataStoreConnection = null;
  }
}
