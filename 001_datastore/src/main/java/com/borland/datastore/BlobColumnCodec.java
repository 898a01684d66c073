package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Field codec for blob columns: values up to the limit are stored inline with a 1 or 3 byte length
 * header, longer ones go to blob storage.
 */
class BlobColumnCodec extends FieldType {

  byte blobBuffer[];                // Scratch space used to read full blobs
  PageBlobStream pageStream;        // The state for blob page streams
  private ReadAheadInputStream readAhead;            // Reads ahead to find the length of streamed values

  // Blob columns are streamed columns.

  boolean isStreamed() {
    return true;
  }

  final String readString(byte buffer[], int offset) {
    return readBlob(buffer, offset, false).readString(cursor.encoding);
  }

  final BlobStream readBlob(byte buffer[], int offset, boolean bigBlob) {
    if (pageStream == null)
      pageStream = cursor.blobState.newSegment();
    // Tag value 12 carries a packed blob id; other tags open the stream with a given position instead
    // of -1.
    if (buffer[offset] == 12)
      pageStream.open(cursor.blobState, Packer.readBlobId(buffer, offset), -1, size);
    else if (bigBlob)
      pageStream.open(cursor.blobState, Packer.unpackAsciiLong(buffer, 0), position, size);
    else
      pageStream.open(cursor.blobState, cursor.getRowAddress(0), position, size);
    return pageStream;
  }

  // This will set the buffer length based on the contents of the tag that are
  // in the buffer

  final void setBlobLength(byte buffer[], int offset) {
    size = Packer.getBlobLength(buffer, offset);
  }

  // This will read the header from the specified offset. It will also set up
  // the size of the blob or string.

  int readInto(int offset, Variant stamp) {
    header = page.readAt(offset);
    // If this is a NULL value
    if ((header & 0x80) != 0) {
      Packer.unpackNull(stamp, header);
      offset++;
    } else if ((header & 0x20) == 0x20) {
      size = header & 0x1F;
      offset++;
    } else if ((header & 0x10) == 0x10) {
      // Length bytes are combined high byte first, e.g. 0x01 then 0x2C gives 300.
      int len = page.readAt(offset + 1) << 8;
      len |= page.readAt(offset + 2);
      size = len;
      offset += 3;
    } else {
      page.writeAt(offset, 14);
      size = Packer.getBlobLength(page.data, page.offset);
      offset += Packer.getBlobHeaderLength(page.data, page.offset);
    }
    return offset;
  }

  // Blob values are not decoded here

  int writeValue(int offset, Variant stamp) {
    return 0;
  }

  // Encodes a blob value into the buffer and returns the number of bytes written.
  // Null values are written as a null tag.

