// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** Options of DataSet.locate; 0 finds the first row whose values equal the given ones. */
public class Locate {
  /** Strings match whatever the case of their letters. */
  public static final int CASE_INSENSITIVE = 1;
  /** The value of the last located column matches the start of a row's value. */
  public static final int PARTIAL = 2;
}
