package com.borland.datastore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * This class is a file filter that lists the files in a directory whose names
 * start with a given prefix, ignoring case.
 */
class PrefixFileFilter implements FilenameFilter {
  /** the prefix to match. */
  private String prefix;


  /** query if 1 or more files match the prefix. */
  final boolean hasMatchingFiles(String dir, String matchName) {
    // The prefix is upper-cased because accept compares it against upper-cased names.
    String[] files = listMatchingFiles(dir, matchName.toUpperCase());
    return (files != null && files.length > 0);
  }


  /** Delete any files matching the given prefix */
  final void deleteMatchingFiles(String dir, String prefix) throws IOException {
    prefix = prefix.toUpperCase();
    String[] files = listMatchingFiles(dir, prefix);
    if (files != null)
      for (int i = 0; i < files.length; i++) {
        File f = new File(dir + File.separator + files[i]);
        f.delete();
      }
  }


  /**
   * The prefix must already be upper case. It is stored in a field, so concurrent calls on one
   * instance interfere.
   */
  final String[] listMatchingFiles(String dir, String prefix) {
    String[] fileList;
    this.prefix = prefix;
    File directory = new File(dir);
    // File.list returns null if dir is not a directory or cannot be read.
    fileList = directory.list(this);
    return fileList;
  }

  /**
   * Called by File.list.  It determines if the fileName starts with the
   * prefix string.
   */

  public final boolean accept(File f, String name) {
    return name.toUpperCase().startsWith(prefix);
  }

}
