package com.borland.datastore.jdbc;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the status log files of DataStoreServer: the log name followed by its number (digits
 * only, so the number always parses).
 */
public class LogFileFilter implements FilenameFilter
{
  private int prefixLength;

  public LogFileFilter(int prefixLength)
  {
    this.prefixLength = prefixLength;
  }

  public boolean accept(File dir, String name)
  {
    // Only the digits after the prefix are checked: a bare prefix is rejected, and at most ten
    // digits may follow.
    if (!name.startsWith(DataStoreServer.SERVER_LOG_NAME) || name.length() <= prefixLength
        || name.length() > prefixLength + 9 + 1)
      return false;
    for (int i = prefixLength; i < name.length(); i++)
      if (!Character.isDigit(name.charAt(i)))
        return false;
    return true;
  }
}
