package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DateFieldCodec extends LongColumnCodec {

  int writeValue(int offset, Variant storage) {
    if (fetchValue(offset, storage)) {
      long val = readLong(offset);
      // unless unshifted is set, the stored value is shifted by the time zone offset
      if (!unshifted) {
        val += Variant.getTimeZoneOffset();
      }

      storage.setDate(val);
    }

    // One more byte than the value's length, for the null indicator.
    return size + 1;
  }

  int encodeVariant(byte[] record, int offset, Variant value) {
    if (value.isNull())
      return writeNull(record, offset, value);

    long val = value.getAsLong();
    // unless unshifted is set, the stored value is shifted by the time zone offset
    if (!unshifted) {
      val -= Variant.getTimeZoneOffset();
    }

    // Flag bit 1 selects ASCII packing without the last argument set; flag bit 2 also finishes the
    // ASCII field.
    if ((flags & FLAG_RAW) != 0) {
      int end = Packer.packAsciiLong(record, offset, val, false);

      if ((flags & FLAG_PACKED) != 0) {
        return compressRun(record, offset, end);
      }
      return end;
    }

    return Packer.packAsciiLong(record, offset, val, true);
  }

  DateFieldCodec(boolean asGiven) {
    unshifted = asGiven;
  }
}
