package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A short flag of a system table (a store's status, a stream's type), kept as packed ASCII like
 * the int codec, so keys made of it sort by value.
 */
class FlagColumn extends IntFieldCodec
{
  int writeValue(int rowRef, Variant destination)
  {
    if (fetchValue(rowRef, destination))
    {
      // A flag takes size + 1 bytes in the row, null or not; the caller moves on by the returned
      // width.
      page.writeAt(rowRef, size + 1);
      destination.setShort((short)Packer.unpackAsciiInt(page.data, page.offset));
    }
    return size + 1;
  }

  int encodeVariant(byte[] buff, int ofs, Variant v)
  {
    if (v.isNull())
    {
      return writeNull(buff, ofs, v);
    }
    return Packer.packAsciiInt(buff, ofs, v.getAsInt(), (flags & FLAG_RAW) == 0);
  }
}
