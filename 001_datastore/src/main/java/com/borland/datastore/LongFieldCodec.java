/*
 * Long column codec with a ten-byte maximum size that encodes through Packer.packLong; its
 * readLong and writeValue both return zero.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongFieldCodec extends FieldType
{
  int getMaxSize()
  {
    return 10;
  }

  int getEncodedLength(byte[] buff, int pos)
  {
    return (buff[pos] & 31)+2;
  }

  long readLong(int rowPos)
  {
    return 0L;
  }

  int writeValue(int rowRef, Variant newValue)
  {
    return 0;
  }

  int encodeVariant(byte[] buff, int pos, Variant v)
  {
    return Packer.packLong(buff, pos, v.getLong());
  }

}
