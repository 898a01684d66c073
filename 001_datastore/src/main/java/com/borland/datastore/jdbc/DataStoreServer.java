package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * DataStoreServer is a TCP/IP socket server, providing remote access
 * to one or more datastore files.
 * <br>
 * <b>Instantiating and starting a DataStoreServer in your app</b><br>
 * A server is instantiated with defaults on the default port and ready to
 * start, generally allowing its use with no adjustments necessary.
 * <br>
 * Only the start() (and shutdown() when needed), methods are necessary in most
 * cases. For a main() to simply kick off a default instance:<br>
 * <pre>
 * <b>Example:</b>
 *   public static void main(String[] args) {
 *     DataStoreServer server = new DataStoreServer();
 *     server.start();
 *   }
 * </pre>
 * Note: the start() method used, will start the server on a separate thread.
 *
 * For more elaborate use, the "accessors" below can be used to fine tune
 *   your server's port, status reporting, status logging, etc.
 */
public class DataStoreServer implements Designable, ServerStatusListener, Runnable
{
  /**
   * Width of the zero-padded number that ends every log file name, e.g.
   * "datastoreserver_log_0000000003".
   */
  private static final int LOG_NUMBER_WIDTH = 10;
  public static final String SERVER_LOG_NAME = "datastoreserver_log_";
  public static final int DEFAULT_PORT = 2508;

  /**
   * When set, the server writes its status events to log files in the
   * status log directory.
   */
  private boolean logStatusEvents;

  private int soTimeout;
  private boolean shuttingDown;
  private int port = DEFAULT_PORT;
  private Throwable lastError;
  private EventMulticaster listeners;
  private Vector connections = new Vector();
  private File logFile;
  private PrintWriter logWriter;
  /**
   * Bit mask of reported status codes: 1 server errors, 2 access errors, 4 connect/disconnect.
   * Only server errors are reported by default.
   */
  private int reportFlags = 1;
  private String tempDir;
  private Thread serverThread;
  private ServerSocket serverSocket;
  private String statusLogDir;
  /**
   * Size in bytes above which serverStatusMessage moves on to the next numbered log file.
   */
  private int maxLogSize = 50000;

  /**
   * Property provided to aid in controlling/determining system thread access/usage
   * issues.
   * @return boolean Returns true if this Server's thread is running/"alive"; false if not.
   */
  public final boolean isAlive() {
    // False before start() has ever been called, because no thread exists yet.
    return serverThread == null ? false : serverThread.isAlive();
  }

  /** getSoTimeout
   * Returns the accept timeout in milliseconds used by the server socket.
   * A timeout of zero waits indefinitely.
   * @return int
   * @throws IOException
   */
  public synchronized int getSoTimeout() throws IOException {
    return soTimeout;
  }

  /**
   * setSoTimeout
   * Sets the accept timeout in milliseconds that the server socket is given
   * when the server is started. A timeout of zero waits indefinitely.
   * @param timeout int The accept timeout in milliseconds.
   */
  public synchronized void setSoTimeout(int timeout) {
    soTimeout = timeout;
  }

  /**
   * Starts the server listening (once the Server object has been instantiated).
   * <code>start()</code> creates a thread and a
   * <code>ServerSocket</code> instance using the instance's socket port, and
   * starts accepting new connections from clients.
   * <p>
   * Application	developers must ensure that the DataStore Server is shut down
   * (via <code>shutdown()</code>
   * prior to closing out the the program, else a new process may be required
   * to terminate the thread that is running the server.
   * @see #shutdown
   * @see #run()
   */
  public synchronized void start() {
    if (serverSocket == null) {
      shuttingDown = false;
      lastError = null;
      serverThread = new Thread(this, "DataStoreServer");
      serverThread.start();  // launches server access
      // run() assigns serverSocket as soon as it is open. If opening fails, run() sets lastError
      // but never notifies, so start() sees the error at its next one-second poll. Interrupts are
      // ignored and waiting continues.
      while (serverSocket == null) { // wait until the server thread opened its socket or failed
        synchronized (connections) {
          if (lastError != null)
            throw new RuntimeException(lastError.getMessage());
          else {
            try {
              connections.wait(1000);
            }
            catch (InterruptedException e) {}
          }
        }
      }
    }
  }

