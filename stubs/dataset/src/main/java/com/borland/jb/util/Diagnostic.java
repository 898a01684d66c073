// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.jb.util;

import java.io.PrintStream;

/** Where debug output goes. */
public class Diagnostic {
  public static PrintStream out = System.err;
}
