/*
 * Reads a binary column value from the cursor's page into a Variant, either as a copied byte array
 * or as a stream over blob storage, and encodes new values with the blob codec's shared encoder.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class BinaryFieldCodec extends BlobColumnCodec
{
  BinaryFieldCodec(int maxLength)
  {
    super(maxLength);
  }

  int writeValue(int rowPos, Variant v)
  {
    int ofs = rowPos;
    rowPos = readInto(rowPos, v);
    if ((header & 0x80) != 0)
    {
      return 1;  // null value is 1 byte
    }
    else if ((header & 0b01111000) == 8)
    {
      // physical (blob) description
      PageBlobStream blob = cursor.blobState.newSegment();
      // A header of 12 means the blob id is packed on the page; any other blob header opens the
      // segment at the current row's address and at the parsed position.
      if (header == 12)
      {
        blob.open(cursor.blobState, Packer.readBlobId(page.data, page.offset), -1, size);
      }
      else
      {
        blob.open(cursor.blobState, cursor.getRowAddress(0), position, size);
      }
      v.setInputStream(blob);
      return rowPos - ofs;
    }
    else
    {
      page.writeAt(rowPos, size);
      byte[] buff = new byte[size];
      System.arraycopy(page.data, page.offset, buff, 0, size);
      v.setByteArray(buff, size);
    }
    // The count returned covers the header bytes that readInto stepped over plus the inline
    // payload.
    return rowPos + size - ofs;
  }

  int encodeVariant(byte[] buff, int pos, Variant newValue)
  {
    return encodeBlobValue(buff, pos, newValue);
  }
}
