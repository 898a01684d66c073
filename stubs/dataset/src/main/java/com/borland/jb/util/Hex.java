// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.jb.util;

/** The sixteen hex digits. */
public class Hex {
  public static final char[] chars = "0123456789ABCDEF".toCharArray();
}