  final int encodeBlobValue(byte buffer[], int offset, Variant value) {
    if (value.isNull())
      return writeNull(buffer, offset, value);

    // If this is a short byte array then just write it out :)
    int writeLength;
    // A byte array is written inline when it fits the limit, or when there is no blob storage and
    // it must be truncated.
    if (value.getStoreType() == 18 && ((writeLength = value.getArrayLength()) <= limit ||
        cursor.blobState == null)) {

      // Truncate the value if it is too long for the column's position and it is not
      // moving to an overlayed blob.
      if (writeLength > limit)
        writeLength = limit;

      // If we can't indicate the allocated size with the single byte header
      if (writeLength > 0x1F) {
        // The data goes after the 3-byte header; the returned value is the total bytes written,
        // header included, not an absolute offset.
        System.arraycopy(value.getByteArray(), 0, buffer, offset + 3, writeLength);
        buffer[offset] = 16;
        offset++;
        buffer[offset++] = (byte)(writeLength >> 8);
        buffer[offset] = (byte)writeLength;
        offset = writeLength + 3;
      } else {
        System.arraycopy(value.getByteArray(), 0, buffer, offset + 1, writeLength);
        // Lengths up to 31 fit in the low 5 bits of the single byte header, e.g. 10 bytes give tag
        // 0x2A.
        buffer[offset] = (byte)(0x20 | writeLength);
        offset = writeLength + 1;
      }
    } else {
      InputStream in = value.getInputStream();
      try {
        // Try to reset the input stream so that it is read from the start
        try {
          in.reset();
        } catch (IOException ignore) {
        // Just ignore, the stream may not support reset
        }
        // Read ahead one byte beyond the limit to see whether the value fits
        if (readAhead == null)
          readAhead = new ReadAheadInputStream(limit + 1);
        // Reading one byte past the limit lets a value of exactly limit bytes be told apart from a
        // longer one.
        writeLength = readAhead.setInputStream(in);
        if (writeLength == -1)
          writeLength = 0;
        // If there is no blob storage the value is truncated to the limit
        if (cursor.blobState == null) {
          if (writeLength > limit)
            writeLength = limit;
        }

        // If this is too long - i.e. requires the overlay length
        if (writeLength > limit) {
          // If we can copy the value directly to blob then copy it directly to
          // blob without any cache copies.
          if (cursor.directBlobWrite) {
            // Get the entire length
            writeLength += in.available();
            // Blob buffer is dirty so get a new one of the right length
            if (blobBuffer == null || this.start != 0 ||
                blobBuffer.length < writeLength)
              blobBuffer = new byte[writeLength];
            // Set the buffer and start
            this.buffer = blobBuffer;
            this.start = 0;
            // Set the stored length
            this.bufferLen = writeLength;
            // Read the entire blob
            readAhead.reset();
            readAhead.read(blobBuffer, 0, writeLength);
            // Write the blob header to the buffer
            Packer.putBlobHeader(buffer, offset, writeLength);
            // Only the 5-byte blob header is written to the row; the data stays in blobBuffer for
            // a later direct write.
            offset = 5;
          } else {
            // Reset the stream to the beginning to use it for the long blob read-in
            readAhead.reset();
            offset = cursor.writeBlob(buffer, offset, position, readAhead);
          }
        } else {
          // If we can fit it in only 31 bytes use the small form
          if (writeLength > 31) {
            readAhead.read(buffer, offset + 3, writeLength);
            buffer[offset] = 16;
            offset++;
            buffer[offset++] = (byte)(writeLength >> 8);
            buffer[offset] = (byte)writeLength;
            offset = writeLength + 3;
          } // otherwise
          else {
            readAhead.read(buffer, offset + 1, writeLength);
            buffer[offset] = (byte)(0x20 | writeLength);
            offset = writeLength + 1;
          } // end if
        }
      } catch (IOException ioe) {
        DataSetException.IOException(ioe);
        // A failed read leaves zero bytes written.
        offset = 0;
      }
    }
    return offset;
  }

  // Copy an encoded value to the supplied buffer. If the source value is a null
  // tag it is copied over exactly.
  //
  // This function reencodes the lengths for two reasons:
  // * If this is downstream of a SHORT is it necessary to change the
  //   value from 16-bit to 8-bit form.
  // * Truncation of the blob to the length necessary to fill the node. In this
  //   case compacting to byte or short form of the lengths is necessary for the
  //   resulting length to be correct.

