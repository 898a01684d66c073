package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A BigDecimal column: Packer's decimal form (header, scale, unscaled value), rounded to the
 * column's precision and scale when it has them. Values sort bytewise only at one scale, so a
 * key field (FLAG_RAW) is written at the column's scale, or at KEY_SCALE for a column without
 * one (a key then orders values up to about 10^55 and tells them apart to KEY_SCALE decimals).
 */
class DecimalFieldCodec extends FieldType
{
  static final int KEY_SCALE = 16;

  final int precision;
  final int scale;

  DecimalFieldCodec(int precision, int scale)
  {
    this.precision = precision;
    this.scale = scale;
  }

  int getMaxSize()
  {
    // The bound is Packer.MAX_DECIMAL_BYTES plus two, and it holds for both the key form and the
    // non-key form.
    return Packer.MAX_DECIMAL_BYTES + 2;
  }

  int writeValue(int rowRef, Variant destination)
  {
    // Both branches return size + 1, so the caller moves past the field by the same amount whether
    // or not a value was fetched.
    if (fetchValue(rowRef, destination))
    {
      page.writeAt(rowRef, size + 1);
      destination.setBigDecimal(Packer.unpackBigDecimal(page.data, page.offset));
    }
    return size + 1;
  }

  int encodeVariant(byte[] buff, int ofs, Variant v)
  {
    if (v.isNull())
    {
      return writeNull(buff, ofs, v);
    }
    if ((flags & FLAG_RAW) == 0)
    {
      // The last argument, true, picks the compact non-key form; the key form below passes false.
      return Packer.packBigDecimal(buff, ofs, v.getAsBigDecimal(), precision, scale >= 0 ? scale : 255, scale, true);
    }
    // no compressRun (FLAG_PACKED) form: it takes a header with 0x10 set, as a long value has, for
    // the three-byte one
    int keyScale = scale >= 0 ? scale : KEY_SCALE;
    return Packer.packBigDecimal(buff, ofs, v.getAsBigDecimal(), precision, keyScale, keyScale, false);
  }
}
