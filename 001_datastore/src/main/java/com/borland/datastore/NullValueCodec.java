/*
 * Encodes a column whose values are always null: encoding writes no bytes and reports zero length,
 * and reading sets an unassigned null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A column that only ever stored nulls
 */
class NullValueCodec extends FieldType {
  int encodeVariant(byte[] bufferarg, int offset, Variant v) {return 0;}
  int getEncodedLength(byte[] bufferarg, int offset) {return 0;}
  int copyTo(FieldType o, byte[] bufferarg, int offset, boolean nullcheck,
               byte[] dest, int destOffset) {
    return 0;
  }
  int writeValue(int offset, Variant v) {v.setUnassignedNull(); return 0;}
  int getMaxSize() {return 0;}
}
