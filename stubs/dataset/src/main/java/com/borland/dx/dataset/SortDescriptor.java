// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * The order of a data set or index: an optional index name, the key columns with per-key
 * descending flags, and whether the whole sort is descending, unique or case-insensitive.
 */
public class SortDescriptor {
  private final String indexName;
  private final String[] keys;
  private final boolean[] descending;
  private final boolean caseInsensitive;
  private final boolean unique;
  private final boolean descend;
  private final boolean primary;
  private final String localeName;

  public SortDescriptor(String[] keys) {
    this(null, keys, null, false, false, null);
  }

  public SortDescriptor(String indexName, String[] keys, boolean[] descending,
                        boolean caseInsensitive, boolean unique, String localeName) {
    this(indexName, keys, descending, caseInsensitive, unique, false, false, localeName);
  }

  /** options: bit 1 case insensitive, bit 2 unique, 0xe primary (unique too); per-key descending. */
  public SortDescriptor(String indexName, String[] keys, boolean[] descending, String localeName,
                        int options) {
    this(indexName, keys, descending, (options & 1) != 0, (options & 2) != 0, false,
         (options & 0xe) == 0xe, localeName);
  }

  private SortDescriptor(String indexName, String[] keys, boolean[] descending,
                         boolean caseInsensitive, boolean unique, boolean descend,
                         boolean primary, String localeName) {
    this.indexName = indexName;
    this.keys = keys;
    this.descending = descending;
    this.caseInsensitive = caseInsensitive;
    this.unique = unique;
    this.descend = descend;
    this.primary = primary;
    this.localeName = localeName;
  }

  public String getIndexName() { return indexName; }

  public String[] getKeys() { return keys; }

  public boolean isDescending() { return descend; }

  /** The key's own flag, or the whole sort's when there are no per-key flags. */
  public boolean isDescending(int key) {
    return descending != null && key < descending.length ? descending[key] : descend;
  }

  public boolean isCaseInsensitive() { return caseInsensitive; }

  public boolean isUnique() { return unique; }

  public boolean isPrimary() { return primary; }

  public String getLocaleName() { return localeName; }
}
