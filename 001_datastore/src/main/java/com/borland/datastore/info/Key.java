package com.borland.datastore.info;

/**
 * A licence key of a product, as the licence information reads it: the features it grants
 * (edition in bits 0-3, connection level in bits 4-11, 0x20000000 for no connection limit), the
 * days a trial key has left, the key string and the product it is for.
 * <p>
 * Only a key proven genuine may stand behind this interface. Nothing in this tree can prove a key
 * string genuine, so nothing here implements it and InfoStore.getKeys never returns one.
 */
public interface Key
{
  /**
   * Edition in bits 0-3, connection level in bits 4-11, 0x20000000 for no connection limit;
   * features 0x35 gives edition 5 and level 3.
   */
  int getFeatures();

  int getDaysLeft();

  boolean isTrial();

  String getKey();

  int getProductId();
}