  int copyTo(FieldType sourceType, byte from[], int sourceOffset, boolean bigBlob,
                byte to[], int destOffset) {
    // If this is a short blob tag
    int length;
    int destTag = destOffset;
    // The 0x20 short tag is tested first, so tags with that bit set never reach the long-form or
    // null checks.
    if ((from[sourceOffset] & 0x20) == 0x20) {
      int rsize;
      length = from[sourceOffset] & 0x1F;
      // If the limit is defined and will cause an overflow
      if (limit > 0 && length + 1 > limit) {
        rsize = limit - 1;
        to[destOffset] = (byte)((from[sourceOffset] & 0xE0) + rsize);
      } else {
        rsize = length;
        to[destOffset] = from[sourceOffset];
      }
      // Copy the encoded bytes here
      System.arraycopy(from, sourceOffset + 1, to, ++destOffset, rsize);
      if ((flags & FLAG_PACKED) != 0)
        return compressRun(to, destTag, rsize + 1);
      return rsize + 1;
    } // this is a big blob tag
    else if ((from[sourceOffset] & 0x10) == 0x10) {
      int rsize = (from[sourceOffset + 1] & 0xFF) << 8;
      rsize |= from[sourceOffset + 2] & 0xFF;
      // A long value truncated below 32 bytes is rewritten in the short form so the stored length
      // matches the copied bytes.
      if (limit > 0 && rsize + 3 > limit)
        rsize = limit - 3;
      // Use the compact tag if it can contain the entire encoded length
      if (rsize <= 0x1F) {
        to[destOffset++] = (byte)(0x20 | rsize);
        System.arraycopy(from, sourceOffset + 3, to, destOffset, rsize);
        if ((flags & FLAG_PACKED) != 0)
          return compressRun(to, destTag, rsize + 1);
        return rsize + 1;
      } // otherwise leave it as a long blob tag
      else {
        to[destOffset++] = from[sourceOffset];
        to[destOffset++] = (byte)(rsize >> 8);
        to[destOffset++] = (byte)rsize;
        System.arraycopy(from, sourceOffset + 3, to, destOffset, rsize);
        if ((flags & FLAG_PACKED) != 0)
          return compressRun(to, destTag, rsize + 3);
        return rsize + 3;
      }
    } // This is a NULL tag - copy it over exactly
    else if ((from[sourceOffset] & 0x80) == 0x80) {
      to[destOffset] = from[sourceOffset];
      if ((flags & FLAG_PACKED) != 0)
        return compressRun(to, destTag, 1);
      return 1;
    } // This is the large blob tag - i.e. LOB in SQL parlance. (Large OBject)
    else {
      // Blob reference: the length is taken from the source tag and the bytes are read out of blob
      // storage into the inline form.
      sourceType.setBlobLength(from, sourceOffset);
      // If this can be represented by a short blob then use the compact representation
      int overlSize  = sourceType.size;
      length = 0;
      if (overlSize <= 0x1F) {
        if (limit > 0 && overlSize + 1 > limit)
          overlSize = limit - 1;
        to[destOffset++] = (byte)(0x20 | overlSize);
        length++;
      } else {
        if (limit > 0 && overlSize + 3 > limit)
          overlSize = limit - 3;
        // otherwise this does not fit and thus write the long form.
        to[destOffset++] = 16;
        to[destOffset++] = (byte)(overlSize >> 8);
        to[destOffset++] = (byte)(overlSize);
        length += 3;
      }
      // Create a stream from the input information
      BlobStream toStream = sourceType.readBlob(from, sourceOffset, bigBlob);
      try {
        toStream.read(to, destOffset, overlSize);
      } catch (IOException ioe) {
        DataSetException.IOException(ioe);
      }
      if ((flags & FLAG_PACKED) != 0)
        return compressRun(to, destTag, overlSize + length);
      return overlSize + length;
    } // end if
  }

  // Blob values are not encoded here

  int encodeVariant(byte buffer[], int offset, Variant value) {
    return 0;
  }

  // This will set and get the limits for this column

  final void setLimit(int len) {
    limit = len;
  }

  final int getLimit() {
    return limit;
  }

  // This will override the base class' implementation in order to deal
  // with the large size of blobs

  int getMaxSize() {
    // Encode the length as a long blob or a combination of a short blob tag
    // and its length in compact form
    if (limit <= 0x1F)
      return limit + 1;
    return limit + 3;
  }

  // Checks whether the tag at the offset is a blob tag

  boolean isBlobTag(byte buffer[], int offset) {
    // Masks out the low three bits and the top bit, so any tag whose 0x78 bits equal 8 is treated
    // as a blob tag.
    return (buffer[offset] & 0x78) == 8;
  }

  /**
   * Creates a codec with the given length limit.
   */
  BlobColumnCodec(int maxLength) {
    limit = maxLength;
    valueLength = maxLength;
  }

  final int prepareBlob(byte buffer[], int offset, Variant value) {
    // Get the buffer to write into
    this.buffer = buffer;
    start = offset;
    // Encode the blob tag - it might be implicit or explicit!
    int len = encodeVariant(buffer, offset, value);
    // Get the header
    headerTag = this.buffer[offset];
    // If it is an explicit tag
    if ((headerTag & 0x78) != 8)
      parseHeader(buffer, offset, len);
    return len;
  }
}