  /**
   * Returns the log file with the highest numeric suffix in the status log directory, or the
   * ...0000000000 file when there is none. A suffix that does not parse throws
   * NumberFormatException, which openLogWriter reports.
   */
  private final File findLatestLogFile() throws Exception {
    File file = new File(getStatusLogDir()); // default logging dir
    file.mkdirs();
    int cutoff = SERVER_LOG_NAME.length();
    if (file != null) {
      String[] fileNames = file.list(new LogFileFilter(cutoff));
      if (fileNames == null || fileNames.length == 0)
        file = new File(file, SERVER_LOG_NAME + "0000000000");
      else {
        int n = fileNames.length;
        String select = fileNames[0];
        for (int i = 1; i < n; i++)
          if (Integer.parseInt(fileNames[i].substring(cutoff)) > Integer.parseInt(select.substring(cutoff)))
            select = fileNames[i];
        file = new File(file, select);
      }
    }
    return file;
  }

  /**
   * The fields are cleared in finally, so a failing close still leaves the writer closed as far as
   * this class is concerned.
   */
  private final synchronized void closeLogWriter() {
    if (logWriter != null) {
      try {
        logWriter.close();
      }
      finally {
        logWriter = null;
        logFile = null;
      }
    }
  }

  private final void openLogWriter() {
    if (logWriter == null) {
      try {
        logFile = findLatestLogFile();
        if (logFile != null)
          logWriter = new PrintWriter(new FileOutputStream(logFile.getPath(), true));
      }
      catch (Exception ex) {
        // Code 6 is used as a mask, so it is reported when either access errors (2) or connect
        // reporting (4) is enabled.
        dispatchStatus(6, null, this, ex);
        logWriter = null;
        logFile = null;
      }
    }
  }

  /**
   * Returns whether Server is reporting connect/disconnect messages.
   * @return boolean true if Server is reporting connect/disconnect messages.
   */
  public final boolean isReportConnect() {
    return (reportFlags & 4) != 0;
  }

  /**
   * Sets whether Server is reporting connect/disconnect messages.
   * @param reportConnect boolean <code>true</code> if Server is to report
   * connect/disconnect messages; otherwise <code>false</code>.
   */
  public final void setReportConnect(boolean reportConnect) {
    setReportFlag(4, reportConnect);
  }

  /**
   * Returns whether Server reports remote access errors such as insufficient
   * privileges, user name/password not provided, user name/password invalid,
   * and so forth.
   */
  public final boolean isReportConnectError() {
    return (reportFlags & 2) != 0;
  }

  /**
   * Sets whether Server reports remote access errors.
   * @see #isReportConnectError
   */
  public final void setReportConnectError(boolean reportConnectError) {
    setReportFlag(2, reportConnectError);
  }

  /**
   * Returns whether Server reports exceptions. The default is
   * <code>true</code>.
   */
  public final boolean isReportServerError() {
    return (reportFlags & 1) != 0;
  }

  /**
   * Sets whether Server reports exceptions. To leave this value false is
   * potentially dangerous and should be done with caution and understanding
   * since <i>ignoring errors may cause the application developer to overlook
   * situations that could destroy a datastore</i>.
   */
  public final void setReportServerError(boolean reportServerError) {
    setReportFlag(1, reportServerError);
  }

  /**
   * Sets or clears the given bit in reportFlags, leaving the other bits unchanged.
   */
  private final void setReportFlag(int source, boolean flag) {
    if (flag)
      reportFlags |= source;
    else
      reportFlags &= ~source;
  }

  /**
   * Returns a <code>Vector</code> of <code>ServerConnection</code>
   * objects.
   */
  public final Vector getServerConnections() {
    // Returns a shallow copy, so callers can iterate while connections are added or removed.
    return (Vector) connections.clone();
  }

  /**
   * Closes all server connections and associated datastores.
   */
  public final void closeConnections() {
    // Each close() must remove its connection from the vector; otherwise element 0 never changes
    // and this loop never ends.
    while (connections.size() > 0)
      ((ServerConnection) connections.elementAt(0)).close();
  }

  /**
   * The status code doubles as a bit mask. The event is dispatched only when a listener exists and
   * one of the code's bits is set in reportFlags.
   */
  final void dispatchStatus(int code, ServerConnection sc, Object info, Throwable e) {
    if (listeners != null && (reportFlags & code) != 0)
      listeners.dispatch(new ServerStatusEvent(code, sc, info, e));
  }

