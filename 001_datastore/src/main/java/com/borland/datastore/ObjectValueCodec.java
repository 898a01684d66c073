package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class ObjectValueCodec extends BlobColumnCodec {

  private Class valueClass;
  byte[] buffer;
  OutBuffer stream;

    /**
     * Returns the bytes consumed: 1 for the flagged header, the header size for a page blob, or
     * header plus inline data.
     */
    int readValue(int offset, Variant v) {
    int w = offset;
    offset = decodeHeader(offset, v);
    if ((header & 0x80) != 0){
      return 1;
    }
    else if ((header & 0x78) == 8) {
      PageBlobStream bs = cursor.state.newBlobStream();
      // Header 12 takes the blob address from the record; otherwise it uses the cursor's address
      // with this column's ordinal.
      if (header == 12)
    bs.open(cursor.state,Packer.readAddress(record.data, record.offset), -1, length);
      else bs.open(cursor.state,cursor.getAddress(0),ordinal,length);
      v.setInputStream(bs);
      return offset - w;
    }
    else {
      record.load(offset, length);
      buffer = new byte[length];
      System.arraycopy(record.data, record.offset, buffer, 0, length);
      v.setObject(buffer, length);
      return offset - w + length;
    }
  }

  /**
   * Values not set as objects or null go through the base encoders.
   */
  int writeValue(byte[] bufferarg, int offset, Variant v) {
    if (!v.isSetAsObject()) return encodeValue(bufferarg, offset, v);
    if (v.isNull()) return encodeNull(bufferarg, offset, v);
    try {
      Object value = v.getObject();
      if (valueClass != null && value != null && value.getClass() != valueClass) {
        DataSetException.invalidClass(valueClass);
      }
      byte[] buffer;
      int blobLength;

      if (cursor.state == null) {
        buffer = serialize(value);
        blobLength = buffer.length;
        // With no cursor state, the length is capped at maxLength, so the overflow branch below is
        // never taken.
        if (blobLength > maxLength)
          blobLength = maxLength;
      }
      else if (cursor.deferBlobs) {
        buffer = serialize(value);
        blobLength = buffer.length;
      }
      else if (cursor.state != null) {
        if (stream == null)
          stream = new OutBuffer(maxLength);

        stream.reset(cursor,cursor.state,cursor.currentRow,ordinal);
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        oos.writeObject(value);
        oos.close();
        buffer = stream.data;
        blobLength = stream.size() ;
      }
      else {
        buffer = serialize(value);
        blobLength = buffer.length;
      }

      // An overflow writes a 5-byte header; deferred blobs keep the whole serialized buffer for
      // later writing.
      if (blobLength > maxLength) {
        if (cursor.deferBlobs) {
          overflowData = buffer;
          overflowOffset = 0;
          overflowLength = blobLength;
        }
        else if (stream.pageNo == -1) {
          // no page was allocated, store it as a small blob
          return cursor.state.writeSmallBlob(bufferarg, offset, stream.smallData, blobLength);
        }
        Packer.writeOverflowHeader(bufferarg, offset, blobLength);
        return 5;
      }
      else if (blobLength > 31) {
        System.arraycopy(buffer, 0, bufferarg, offset + 3, blobLength);
        bufferarg[offset] = 16;
        offset++;
        bufferarg[offset] = (byte) (blobLength >> 8);
        offset++;
        bufferarg[offset] = (byte) (blobLength);
        return blobLength + 3;
      }
      else {
        // Lengths up to 31 fit in the tag byte itself: 32 | length, e.g. 5 gives 37.
        System.arraycopy(buffer, 0, bufferarg, offset + 1, blobLength);
        bufferarg[offset] = (byte) (32 | blobLength);
        return blobLength + 1;
      }
    }
    catch (IOException ioe) {
      DataSetException.IOException(ioe);
            return 0;
    }
  }

  private final byte[] serialize(Object value) throws IOException {
    // Starts with at least 256 bytes so small objects rarely need the buffer to grow.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(maxLength > 256 ? maxLength : 256);
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(value);
    oos.close();
    return baos.toByteArray();
  }

  ObjectValueCodec(int maxLength, Class valueClass) {
    super(maxLength);
    this.valueClass = valueClass;
  }
}
