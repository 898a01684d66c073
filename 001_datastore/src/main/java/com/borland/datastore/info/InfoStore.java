package com.borland.datastore.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A licence file: lines of the form <code>name=value</code> (or <code>name: value</code>), such as
 * <code>Name</code>, <code>Company</code> and one <code>Key</code> line per key string. Blank lines
 * and lines starting with <code>#</code> are skipped; names are compared without regard to case.
 * <p>
 * The key strings are read and kept as they are (getValue("Key") gives the first), but a key string
 * only counts once it is proven genuine, and this store has no means to prove one: getKeys gives no
 * key, whatever the file holds.
 */
public final class InfoStore
{
  private File file;
  // {name, value} pairs in file order; a name may occur more than once (Key)
  private final ArrayList entries = new ArrayList();

  public void setFile(File file)
  {
    this.file = file;
  }

  /**
   * Reads the file set by setFile; the entries read before are dropped.
   * @throws java.io.FileNotFoundException when there is no file (or none was set)
   */
  public void read()
    throws IOException
  {
    // Entries are cleared before the file check, so a failed read never leaves the entries of an
    // earlier file behind.
    entries.clear();
    if (file == null)
      throw new java.io.FileNotFoundException();
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '#')
          continue;
        int equals = line.indexOf('=');
        int colon = line.indexOf(':');
        // The separator is whichever of '=' and ':' comes first, so "Url: a=b" gives name "Url"
        // and value "a=b".
        int split = equals == -1 ? colon : (colon == -1 ? equals : Math.min(equals, colon));
        // A line with no separator (-1) or with an empty name (0) is skipped.
        if (split <= 0)
          continue;
        // Repeated names are kept in file order, so every Key line stays; getValue only sees the
        // first of them.
        entries.add(new String[] { line.substring(0, split).trim(), line.substring(split + 1).trim() });
      }
    }
    finally
    {
      in.close();
    }
  }

  /** The value of the first entry of this name, or null when the file has none. */
  public String getValue(String name)
  {
    for (int i = 0; i < entries.size(); i++)
    {
      String[] entry = (String[])entries.get(i);
      // A null name matches no entry, so getValue(null) gives null.
      if (entry[0].equalsIgnoreCase(name))
        return entry[1];
    }
    return null;
  }

  /**
   * The genuine keys of the product. A key string can only be taken as a key once it is proven
   * genuine, and nothing here can prove that, so the list is always empty: no key string, setting,
   * date or class makes the store licensed.
   */
  public Key[] getKeys(int productId)
  {
    // This is always an empty array, whatever the product id or the file read; it is a new array
    // on each call.
    return new Key[0];
  }
}