  /*
   * Thread implementation: Listens for new client connections on this Server's
   * server socket.
   */
  public void run() {
    boolean didAddServerStatusListener = false;
    try {
      // Assigning serverSocket here is what releases start(). Every failure from here on is
      // recorded in lastError by the catch below.
      serverSocket = new ServerSocket(port);
      if (isLogStatusEvents()) {
        addServerStatusListener(this);
        didAddServerStatusListener = true;
        openLogWriter();
      }
      // With a nonzero timeout, accept() throws InterruptedIOException periodically. The inner
      // catch swallows it and accepts again.
      serverSocket.setSoTimeout(soTimeout);
      // Wakes start(), which waits on this same monitor.
      synchronized (connections) {
        connections.notifyAll();
      }
      for (;;) {

        try {
          Socket s = serverSocket.accept();
          // shutdown() sets the flag and then connects a throwaway client only to unblock
          // accept(). That socket is closed and never served.
          if (shuttingDown) { // shutdown() invoked to connect/accept a dummy client
            if (s != null)
              s.close();
            break;
          }
          new ServerConnection(new Stream(s), this, tempDir);
        }
        catch (InterruptedIOException e) {
          continue;
        }
      }
      // serverSocket is cleared last: start() treats null as "not running", and shutdown() treats
      // non-null as "running".
      serverSocket.close();
      closeConnections(); // before the log closes, so their disconnects are logged
      if (didAddServerStatusListener) {
        removeServerStatusListener(this);
        didAddServerStatusListener = false;
        closeLogWriter();
      }
      serverSocket = null;
    }
    catch (Throwable e) {
      lastError = e;
      if (serverSocket != null) {
        try {
          serverSocket.close();
        }
        catch (IOException ex) {
        }
      }
      serverSocket = null;
      // Reported only when server errors are enabled in reportFlags.
      dispatchStatus(1, null, this, e);
      closeConnections();
      if (didAddServerStatusListener) {
        removeServerStatusListener(this);
        didAddServerStatusListener = false;
        closeLogWriter();
      }
    }
  }

  final void removeConnection(ServerConnection sc) {
    // The disconnect event is sent only when the connection was actually in the vector, so
    // removing it twice reports it once.
    if (connections.removeElement(sc) &&
        listeners != null && isReportConnect()) {
      listeners.dispatch(new ServerStatusEvent(5, sc, this, null));
    }
  }

  final void notifyConnected(ServerConnection sc) {
    if (listeners != null && isReportConnect()) {
      listeners.dispatch(new ServerStatusEvent(4, sc, this, null));
    }
  }

  final void addConnection(ServerConnection sc) {
    connections.addElement(sc);
  }

  /**
   * Method is called to write a message in a status
   * log file describing various states of the server in its operation.
   * @param event ServerStatusEvent provides the detail to be logged
   * about the current status of a server connection.
   */
  public final synchronized void serverStatusMessage(ServerStatusEvent event) {
    // Does nothing unless status logging opened a writer. Each entry is one line of five quoted
    // fields: message, time, user, host and file name.
    if (logWriter != null) {
      String message = "";
      switch (event.getStatusCode()) {
        case 4: { // connect
          message = Res.bundle.getString(36);
          break;
        }
        case 5: { // disconnect
          message = Res.bundle.getString(37);
          break;
        }
        case 2: { // access error
          message = Res.bundle.getString(38);
          break;
        }
        case 1: { // server error
          message = Res.bundle.getString(39);
          break;
        }
        default: {
          message = "<Unknown>";
        }
      }
      logWriter.print("\"" + message + "\"");
      logWriter.print(" \"" + (new Date(System.currentTimeMillis())) + "\"");
      ServerConnection sc = event.getServerConnection(); // null for the server's own events
      logWriter.print(" \"" + (sc == null ? "" : sc.getUserName()) + "\"");
      logWriter.print(" \"" + (sc == null ? "" : sc.getInetAddress().getHostName()) + "\"");
      logWriter.println(" \"" + (sc == null ? "" : sc.getFileName()) + "\"");
      // Flushing first makes logFile.length() below include this entry.
      logWriter.flush(); // ensure that all info is/was flushed...

      // switch to the next numbered log file once the current one is full
      if (logFile.length() > maxLogSize) {
        // Example: a path ending in 0000000041 yields 41 + 1 = 42, padded back to 0000000042. On
        // any failure the fields are cleared and logging stops for the rest of the run.
        try {
          logWriter.close();
          String filepath = logFile.getPath();
          // Takes the last LOG_NUMBER_WIDTH characters of the full path, so every log file name
          // must end in exactly that many digits.
          String postfix = String.valueOf(Integer.parseInt(filepath.substring(filepath.length() - LOG_NUMBER_WIDTH)) + 1);
          while (postfix.length() < LOG_NUMBER_WIDTH) {
            postfix = "0" + postfix;
          }
          logFile = new File(logFile.getParent(), SERVER_LOG_NAME + postfix);
          logWriter = new PrintWriter(new FileOutputStream(logFile.getPath(), true));

        }
        catch (Exception ex) {
          logWriter = null;
          logFile = null;
        }
      }
    }
  }

