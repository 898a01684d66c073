package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A byte column: kept in the packed ASCII form of the int codec (FlagColumn writes it), read
 * back as a byte.
 */
class ByteFieldCodec extends FlagColumn
{
  int writeValue(int rowRef, Variant destination)
  {
    if (fetchValue(rowRef, destination))
    {
      page.writeAt(rowRef, size + 1);
      // The cast keeps the low 8 bits, so a stored 300 reads back as 44.
      destination.setByte((byte)Packer.unpackAsciiInt(page.data, page.offset));
    }
    // Returned even when nothing was fetched, so the caller still steps over the field.
    return size + 1;
  }
}
