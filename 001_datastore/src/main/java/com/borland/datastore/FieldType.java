package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * Base of the per-column codecs. It holds the decode state of the current field (header, size,
 * start, limit) and the page and cursor it reads from, so one instance decodes one field at a
 * time.
 */
abstract class FieldType implements Cloneable
{
  static final int TYPE_NULL = 0;
  static final int TYPE_SHORT = 3;
  static final int TYPE_LONG = 4;
  static final int TYPE_STREAM = 6;

  static final int FLAG_SIZED = 0x02;
  static final int FLAG_FIXED = 0x01;
  static final int FLAG_PACKED = 0x02;
  static final int FLAG_RAW = 0x01;



  NodeReader page;
  int position=-99, limit, start, header, size, dataOffset, flags=4, slot=-1;
  Cursor cursor;
  byte[] buffer;
  int rowPos, bufferLen, valueLength, headerTag;

  // a value put into a row an SQL cursor builds (SqlHelp.setJoinValues): it is current while
  // valueGen equals the cursor's segGen
  int offset, valueGen = -1, nullGen = -1, elementCount;
  Variant held;

  final int getSize()
  {
    return getMaxSize();
  }

  final void setOrdinal(int ordinal)
  {
    setPosition(ordinal);
  }

  /**
   * Puts value as this field of the row at buff[ofs]: the value is kept for the cursor's getValue
   * (Cursor.heldValue). Returns the bytes the field takes in the row.
   */
  int putValue(byte[] buff, int ofs, Variant value)
  {
    if (held == null)
    {
      held = new Variant();
    }
    held.setVariant(value);
    offset = ofs;
    return getSize();
  }

  /**
   * The header's low five bits give the payload size. The high bit marks a null: 0xC0 is an
   * assigned null and 0x80 an unassigned one. Returns false for a null so the caller reads no
   * payload.
   */
  final boolean fetchValue(int rowRef, Variant result)
  {
    header = page.readAt(rowRef);
    size = header & 31;
    if ((header & 0x80) != 0)
    {
      if ((header & 0xC0) == 0xC0)
      {
        result.setAssignedNull();
      }
      else
      {
        result.setUnassignedNull();
      }
      return false;
    }
    return true;
  }

  final void setPosition(int fieldPosition)
  {
    this.position = fieldPosition;
  }

  BlobStream readBlob(byte[] buff, int ofs, boolean getDelegate)
  {
    return null;
  }

  void setBuffer(byte[] buff, int len)
  {
  }

  int readInto(int ofs, Variant v)
  {
    return -1;   // overridden in specific column codecs
  }

  final int getValueLength(int rowRef)
  {
    readInto(rowRef, null);
    return size;
  }

  /**
   * The mode test needs both FLAG_FIXED and FLAG_SIZED set, so flags & 3 must equal 3. In that
   * mode the marker moves to the second byte, complemented, and 0x21 goes first. For example, an
   * assigned null becomes 0x21, 0x3F.
   */
  final int writeNull(byte[] buff, int ofs, Variant newValue)
  {
    // null marker, complemented for fixed sized fields
    if (newValue.isAssignedNull())
    {
      buff[ofs] = (byte)0b11000000;
    }
    else
    {
      buff[ofs] = (byte)0b10000000;
    }
    if ((flags & (FLAG_FIXED | FLAG_SIZED)) == (FLAG_FIXED | FLAG_SIZED))
    {
      buff[ofs + 1] = (byte)~buff[ofs];
      buff[ofs] = 0x21;
      return 2;
    }
    return 1;
  }

  // read whole LONGINT
  long readLong(int rowRef)
  {
    return 0;
  }

  // encoded size of this field type
  abstract int getMaxSize();

  // encode whole LONGINT
  int encodeLong(byte[] buff, int ofs, long val)
  {
    return 0;
  }

