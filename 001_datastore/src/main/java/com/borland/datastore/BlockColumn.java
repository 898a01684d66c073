package com.borland.datastore;

import java.util.Locale;

/**
 * The name column of the directory: a string of at most size encoded bytes, with the codec flags
 * given and, when the store's version knows locales, a locale.
 */
class BlockColumn extends LocalizedStringEncoder
{
  int version;

  BlockColumn(int size, int flags, Locale locale, int version)
  {
    super(size, locale);
    // Set after super, so these flags replace any that the superclass constructor set.
    this.flags = flags;
    this.version = version;
  }
}
