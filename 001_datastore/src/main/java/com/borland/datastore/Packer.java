package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Byte packing of the store's pages, log records, rows and keys.
 *
 * Plain forms (pack/unpack of short, int, long) are fixed width and big-endian.
 *
 * The ASCII forms are one header byte and a big-endian payload. The header is 0x20 | n, where n
 * (low five bits) is the payload byte count, plus 0x40 for a value that is not negative. A
 * non-negative value keeps only its significant bytes (0 has none), so a longer payload is a
 * larger value. A negative value in the sortable form (compact false) keeps the full width of
 * its type; in the compact form (compact true) leading 0xFF bytes are dropped too. The decoders
 * zero-extend a payload with 0x40 in its header and sign-extend one without, so they read both
 * forms, and the zero-padded runs FieldType.compressRun makes once they are inverted back. The
 * sortable forms of one type compare bytewise in the order of their values.
 *
 * A blob header is a tag byte, (tag & 0x78) == 8, and the 4-byte data length. Tag 8 refers to the
 * blob by its row and column; tag 12 carries the blob id after the length in the ASCII long form.
 *
 * A null is the one byte 0xC0 (assigned) or 0x80 (unassigned), as FieldType.writeNull writes it.
 */
public final class Packer
{
  private Packer()
  {
  }

  static final int ASSIGNED_NULL = 0xC0;
  static final int UNASSIGNED_NULL = 0x80;
  static final int BLOB_TAG = 8;
  static final int BLOB_ID_TAG = 12;
  static final int BLOB_HEADER_SIZE = 5;

  // fixed width big-endian

  public static int packShort(byte[] buff, int ofs, int value)
  {
    buff[ofs] = (byte)(value >> 8);
    buff[ofs + 1] = (byte)value;
    return 2;
  }

  public static short unpackShort(byte[] buff, int ofs)
  {
    // The first byte is not masked, so its sign fills the upper bits; for example, FF FE gives -2.
    return (short)((buff[ofs] << 8) | (buff[ofs + 1] & 255));
  }

  public static int packInt(byte[] buff, int ofs, int value)
  {
    buff[ofs] = (byte)(value >> 24);
    buff[ofs + 1] = (byte)(value >> 16);
    buff[ofs + 2] = (byte)(value >> 8);
    buff[ofs + 3] = (byte)value;
    return 4;
  }

  public static int unpackInt(byte[] buff, int ofs)
  {
    return (buff[ofs] << 24) | ((buff[ofs + 1] & 255) << 16) | ((buff[ofs + 2] & 255) << 8)
        | (buff[ofs + 3] & 255);
  }

  public static int packLong(byte[] buff, int ofs, long value)
  {
    packInt(buff, ofs, (int)(value >>> 32));
    packInt(buff, ofs + 4, (int)value);
    return 8;
  }

  public static long unpackLong(byte[] buff, int ofs)
  {
    // The low half is masked so its sign does not spill into the high half; for example, 00 00 00
    // 01 FF FF FF FF gives 0x1FFFFFFFF.
    return ((long)unpackInt(buff, ofs) << 32) | (unpackInt(buff, ofs + 4) & 0xFFFFFFFFL);
  }

  // ASCII forms

  /**
   * Writes value in the ASCII form at ofs, for a type of width bytes, and returns the bytes
   * written (header included).
   */
  static int packAscii(byte[] buff, int ofs, long value, int width, boolean compact)
  {
    int n;
    int header;
    if (value >= 0)
    {
      n = 0;
      // Counts the significant bytes. For example, 300 gives header 0x62 and payload 01 2C, and 0
      // gives header 0x60 alone.
      for (long rest = value; rest != 0; rest >>>= 8)
      {
        n++;
      }
      header = 0x60 | n;
    }
    else if (compact)
    {
      n = 1;
      // Starting from value >> 7 keeps one byte whose top bit is set, so the decoder's sign
      // extension restores the value. For example, -1 packs as 21 FF and -200 as 22 FF 38.
      for (long rest = value >> 7; rest != -1; rest >>= 8)
      {
        n++;
      }
      header = 0x20 | n;
    }
    else
    {
      // The full width keeps all negatives of one type the same length, so their bytes compare in
      // value order; for example, int -1 packs as 24 FF FF FF FF.
      n = width;
      header = 0x20 | n;
    }
    buff[ofs] = (byte)header;
    for (int i = n; i > 0; i--)
    {
      buff[ofs + i] = (byte)value;
      value >>= 8;
    }
    return n + 1;
  }

  /**
   * Reads the ASCII form whose header is at ofs.
   */
  static long unpackAscii(byte[] buff, int ofs)
  {
    int header = buff[ofs];
    int n = header & 31;
    // This seeds the sign extension; with eight payload bytes it is shifted out entirely.
    long value = (header & 0x40) != 0 ? 0 : -1;
    for (int i = 1; i <= n; i++)
    {
      value = (value << 8) | (buff[ofs + i] & 255);
    }
    return value;
  }

