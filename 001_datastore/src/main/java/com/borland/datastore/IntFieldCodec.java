package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class IntFieldCodec extends FieldType
{
  long readLong(int rowPos)
  {
    // The low five bits of the header are the count of packed digits after it.
    int ofs = page.readAt(rowPos) & 31;
    page.writeAt(rowPos, ofs + 1);
    return Packer.unpackAsciiInt(page.data, page.offset);
  }

  int getMaxSize()
  {
    return 5;
  }

  int getEncodedLength(byte[] buff, int pos)
  {
    return (buff[pos] & 31) + 1;
  }

  /**
   * Returns the bytes consumed. A null header has a size of 0, so a null consumes exactly 1 byte.
   */
  int writeValue(int rowRef, Variant destination)
  {
    // get flags & step over header
    if (fetchValue(rowRef, destination))
    {
      page.writeAt(rowRef, size+1);
      destination.setInt(Packer.unpackAsciiInt(page.data, page.offset));
    }
    return size+1;
  }

  int copyTo(FieldType newCodec, byte[] sourceBuf, int pos, boolean descending, byte[] buff, int ofs)
  {
    int count;
    int currByte = sourceBuf[pos];
    // A null marker is copied as it is; any other value is unpacked and packed again.
    if ((currByte & 0x80) == 0x80)
    {
      // always complemented null value
      buff[ofs] = (byte)currByte;
      count = 1;
    }
    else
    {
      count = Packer.packAsciiInt(buff, ofs, Packer.unpackAsciiInt(sourceBuf, pos), false);
    }

    // expand to the fixed run length
    if ((flags & FLAG_PACKED) != 0)
    {
      return compressRun(buff, ofs, count);
    }
    return count;
  }

  int encodeVariant(byte[] buff, int ofs, Variant v)
  {
    if (v.isNull())
    {
      return writeNull(buff, ofs, v);
    }
    else if ((flags & FLAG_RAW) != 0)
    {
      // write raw value then get size from buff
      int count = Packer.packAsciiInt(buff, ofs, v.getInt(), false);
      if ((flags & FLAG_PACKED) != 0)
      {
        return compressRun(buff, ofs, count);
      }
      return count;
    }
    else
    {
      return Packer.packAsciiInt(buff, ofs, v.getInt(), true);
    }
  }
}
