package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A column that only ever stored nulls
 */
class NullValueCodec extends FieldType {
  /**
   * Writes, skips and reads take no bytes; reads always give an unassigned null.
   */
  int writeValue(byte[] bufferarg, int offset, Variant v) {return 0;}
  int skipValue(byte[] bufferarg, int offset) {return 0;}
  int skipCopy(FieldType o, byte[] bufferarg, int offset, boolean nullcheck,
               byte[] dest, int destOffset) {
    return 0;
  }
  int readValue(int offset, Variant v) {v.setUnassignedNull(); return 0;}
  int getLength() {return 0;}
}