  public static int packAsciiShort(byte[] buff, int ofs, short value, boolean compact)
  {
    return packAscii(buff, ofs, value, 2, compact);
  }

  public static short unpackAsciiShort(byte[] buff, int ofs)
  {
    return (short)unpackAscii(buff, ofs);
  }

  public static int packAsciiInt(byte[] buff, int ofs, int value, boolean compact)
  {
    return packAscii(buff, ofs, value, 4, compact);
  }

  public static int unpackAsciiInt(byte[] buff, int ofs)
  {
    return (int)unpackAscii(buff, ofs);
  }

  public static int packAsciiLong(byte[] buff, int ofs, long value, boolean compact)
  {
    return packAscii(buff, ofs, value, 8, compact);
  }

  public static long unpackAsciiLong(byte[] buff, int ofs)
  {
    return unpackAscii(buff, ofs);
  }

  /**
   * Floating point: the header as above and the IEEE bits (width bytes), complemented for a
   * negative sign. The compact form drops trailing zero bytes, which the decoder pads back.
   */
  static int packBits(byte[] buff, int ofs, long bits, int width, boolean compact)
  {
    boolean negative = bits < 0;
    if (negative)
    {
      // Complementing negative bits makes a larger magnitude sort lower; non-negative bits already
      // sort in value order.
      bits = ~bits;
    }
    if (width == 4)
    {
      // Moves the float bits to the top so the same high-to-low byte loop serves both widths.
      bits <<= 32;
    }
    int n = width;
    if (compact)
    {
      // For example, 1.0 packs as 62 3F F0 and 0.0 as 60 alone.
      while (n > 0 && (byte)(bits >>> (64 - 8 * n)) == 0)
      {
        n--;
      }
    }
    buff[ofs] = (byte)((negative ? 0x20 : 0x60) | n);
    for (int i = 0; i < n; i++)
    {
      buff[ofs + 1 + i] = (byte)(bits >>> (56 - 8 * i));
    }
    return n + 1;
  }

  static long unpackBits(byte[] buff, int ofs, int width)
  {
    int header = buff[ofs];
    int n = header & 31;
    boolean negative = (header & 0x40) == 0;
    long bits = 0;
    for (int i = 0; i < width; i++)
    {
      // Bytes past the stored count are the zeros the compact form dropped.
      int b = i < n ? buff[ofs + 1 + i] & 255 : 0;
      bits = (bits << 8) | b;
    }
    return negative ? ~bits : bits;
  }

  public static int packDouble(byte[] buff, int ofs, double value, boolean compact)
  {
    return packBits(buff, ofs, Double.doubleToLongBits(value), 8, compact);
  }

  public static double unpackDouble(byte[] buff, int ofs)
  {
    return Double.longBitsToDouble(unpackBits(buff, ofs, 8));
  }

  public static int packFloat(byte[] buff, int ofs, float value, boolean compact)
  {
    return packBits(buff, ofs, Float.floatToIntBits(value), 4, compact);
  }

  public static float unpackFloat(byte[] buff, int ofs)
  {
    return Float.intBitsToFloat((int)unpackBits(buff, ofs, 4));
  }

  static final int MAX_DECIMAL_BYTES = 30;

