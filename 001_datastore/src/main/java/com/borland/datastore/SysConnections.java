package com.borland.datastore;

// Column names of the connections system table.

public interface SysConnections {
  /**
   * Name of the system table these columns belong to.
   */
  String TABLE = "/SYS/CONNECTIONS";

  // The connection ID
  String ID = "id";
  // The last ID used
  String LAST_ID = "lastId";
  // The JDBC Driver Class.
  String DRIVER = "driver";
  // The Connection URL.
  String URL = "url";
  // The JDBC User Name.
  String USER_NAME = "username";
  // The Password.
  String PASSWORD = "password";
  // The User.Property= form of the user properties.
  String PROPERTIES = "properties";
}
