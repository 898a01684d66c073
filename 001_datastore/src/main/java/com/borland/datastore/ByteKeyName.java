/*
 * Holds a name together with a byte array; both fields start null and are set directly by other
 * code.
 */
package com.borland.datastore;

final class ByteKeyName {
  String name;
  byte[] bytes;

  ByteKeyName() {
  }
}
