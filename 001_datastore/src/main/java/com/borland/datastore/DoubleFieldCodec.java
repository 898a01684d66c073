package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A double column, or a float column (single): Packer's floating point form, sortable (full
 * width) when the field is part of a key (FLAG_RAW), compact otherwise.
 */
class DoubleFieldCodec extends FieldType
{
  final boolean single;

  DoubleFieldCodec(boolean single)
  {
    this.single = single;
  }

  int getMaxSize()
  {
    return single ? 5 : 9;
  }

  int writeValue(int rowRef, Variant destination)
  {
    if (fetchValue(rowRef, destination))
    {
      page.writeAt(rowRef, size + 1);
      if (single)
      {
        destination.setFloat(Packer.unpackFloat(page.data, page.offset));
      }
      else
      {
        destination.setDouble(Packer.unpackDouble(page.data, page.offset));
      }
    }
    return size + 1;
  }

  int encodeVariant(byte[] buff, int ofs, Variant v)
  {
    if (v.isNull())
    {
      return writeNull(buff, ofs, v);
    }
    // The compact form is for non-key fields; a key field (FLAG_RAW) needs the full-width form so
    // that byte order follows numeric order.
    boolean compact = (flags & FLAG_RAW) == 0;
    int count = single ? Packer.packFloat(buff, ofs, v.getAsFloat(), compact)
        : Packer.packDouble(buff, ofs, v.getAsDouble(), compact);
    // Run compression is applied only to the sortable key form, never to the compact one.
    if (!compact && (flags & FLAG_PACKED) != 0)
    {
      return compressRun(buff, ofs, count);
    }
    return count;
  }
}
