package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Holds the localized messages of the store engine, loaded from ResTable: bundle for the engine's
 * own messages, messages for the data set loader's (both come from the one table).
 */

class Res {
  static final StringArrayResourceBundle bundle;
  static final StringArrayResourceBundle messages;

  static {
    bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.ResTable");
    // Both names are one object, so a message number gives the same string through either.
    messages = bundle;
  }
}
