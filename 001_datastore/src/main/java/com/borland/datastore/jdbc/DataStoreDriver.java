package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This driver supports a data connection in local mode
 * (driver understands url's beginning with "jdbc:borland:dslocal:") or
 * remote mode (driver understands url's beginning with "jdbc:borland:dsremote:")
 * The class files for the local driver and Remote driver can be loaded at runtime.
 * If the Local and Remote driver both accept the url for a connection, the remote
 * driver wins.
 * <p>
 * The connection itself is implemented by com.borland.datastore.jdbc.LConnection or
 * com.borland.datastore.jdbc.RConnection, loaded on request.
 */

public class DataStoreDriver implements Driver {

  private static ClassLoader classLoader;
  private static boolean registered;

  static {
    // Loading the class creates an instance, which registers it with DriverManager once.
    DataStoreDriver.load();

  }

  /**
   * Strip the first prefix on a well-formed URL, used to find the connect string
   */

  public final String getConnectName(String url, boolean remote) {
    // Assumes the URL already passed checkURL; a shorter URL makes substring throw.
    return url.substring((remote ? URL_START_REMOTE : URL_START_LOCAL).length());
  }

  static final int REMOTE_MODE = 1;
  static final int LOCAL_MODE = 0;
  private static final String LOCAL_CONNECTION_CLASS = "com.borland.datastore.jdbc.LConnection";
  private static final String REMOTE_CONNECTION_CLASS = "com.borland.datastore.jdbc.RConnection";
  private Class localConnection;
  private Class remoteConnection;
  public static final String URL_START_LOCAL = "jdbc:borland:dslocal:";
  public static final String URL_START_REMOTE = "jdbc:borland:dsremote:";

  /**
   * Loads a class through the class loader of DataStoreDriver, if known.
   */

  private final Class loadConnectionClass(String className) throws Exception {
    return (classLoader == null) ? Class.forName(className) : classLoader.loadClass(className);
  }

  private final boolean ensureConnectionClass(String url, boolean remote) {
    String urlStart = remote ? URL_START_REMOTE : URL_START_LOCAL;
    // The prefix comparison ignores case. The connection class is loaded once and cached; a load
    // failure makes the URL count as not accepted.
    if (url.length() < urlStart.length() || !urlStart.equalsIgnoreCase(url.substring(0, urlStart.length()))) {
      return false;
    }
    Class connectionClass = remote ? remoteConnection : localConnection;
    if (connectionClass != null) {
      return true;
    }
    try {
      if (remote) {
        remoteConnection = loadConnectionClass(REMOTE_CONNECTION_CLASS);
      } else {
        localConnection = loadConnectionClass(LOCAL_CONNECTION_CLASS);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @return 1 if it's a remote URL and the remote connect class could be loaded;
   * -1 if it's a local URL and the local connect class could be loaded; 0 if neither
   * class could be loaded or the URL did not start with the correct
   * prefix (URL_START_REMOTE or URL_START_LOCAL)
   */
  public final int checkURL(String url) {
    // The remote prefix is tried first, so a remote match is returned before local is considered.
    // The value 0 (LOCAL_MODE) means no match, not local; local is -1.
    if (url == null) {
      return LOCAL_MODE;
    } else if (ensureConnectionClass(url, true)) {
      return REMOTE_MODE;
    } else if (ensureConnectionClass(url, false)) {
      return -REMOTE_MODE;
    }
    return LOCAL_MODE;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public int getMinorVersion() {
    return 0;
  }

  public int getMajorVersion() {
    return 3;
  }

  /**
   * Values here are only the advertised defaults; nothing in this class reads them back.
   */
  public DriverPropertyInfo[] getPropertyInfo(String myURL, Properties props) {
    DriverPropertyInfo[] arr = new DriverPropertyInfo[5];
    //
    //  request user name
    //
    arr[0] = new DriverPropertyInfo("user", null);
    arr[0].required = true;
    //
    //  request Password
    //
    arr[1] = new DriverPropertyInfo("password", null);
    //
    //  request Read Only
    //
    arr[2] = new DriverPropertyInfo("readonly", "false");
    //
    //  request Port Number
    //
    arr[3] = new DriverPropertyInfo("port", Integer.toString(DataStoreServer.DEFAULT_PORT));

    arr[4] = new DriverPropertyInfo("lockWaitTime", Integer.toString(10000));
    
    return arr;

  }

  public boolean acceptsURL(String myURL) {
    return checkURL(myURL) != LOCAL_MODE;
  }

  public Connection connect(String myURL, Properties props) throws SQLException {
    int mode = checkURL(myURL);
    // Per the Driver contract, a URL this driver does not accept yields null so DriverManager can
    // try other drivers.
    if (mode == LOCAL_MODE) {
      return null;
    }
    BConnection connection;
    try {
      connection = (BConnection) (mode > 0 ? remoteConnection.newInstance()
                                  : localConnection.newInstance());
      connection.open(getConnectName(myURL, mode > 0), props);
      return connection;
    } catch (Exception e) {
      SqlState.throwException(e);
      return null;
    }
  }

  public DataStoreDriver() {
    // Only the first instance registers; if registration throws, a later instance tries again. The
    // class loader is recorded so connection classes come from the same loader as this driver.
    if (!registered) {
      try {
        DriverManager.registerDriver(this);
        classLoader = this.getClass().getClassLoader();
        registered = true;
      } catch (SQLException e) {
        ;
      }
    }
  }

  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }

  public static final void load() {
    new DataStoreDriver();
  }

}
