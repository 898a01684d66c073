package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongColumnCodec extends FieldType {

  boolean compact;

  int decodeValue(int offset, Variant stamp) {
    if (isPresent(offset, stamp))
      stamp.setLong(readLong(offset));
    // The consumed size is the header-decoded length plus one for the tag byte.
    return blobStream + 1;
  }

  // Internal method to read a long for doing info on this column.
  // This assumes that this is always called after decoding the
  // header.

  long readLong(int offset) {
    // Positions the reader at the long value; it relies on blobStream having been set by header
    // decoding.
    reader.writeAt(offset, blobStream + 1);
    return Packer.unpackAsciiLong(reader.data, reader.offset);
  }

  int transcode(FieldType sourceType, byte from[], int sourceOffset, boolean ut,
                byte to[], int destOffset) {
    int length;
    if ((from[sourceOffset] & 0x80) == 0x80) {
      to[destOffset] = (byte)from[sourceOffset];
      length = 1;
    } else {
      long value = Packer.unpackAsciiLong(from, sourceOffset);
      // The value is repacked in the destination's own form instead of copying the source bytes.
      length = Packer.packAsciiLong(to, destOffset, value, false);
    }
    if ((flags & 2) != 0)
      return finishEncode(to, destOffset, length);
    return length;
  }

  // Encode a long into a buffer at the specified offset. It writes as many digits as necessary
  // to get the length right.

  int encodeValue(byte buffer[], int offset, Variant value) {
    // If this is a null record then get it
    if (value.isNull())
      return encodeNull(buffer, offset, value);
    // Otherwise try to encode the length
    if ((flags & 1) != 0) {
      blobStream = Packer.packAsciiLong(buffer, offset, value.getLong(), false);
      if ((flags & 2) != 0)
        return finishEncode(buffer, offset, blobStream);
      return blobStream;
    }
    return Packer.packAsciiLong(buffer, offset, value.getLong(), true);
  }

  // Returns how many bytes need to be read in order to deserialize this key

  int sizeOf(byte key[], int offset) {
    // The low five bits of the first byte hold the byte count of the value, plus one for that byte
    // itself.
    return (key[offset] & 0x1F) + 1;
  }

  // The maximum number of bytes that could be read in order to deserialize
  // this key.  (assuming a 64-bit value)

  int maxSize() {
    // One tag byte plus up to eight bytes for a 64-bit value.
    return 9;
  }
}