  @Override
  protected Object clone()
  {
    // Shallow copy: page, cursor and buffer stay shared with the source codec.
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  abstract int writeValue(int rowRef, Variant newValue);

  int copyTo(FieldType newCodec, byte[] sourceBuf, int pos, boolean descending, byte[] buff, int ofs)
  {
    return 0;
  }

  // return the header byte at ofs
  int peekByte(byte[] buff, int ofs)
  {
    return buff[ofs];
  }

  // get the length of an encoded field
  int getEncodedLength(byte[] buff, int pos)
  {
    int head = buff[pos];

    // The null bit must be tested first, because null markers also carry other header bits.
    if ((head & 0x80) != 0)
    {
      return 1;
    }

    // short marker bit 0x20
    if ((head & 0x20) == 0x20)
    {
      // short
      return (head & 31) + 1;
    }

    // marker bit 0x10 = very long, 16-bit length in the next 2 bytes
    if ((head & 0x10) == 0x10)
    {
      // very long encoding
      return (((buff[pos + 1] & 255) << 8) | (buff[pos + 2] & 255)) + 3;
    }

    // assume stream
    return Packer.getBlobHeaderLength(buff, pos);
  }

  // position the page at rowPos and return the encoded length found there
  int getLengthAt(int rowPos)
  {
    this.rowPos = rowPos;
    page.writeAt(rowPos, 14);
    return getEncodedLength(page.data, page.offset);
  }

  abstract int encodeVariant(byte[] buff, int ofs, Variant v);

  // set up start, limit and header tag of the encoded value at ofs
  void parseHeader(byte[] buff, int ofs, int length)
  {
    headerTag = buff[ofs];
    // Only a header byte of exactly 0x10 takes the three-byte form. limit is the payload length,
    // e.g. length 10 gives start ofs+3 and limit 7.
    if (headerTag == 0x10)
    {
      // very long format
      start = ofs + 3;
      limit = length - 3;
    }
    else
    {
      start = ofs + 1;
      limit = length - 1;
    }
  }

  int storeValue(byte[] buff, int pos, Variant v)
  {
    int len;
    buffer = buff;
    len = encodeVariant(buff, pos, v);
    parseHeader(buff, pos, len);
    return len;
  }

  boolean isVariableLength()
  {
    return false;
  }

  boolean isNullValue(byte[] buff, int pos)
  {
    return false;
  }

  boolean isFixedWidth()
  {
    return false;
  }

  // whether the header at ofs refers to a value kept in blob storage
  boolean isBlobTag(byte[] buff, int ofs)
  {
    return false;
  }

  // take the length of the value a blob header at ofs refers to
  void setBlobLength(byte[] buff, int ofs)
  {
    size = Packer.getBlobLength(buff, ofs);
  }

  final void attach(Cursor c)
  {
    cursor = c;
    page = c.getNodeReader();
  }

  void setLength(int len)
  {
  }

  int getFieldSize()
  {
    return getMaxSize();
  }

  boolean isEmpty()
  {
    return false;
  }

  void setActive(boolean b)
  {
  }

  Locale getLocale()
  {
    return null;
  }

  boolean needsLocale()
  {
    return false;
  }

  // invert complemented bytes

  final static void invertBytes(byte[] buff, int ofs, int count)
  {
    // XOR with 0xFF over the range [ofs, ofs+count).
    int end = ofs + count;
    for (int pos = ofs; pos < end; pos++)
    {
      buff[pos] = (byte)(buff[pos] ^ 0xFF);
    }
  }

  /*
    Expands the encoded value at pos (of the given length) in place to the
    fixed run length of this type: the complemented payload is moved to the
    end of the run, the header is rewritten and the gap is padded with 0xFF.

    Returns the run length.
  */

  final int compressRun(byte[] buff, int pos, int length)
  {
    int head = buff[pos];

    // A null always becomes two bytes, whatever getMaxSize returns.
    if ((head & 0x80) == 0x80)
    {
      // simple 1-byteable null (0xC0 or 0x80)
      buff[pos + 1] = (byte)~buff[pos];
      buff[pos] = (byte)0b00100001;
      return 2;
    }

    int runLen = getMaxSize();   // total run size to encode
    int shift = runLen - length; // number of positions to shift the payload
    // Payload byte count plus one, because the loop below pre-decrements.
    int count = length - (((head & 0x10) != 0) ? 3 : 1) + 1;
    int j = pos + length;

    // Copies run from the end backwards so that the rightward shift never overwrites bytes not yet
    // moved. For example, runLen 5 and length 3 give shift 2: two payload bytes move to
    // pos+3..pos+4 and pos+1..pos+2 become 0xFF.
    while (--count > 0)
    {
      j--;
      buff[j + shift] = (byte)~buff[j];
    }
    int end_pos = j + shift;
    // The short header keeps runLen-1 in five bits, so anything above 32 needs the 0x10 form with
    // a 16-bit size.
    if (runLen > 32)
    {
      int size = runLen - 3;
      buff[pos] = 0x10;
      if ((head & 0x40) == 0)
      {
        buff[pos] |= 0x40;
      }
      pos++;
      buff[pos] = (byte)(size >> 8);
      pos++;
      buff[pos] = (byte)(size & 255);
    }
    else
    {
      buff[pos] = (byte)(0x20 | (runLen - 1));
      if ((head & 0x40) == 0)
      {
        buff[pos] |= 0x40;
      }
    }
    for (int fill = pos + 1; fill < end_pos; fill++)
    {
      buff[fill] = -1;  // padding
    }
    return runLen;
  }
}
