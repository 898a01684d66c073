package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongColumnCodec extends FieldType {

  boolean compact;
  boolean unshifted;  // the value is kept as given, not shifted by the time zone offset

  int writeValue(int offset, Variant stamp) {
    if (fetchValue(offset, stamp))
      stamp.setLong(readLong(offset));
    // The consumed size is the header-decoded length plus one for the tag byte.
    return size + 1;
  }

  // Internal method to read a long for doing info on this column.
  // This assumes that this is always called after decoding the
  // header.

  long readLong(int offset) {
    // Positions the page at the long value; it relies on size having been set by header
    // decoding.
    page.writeAt(offset, size + 1);
    return Packer.unpackAsciiLong(page.data, page.offset);
  }

  int copyTo(FieldType sourceType, byte from[], int sourceOffset, boolean descending,
                byte to[], int destOffset) {
    int length;
    if ((from[sourceOffset] & 0x80) == 0x80) {
      to[destOffset] = from[sourceOffset];
      length = 1;
    } else {
      long value = Packer.unpackAsciiLong(from, sourceOffset);
      // The value is repacked in the destination's own form instead of copying the source bytes.
      length = Packer.packAsciiLong(to, destOffset, value, false);
    }
    if ((flags & FLAG_PACKED) != 0)
      return compressRun(to, destOffset, length);
    return length;
  }

  // Encode a long into a buffer at the specified offset. It writes as many digits as necessary
  // to get the length right.

  int encodeVariant(byte buffer[], int offset, Variant value) {
    // If this is a null record then get it
    if (value.isNull())
      return writeNull(buffer, offset, value);
    // Otherwise try to encode the length
    if ((flags & FLAG_RAW) != 0) {
      size = Packer.packAsciiLong(buffer, offset, value.getLong(), false);
      if ((flags & FLAG_PACKED) != 0)
        return compressRun(buffer, offset, size);
      return size;
    }
    return Packer.packAsciiLong(buffer, offset, value.getLong(), true);
  }

  // Returns how many bytes need to be read in order to deserialize this key

  int getEncodedLength(byte key[], int offset) {
    // The low five bits of the first byte hold the byte count of the value, plus one for that byte
    // itself.
    return (key[offset] & 0x1F) + 1;
  }

  // The maximum number of bytes that could be read in order to deserialize
  // this key.  (assuming a 64-bit value)

  int getMaxSize() {
    // One tag byte plus up to eight bytes for a 64-bit value.
    return 9;
  }
}
