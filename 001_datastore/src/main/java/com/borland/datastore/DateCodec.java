/*
 * Encodes and decodes date columns as millisecond longs packed by Packer, subtracting the time
 * zone offset on the way in and adding it back on the way out unless unshifted is set.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DateCodec extends LongColumnCodec {
  /**
   * Fills variant only when fetchValue finds a value, and returns the field length plus one header
   * byte in both cases.
   */
  int writeValue(int index, Variant variant) {
    if (this.fetchValue(index, variant)) {
      long millis = this.readLong(index);
      // Adds back the time zone offset that encodeVariant subtracts when unshifted is false.
      if (!this.unshifted) {
        millis += Variant.getTimeZoneOffset();
      }

      variant.setTime(millis);
    }

    return this.size + 1;
  }

  int encodeVariant(byte[] bytes, int offset, Variant variant) {
    if (variant.isNull()) {
      return this.writeNull(bytes, offset, variant);
    } else {
      long millis = variant.getAsLong();
      if (!this.unshifted) {
        millis -= Variant.getTimeZoneOffset();
      }

      // With FLAG_RAW the long is packed with false and compressed when FLAG_PACKED is also set;
      // without it, it is packed with true and never compressed.
      if ((this.flags & FLAG_RAW) != 0) {
        int length = Packer.packAsciiLong(bytes, offset, millis, false);
        return (this.flags & FLAG_PACKED) != 0 ? this.compressRun(bytes, offset, length) : length;
      } else {
        return Packer.packAsciiLong(bytes, offset, millis, true);
      }
    }
  }

  DateCodec(boolean unshifted) {
    this.unshifted = unshifted;
  }
}
