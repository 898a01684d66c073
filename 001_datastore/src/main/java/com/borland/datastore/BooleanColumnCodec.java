package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class BooleanColumnCodec extends FieldType {

  int writeValue(int offset, Variant value) {
    int tag = page.readAt(offset);
    if ((flags & 2) != 0) {
      // The two byte form (writeNullTag) keeps the state in the second byte.
      int state = page.readAt(offset + 1);
      tag = state == 0 ? 0xC0 : state == 1 ? 0x80 : state == 2 ? 0x60 : 0x20;
    }
    if ((tag & 0x80) != 0) {
      // Both top bits set is an assigned null; only the top bit set is an unassigned null.
      if ((tag & 0xC0) == 0xC0) {
        value.setAssignedNull();
      } else {
        value.setUnassignedNull();
      }
    } else {
      // Bit 0x40 holds the value and bit 0x20 marks a present non-null value.
      value.setBoolean((tag & 0x40) != 0);
    }
    return getMaxSize();
  }

  // Encodes a boolean or null value. If the format writes NULL tags
  // the two byte form is written.

  int encodeVariant(byte buffer[], int offset, Variant value) {
    if (value.isNull())
      buffer[offset] = (byte)Packer.packNull(value);
    else
      buffer[offset] = (byte)(0x20 | (value.getBoolean() ? 0x40 : 0));
    // If this supports NULL tag writes then write one out
    if ((flags & 2) != 0) {
      return writeNullTag(buffer, offset, buffer[offset]);
    }
    return 1;
  }

  // This will always return either 1 or 2 depending on whether it
  // writes null tags or not.

  int getEncodedLength(byte buffer[], int offset) {
    if ((flags & 2) != 0)
      return 2;
    return 1;
  }

  int getMaxSize() {
    if ((flags & 2) != 0)
      return 2;
    return 1;
  }

  // This is a simple helper to write the two byte NULL tag form of a value.

  private final int writeNullTag(byte buffer[], int offset, byte tag) {
    // The second byte encodes the four states: 0 assigned null, 1 unassigned null, 2 true, 3
    // false.
    buffer[offset] = 33;
    // There are four conditions that must be tested. First test for MSB
    if ((tag & 0x80) == 0x80) {
      // Test for all bits set
      if (tag == (byte)0xC0)
        buffer[offset + 1] = 0;
      else
        buffer[offset + 1] = 1;
    } else if ((tag & 0x40) != 0)
      buffer[offset + 1] = 2;
    else
      buffer[offset + 1] = 3;
    return 2;
  }

  int copyTo(FieldType sourceType, byte from[], int sourceOffset, boolean descending,
                byte to[], int destOffset) {
    byte tag = from[sourceOffset];
    // If this requires NULL tag writes always write out the most
    // accurate possible length
    if ((flags & 2) != 0) {
      // When flag 2 is set the output is always two bytes, matching getEncodedLength and getMaxSize.
      return writeNullTag(to, destOffset, tag);
    }
    // Write out the tag unchanged
    to[destOffset] = tag;
    return 1;
  }
}