  /**
   * Shuts down the server after giving the server an opportunity to clean up database file
   * locks, and so forth. The Java VM can shut down normally as soon as
   * all non-daemon threads such as the main() thread, complete normally.
   * @see #start()
   */
  public final void shutdown() {
    // Does nothing unless the server socket is open.
    if (serverSocket != null) {
      shuttingDown = true;
      try {
        // The flag must be set before this connect, so that the accept() it wakes sees the flag.
        new Socket("localhost", port).close(); // force shuttingDown check
      }
      catch (IOException ex) {
      }
      try {
        // Waits until run() has closed the socket, the log and all connections.
        serverThread.join();
      }
      catch (InterruptedException ie) {
      }
    }
  }

  /** Get the value of property logStatusEvents
   * Method isLogStatusEvents
   * @return boolean Property controlling logging of all server event status.
   */
  public boolean isLogStatusEvents() {
    return logStatusEvents;
  }

  /** Set the value of property logStatusEvents
   * Method setLogStatusEvents
   * @param newLogStatusEvents boolean Property controlling logging of all server event status.
   */
  public void setLogStatusEvents(boolean newLogStatusEvents) {
    logStatusEvents = newLogStatusEvents;
  }

  /** Get the value of property logDir
   * Method getStatusLogDir
   * @see #setStatusLogDir
   * @return String The directory of the status log files; when unset, the
   * .jdatastore4 directory in the user's home directory.
   */
  public String getStatusLogDir() {
    // Both null and an empty string fall back to the .jdatastore4 directory under user.home.
    return (statusLogDir == null || statusLogDir.length() == 0) ?
        System.getProperties().getProperty("user.home") + File.separator +
        ".jdatastore4" :
        statusLogDir;
  }

  /** Set the value of property logDir
   * Method setStatusLogDir
   * @param newLogDir String The directory of the status log files.
   * @see #getStatusLogDir
   */
  public void setStatusLogDir(String newLogDir) {
    statusLogDir = newLogDir;
  }

  /** Get the value of property tempDir
   * Method getTempDir
   * @see #setTempDir
   * @return String The temporary directory handed to new server connections.
   */
  public String getTempDir() {
    return tempDir;
  }

  /** Set the value of property tempDir
   * Method setTempDir
   * @param newTempDir String The temporary directory handed to new server
   * connections.
   * @see #getTempDir
   */
  public void setTempDir(String newTempDir) {
    tempDir = newTempDir;
  }

  /**
   * Stops a listener object from responding to server events (such as
   * a serverStatusMessage()) by removing it from the event multicaster list.
   * <p>
   *
   * @see #serverStatusMessage(ServerStatusEvent ssEvent)
   */
  public final void removeServerStatusListener(ServerStatusListener ssl) {
    listeners = EventMulticaster.remove(listeners, ssl);
  }

  /**
   * Allows a listener object to respond to given server events (such as
   * a serverStatusMessage()) by adding it to the event multicaster list.
   * <p>
   *
   * @see #serverStatusMessage(ServerStatusEvent ssEvent)
   */
  public final void addServerStatusListener(ServerStatusListener ssl) {
    listeners = EventMulticaster.add(listeners, ssl);
  }

  /** Set the port of the DataStore Server. This identifies specifically the
   * socket port on which the server is expected to start/run.
   * @param newPort int
   */
  public void setPort(int newPort) {
    port = newPort;
  }

  /** Identifies the port setting for the Server (instance).
   * Method getPort
   * @return int The port on which this server instance will listen for service requests at its start.
   */
  public int getPort() {
    return port;
  }

  /** Default Constructor of a DataStore Server. */
  public DataStoreServer() {
  }

  /**
   * Runs a server until it is stopped (its shutdown also runs on the JVM's shutdown). Arguments:
   * port=N (default 2508), logStatusEvents=true|false, statusLogDir=DIR, reportConnect=true|false,
   * reportConnectError=true|false, tempDir=DIR.
   */
  public static void main(String[] args) {
    final DataStoreServer server = new DataStoreServer();
    for (String arg : args) {
      String key = arg.substring(0, arg.indexOf('=') + 1), value = arg.substring(key.length());
      if (key.equals("port="))
        server.setPort(Integer.parseInt(value));
      else if (key.equals("logStatusEvents="))
        server.setLogStatusEvents(Boolean.parseBoolean(value));
      else if (key.equals("statusLogDir="))
        server.setStatusLogDir(value);
      else if (key.equals("reportConnect="))
        server.setReportConnect(Boolean.parseBoolean(value));
      else if (key.equals("reportConnectError="))
        server.setReportConnectError(Boolean.parseBoolean(value));
      else if (key.equals("tempDir="))
        server.setTempDir(value);
      else
        throw new IllegalArgumentException(arg);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "DataStoreServer shutdown"));
    server.start();
  }

}
