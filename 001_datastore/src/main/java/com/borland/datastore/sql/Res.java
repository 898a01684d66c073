package com.borland.datastore.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Holds the localized messages of the SQL engine, loaded from ResTable.
 */

public class Res {
  static final StringArrayResourceBundle messages;

  static {
    // Loaded once when the class initializes. The cast requires the bundle to be a
    // StringArrayResourceBundle.
    messages = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.sql.ResTable");
  }
}
