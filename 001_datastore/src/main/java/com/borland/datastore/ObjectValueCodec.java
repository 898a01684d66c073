/*
 * Stores Java objects in a column by serializing them and writing the bytes inline, as a small
 * blob, or as a reference to blob segments, depending on size and cursor state. writeValue reads
 * the header back and hands the variant either a blob stream or the inline bytes. encodeVariant
 * checks the object's class, serializes it through a reusable OutBuffer or a byte array, and picks
 * a header format from the length.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class ObjectValueCodec extends BlobColumnCodec {

  /**
   * When set, only objects of exactly this class are accepted; subclasses are rejected too.
   */
  private Class valueClass;
  byte[] buffer;
  /**
   * Created on first use with valueLength capacity and reused by later encodes.
   */
  OutBuffer stream;

    int writeValue(int offset, Variant v) {
    int startOffset = offset;
    offset = readInto(offset, v);
    // With header bit 0x80 set, one byte is consumed and v is left as readInto set it.
    if ((header & 0x80) != 0){
      return 1;
    }
    else if ((header & 0x78) == 8) {
      PageBlobStream bs = cursor.blobState.newSegment();
      // Header 12 takes the blob address from the record; otherwise it uses the cursor's address
      // with this column's position.
      if (header == 12)
    bs.open(cursor.blobState,Packer.readBlobId(page.data, page.offset), -1, size);
      else bs.open(cursor.blobState,cursor.getRowAddress(0),position,size);
      v.setInputStream(bs);
      return offset - startOffset;
    }
    else {
      // Inline values are copied into a new array each time, so the variant does not share this
      // codec's buffer.
      page.writeAt(offset, size);
      buffer = new byte[size];
      System.arraycopy(page.data, page.offset, buffer, 0, size);
      v.setObject(buffer, size);
      return offset - startOffset + size;
    }
  }

  int encodeVariant(byte[] bufferarg, int offset, Variant v) {
    // Variants not set as objects take the plain blob path, and null objects are written by
    // writeNull.
    if (!v.isSetAsObject()) return encodeBlobValue(bufferarg, offset, v);
    if (v.isNull()) return writeNull(bufferarg, offset, v);
    try {
      Object value = v.getObject();
      if (valueClass != null && value != null && value.getClass() != valueClass) {
        DataSetException.invalidClass(valueClass);
      }
      byte[] buffer;
      int blobLength;

      if (cursor.blobState == null) {
        buffer = serialize(value);
        blobLength = buffer.length;
        // With no cursor state, the length is capped at valueLength, so the overflow branch below is
        // never taken.
        if (blobLength > valueLength)
          blobLength = valueLength;
      }
      else if (cursor.deferBlobs) {
        buffer = serialize(value);
        blobLength = buffer.length;
      }
      else if (cursor.blobState != null) {
        if (stream == null)
          stream = new OutBuffer(valueLength);

        // The stream is bound to the current row and this column's position, so bytes beyond
        // valueLength can go to blob pages.
        stream.begin(cursor,cursor.blobState,cursor.currentRow,position);
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        oos.writeObject(value);
        oos.close();
        buffer = stream.pending;
        blobLength = stream.size() ;
      }
      else {
        buffer = serialize(value);
        blobLength = buffer.length;
      }

      // An overflow writes an id reference (deferred blobs a 5-byte header; they keep the whole
      // serialized buffer for later writing).
      if (blobLength > valueLength) {
        if (cursor.deferBlobs) {
          super.buffer = buffer;
          start = 0;
          limit = blobLength;
        }
        else if (stream.blobId == -1) {
          // no page was allocated, store it as a small blob
          return cursor.blobState.writeSmallBlob(bufferarg, offset, stream.pending, blobLength);
        }
        else {
          // the segments went under the id the stream took (OutBuffer.switchToStream): an id reference
          return cursor.blobState.encodeBlobRef(bufferarg, offset, stream.blobId, blobLength);
        }
        Packer.putBlobHeader(bufferarg, offset, blobLength);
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
        // Up to 31 bytes the length fits in the low five bits of one header byte: 10 bytes give 32
        // | 10 = 42, and 11 bytes are written.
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
    // The initial capacity is valueLength, but never less than 256 bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(valueLength > 256 ? valueLength : 256);
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(value);
    oos.close();
    return baos.toByteArray();
  }

  ObjectValueCodec(int valueLength, Class valueClass) {
    super(valueLength);
    this.valueClass = valueClass;
  }
}
