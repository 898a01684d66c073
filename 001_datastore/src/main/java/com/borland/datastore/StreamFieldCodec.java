/*
 * Codec for stream columns: encoding copies up to valueLength bytes from the value's input stream
 * straight into the row buffer, and reading a value back sets a null stream.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class StreamFieldCodec extends BlobColumnCodec
{
  /**
   * Bytes copied by the most recent encodeVariant call.
   */
  int readCount;

  StreamFieldCodec(int maxLength)
  {
    super(maxLength);
  }
  
  @Override
  int writeValue(int rowPos, Variant v)
  {
    v.setInputStream(null);
    return 0;
  }

  @Override
  int getMaxSize()
  {
    return valueLength;
  }

  @Override
  int encodeVariant(byte[] buff, int pos, Variant newValue)
  {
    if (newValue.isNull())
    {
      return writeNull(buff, pos, newValue);
    }
    readCount = 0;

    int len = valueLength, toRead;
    InputStream in = newValue.getInputStream();
    try
    {
      // Stops once valueLength bytes are copied or read returns 0 or -1. For example, valueLength
      // 100 with a 40-byte stream gives 40.
      while (len > 0 && (toRead = in.read(buff, pos + readCount, len)) > 0)
      {
        readCount += toRead;
        len -= toRead;
      }
      return (readCount > 0) ? readCount : 0;
    }
    catch (IOException e)
    {
      DataSetException.IOException(e);  // translate
      return 0;
    }
  }
}
