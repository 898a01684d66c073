/*
 * Plain holder of page fields, linked to another Tx4 through next.
 */
package com.borland.datastore;

class Tx4 {
  int pageId;
  int refCount;
  AnchorCodec transaction;
  byte[] data;
  int lastUsed;
  Session page;
  Tx4 next;
}
