package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Holds the localized messages of the JDBC driver and server, loaded from ResTable.
 */

public class Res {
  static final StringArrayResourceBundle bundle;

  static {
    // Loaded once at class initialization; the bundle must be a StringArrayResourceBundle.
    bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.jdbc.ResTable");
  }
}
