package com.borland.datastore.info;

/**
 * Describes the licence of one product in words (see InfoDescriberRegistry).
 */
public interface InfoDescriber
{
  /** The text for the product licensed by this key. */
  String getDescription(Key key);

  /** The text when no key is at hand. */
  String getDescription();
}
