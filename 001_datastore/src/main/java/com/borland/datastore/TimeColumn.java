package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A long of a system table (a modification time, a size). It is always written at full width
 * (header 0x28, | 0x40 when not negative, then 8 bytes), so the directory can rewrite it in place.
 */
class TimeColumn extends LongColumnCodec
{
  int encodeVariant(byte[] buffer, int offset, Variant value)
  {
    if (value.isNull())
    {
      return writeNull(buffer, offset, value);
    }
    long v = value.getAsLong();
    // The header always takes 0x28 and the full 8 bytes follow, so the width is fixed at 9. For
    // example, 5 gives 0x68 and -5 gives 0x28.
    buffer[offset] = (byte)(0x28 | (v >= 0 ? 0x40 : 0));
    Packer.packLong(buffer, offset + 1, v);
    return 9;
  }
}