  /**
   * Header as above, one byte of scale (0 to 255) and the unscaled value: its magnitude when not
   * negative; two's complement when negative, sign-extended to 30 bytes unless compact, so that
   * values of one scale sort bytewise. The value is rounded to precision digits and to at most
   * maxScale decimals; scale, when not negative, is the scale written. Returns the bytes written
   * (at most 32).
   */
  public static int packBigDecimal(byte[] buff, int ofs, BigDecimal value, int precision,
                                   int maxScale, int scale, boolean compact)
  {
    if (precision > 0 && value.precision() > precision)
    {
      value = value.round(new MathContext(precision, RoundingMode.HALF_UP));
    }
    if (scale < 0 || scale > maxScale)
    {
      // For example, 1.2300 with maxScale 2 and scale -1 is written at scale 2 as 1.23.
      scale = Math.min(Math.max(value.scale(), 0), maxScale);
    }
    if (scale > 255)
    {
      scale = 255;
    }
    value = value.setScale(scale, RoundingMode.HALF_UP);
    BigInteger unscaled = value.unscaledValue();
    // 239 bits leaves room for a sign bit within 30 bytes. Decimals are dropped one at a time,
    // with rounding, until the unscaled value fits.
    while (unscaled.bitLength() > 8 * MAX_DECIMAL_BYTES - 1 && value.scale() > 0)
    {
      value = value.setScale(value.scale() - 1, RoundingMode.HALF_UP);
      unscaled = value.unscaledValue();
    }
    if (unscaled.bitLength() > 8 * MAX_DECIMAL_BYTES - 1)
    {
      throw new ArithmeticException("decimal value too large to pack: " + value);
    }
    byte[] bytes;
    int n;
    boolean negative = unscaled.signum() < 0;
    if (negative)
    {
      bytes = unscaled.toByteArray();
      // toByteArray gives the shortest two's complement; the sortable form pads it with FF up to
      // 30 bytes below.
      n = compact ? bytes.length : MAX_DECIMAL_BYTES;
    }
    else
    {
      bytes = unscaled.signum() == 0 ? new byte[0] : unscaled.toByteArray();
      // A leading zero sign byte is dropped; for example, 200 gives 00 C8, stored as C8.
      int skip = bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
      n = bytes.length - skip;
      System.arraycopy(bytes, skip, bytes, 0, n);
    }
    // The count includes the scale byte. It is at most 31, which fits in the five bits.
    buff[ofs] = (byte)((negative ? 0x20 : 0x60) | (n + 1));
    buff[ofs + 1] = (byte)value.scale();
    // This is 0 for non-negative and compact negative values; otherwise it is the number of FF
    // bytes ahead of the shortest form.
    int pad = n - (negative ? bytes.length : n);
    for (int i = 0; i < pad; i++)
    {
      buff[ofs + 2 + i] = (byte)0xFF;
    }
    System.arraycopy(bytes, 0, buff, ofs + 2 + pad, n - pad);
    return n + 2;
  }

  public static BigDecimal unpackBigDecimal(byte[] buff, int ofs)
  {
    int header = buff[ofs];
    int n = (header & 31) - 1;
    int scale = buff[ofs + 1] & 255;
    byte[] bytes = new byte[n];
    System.arraycopy(buff, ofs + 2, bytes, 0, n);
    BigInteger unscaled;
    if ((header & 0x40) != 0)
    {
      // A header with 0x40 holds a magnitude; otherwise the bytes are two's complement.
      unscaled = new BigInteger(1, bytes);
    }
    else
    {
      unscaled = new BigInteger(bytes);
    }
    return new BigDecimal(unscaled, scale);
  }

  // nulls

  /**
   * The one byte null marker of a null Variant: 0xC0 assigned, 0x80 unassigned; 0 for a value.
   */
  public static int packNull(Variant value)
  {
    if (value.isAssignedNull())
    {
      return ASSIGNED_NULL;
    }
    return value.isNull() ? UNASSIGNED_NULL : 0;
  }

  /**
   * Sets value to the null the marker header stands for.
   */
  public static void unpackNull(Variant value, int header)
  {
    // Only a header with both 0xC0 bits set is an assigned null; 0x80 and any other header give an
    // unassigned null.
    if ((header & ASSIGNED_NULL) == ASSIGNED_NULL)
    {
      value.setAssignedNull();
    }
    else
    {
      value.setUnassignedNull();
    }
  }

  /**
   * A value whole in one byte: a null's marker, or 0x20 (empty, no payload) for an empty string;
   * 0 for any other value.
   */
  public static int specialType(Variant value)
  {
    if (value.isNull())
    {
      return packNull(value);
    }
    if (value.getType() == Variant.STRING && value.getString().length() == 0)
    {
      return 0x20;
    }
    return 0;
  }

  // blob headers

  /**
   * Writes the 5-byte header of a blob kept by row and column: tag 8 and the data length.
   */
  public static int putBlobHeader(byte[] buff, int ofs, int length)
  {
    buff[ofs] = BLOB_TAG;
    packInt(buff, ofs + 1, length);
    return BLOB_HEADER_SIZE;
  }

  public static int getBlobLength(byte[] buff, int ofs)
  {
    return unpackInt(buff, ofs + 1);
  }

  /**
   * The bytes of the blob header at ofs: 5, and for tag 12 the packed id that follows.
   */
  public static int getBlobHeaderLength(byte[] buff, int ofs)
  {
    if (buff[ofs] == BLOB_ID_TAG)
    {
      // The byte after the length is the id's ASCII header. For example, id 300 has header 0x62,
      // so the whole header takes 5 + 2 + 1 = 8 bytes.
      return BLOB_HEADER_SIZE + (buff[ofs + BLOB_HEADER_SIZE] & 31) + 1;
    }
    return BLOB_HEADER_SIZE;
  }

  /**
   * The blob id of a tag 12 header at ofs.
   */
  public static long readBlobId(byte[] buff, int ofs)
  {
    return unpackAsciiLong(buff, ofs + BLOB_HEADER_SIZE);
  }
}
