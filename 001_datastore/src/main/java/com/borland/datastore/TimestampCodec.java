/*
 * Stores timestamps as a header byte, a packed millisecond long and, when present, a 4-byte
 * nanosecond int. The header's low five bits give the length of the rest, bit 5 is set and bit 6
 * comes from the long's first byte. Millis are shifted by the time zone offset unless unshifted is
 * set. copyTo rewrites a stored value in the form encodeVariant uses with FLAG_RAW.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class TimestampCodec extends LongColumnCodec {
  int writeValue(int index, Variant variant) {
    // A missing value takes only its header byte, so 1 is returned.
    if (!this.fetchValue(index, variant)) {
      return 1;
    } else {
      int totalSize = this.size;
      ++index;
      this.fetchValue(index, variant);
      int millisSize = this.size;
      long millis = this.readLong(index);
      index = index + (this.size + 1);
      // The long takes millisSize + 1 bytes, so the rest is the nanos: a long of 6 gives totalSize
      // 11 with nanos and 7 without, so nanosSize is 4 or 0.
      int nanosSize = totalSize - millisSize - 1;
      int nanos = 0;
      if (nanosSize == 4) {
        this.page.writeAt(index, nanosSize);
        nanos = Packer.unpackInt(this.page.data, this.page.offset);
      }

      // Adds back the time zone offset that encodeVariant subtracts when unshifted is false.
      if (!this.unshifted) {
        millis += Variant.getTimeZoneOffset();
      }

      variant.setTimestamp(millis, nanos);
      return totalSize + 1;
    }
  }

  /**
   * Copies one stored timestamp from source to target. A header with bit 128 is copied alone.
   * Otherwise the long is repacked with false, the nanos are copied when present or written as
   * zero, and a new header is built. Returns the length written, compressed when FLAG_PACKED is
   * set.
   */
  int copyTo(FieldType type, byte[] source, int sourceOffset, boolean descending, byte[] target, int targetOffset) {
    byte header = source[sourceOffset];
    int start = targetOffset;
    int length;
    if ((header & 128) == 128) {
      target[targetOffset] = header;
      length = 1;
    } else {
      int totalSize = source[sourceOffset] & 31;
      target[targetOffset] = header;
      ++targetOffset;
      ++sourceOffset;
      length = source[sourceOffset] & 31;
      int nanosSize = totalSize - length - 1;
      targetOffset += Packer.packAsciiLong(target, targetOffset, Packer.unpackAsciiLong(source, sourceOffset), false);
      sourceOffset += length + 1;
      int nanos = 0;
      if (nanosSize == 4) {
        nanos = Packer.unpackInt(source, sourceOffset);
      }

      // Nanoseconds are always written in the target form
      Packer.packInt(target, targetOffset, nanos);
      targetOffset += 4;
      // Header rebuilt from the target's length, since repacking and added nanos can change it.
      target[start] = (byte)(32 | target[start + 1] & 64 | targetOffset - start - 1);
      length = targetOffset - start;
    }

    if ((this.flags & FLAG_PACKED) != 0) {
      return this.compressRun(target, start, length);
    } else {
      return length;
    }
  }

  int encodeVariant(byte[] bytes, int offset, Variant variant) {
    if (variant.isNull()) {
      return this.writeNull(bytes, offset, variant);
    } else {
      // One byte is kept for the header, which is filled in once the length is known.
      int start = offset++;
      long millis = variant.getAsLong();
      if (!this.unshifted) {
        millis -= Variant.getTimeZoneOffset();
      }

      offset += Packer.packAsciiLong(bytes, offset, millis, (this.flags & FLAG_RAW) == 0);
      int nanos = variant.getTimestamp().getNanos();
      // Nanos are only written when nonzero or when flag 1 is set; writeValue treats any other
      // remainder as zero nanos.
      if (nanos != 0 || (this.flags & FLAG_RAW) != 0) {
        Packer.packInt(bytes, offset, nanos);
        offset += 4;
      }

      // Example: a long in bytes 1-7 plus nanos in 8-11 ends at offset 12, so the header is 32,
      // bit 6 of byte 1, and length 11.
      bytes[start] = (byte)(32 | bytes[start + 1] & 64 | offset - start - 1);
      // Compressed only when both bits of mask 3 are set in flags.
      return (this.flags & 3) == 3 ? this.compressRun(bytes, start, offset - start) : offset - start;
    }
  }

  int getMaxSize() {
    return 15;
  }

  TimestampCodec(boolean unshifted) {
    this.unshifted = unshifted;
  }
}
