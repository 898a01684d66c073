/*
 * Turns stored string bytes back into chars: each byte is one char in 0–255 until a 0xFF marker
 * byte, after which each pair of bytes is one big-endian char. decode can be called several times
 * on pieces of one value; chars pile up in a growing buffer, and in wide mode an odd last byte is
 * kept for the next call. getDecodedString returns what was gathered and resets the decoder for
 * the next value.
 */
package com.borland.datastore;

/**
 *  String decoder
 */
public class StringDecoder {
  private char[] chars;
  private int pos, capacity;
  private byte pendingByte;
  private boolean stopAtNull, quoted, hasPendingByte, wideMode;

  public StringDecoder(boolean stopAtNull) {
    this.stopAtNull = stopAtNull;
    initDecoder();
    allocate();
  }

  private void allocate() {
    capacity = 64;
    chars = new char[capacity];
  }

  public void initDecoder() {
    // pos is the index of the last char written, so -1 means empty.
    pos = -1;
    wideMode = false;
    hasPendingByte = false;
    quoted = false;
  }

  public boolean decode(byte[] src, int start, int eptr) {
    eptr += start;
    if (wideMode) {
      return decodeWide(src, start, eptr);
    }
    // eptr is now an end index; the result is true when a terminating zero was met and false when
    // the input ran out first.
    for (int i = start-1; ++i < eptr;) {
      byte b = src[i];
      if (b == (byte)0 && stopAtNull)  {
        return true;
      }
      if (b == (byte)-1) {
        wideMode = true;
        return decodeWide(src, i + 1, eptr);
      }
      if (++pos >= capacity)  {
        ensureCapacity(capacity * 2);
      }
      chars[pos] = (char) (b & 0xff);
    }
    return false;
  }

  private boolean decodeWide(byte[] src, int start, int eptr) {
    // The loop reads pairs while two bytes remain. For three bytes from 0, eptr becomes 1, the
    // pair 0–1 is read, i ends at 1, and byte 2 is kept as pendingByte.
    eptr -= 2;
    int i = start - 1;
    if (hasPendingByte) {
      char ch = (char)pendingByte;
      if (++pos >= capacity)  {
        ensureCapacity(capacity * 2);
      }
      chars[pos] = (char)(ch << 8 | (char)src[++i] & 0xff);
      hasPendingByte = false;
    }
    while (i < eptr) {
      char ch = (char) (src[++i] & 0xff);
      ch = (char) (ch << 8 | (char) src[++i] & 0xff);
      if (ch == 0 && stopAtNull) {
        return true;
      }
      if (++pos >= capacity)  {
        ensureCapacity(capacity * 2);
      }
      chars[pos] = ch;
    }
    if (i == eptr) {
      pendingByte = src[i + 1];
      hasPendingByte = true;
    }

    return false;
  }

  private void ensureCapacity(int ecapacity) {
    if (capacity < ecapacity) {
      capacity = ecapacity;
      char[] t = new char[capacity];
      // Copies pos chars, because callers have already moved pos to the slot not yet written.
      System.arraycopy(chars, 0, t, 0, pos);
      chars = t;
    }
  }

  public final String getDecodedString() {
    if (quoted)  {
      ++pos;
      if (pos >= capacity) {
        ensureCapacity(capacity + 1);
      }
      chars[pos] = '"';
    }
    String t = new String(chars, 0, pos+1);
    initDecoder();
    return t;
  }

  void startQuoted() {
    initDecoder();
    quoted = true;
    chars[++pos] = '"';
  }

  /**
   * For avg 0 and max 10 the result is 21; for avg 5 it is 11.
   */
  static int computeSize(int avg, int max) {
    if (avg < 1) {
      if (max == 0) {
        return 0;
      }
      avg = max;
    }
    return avg * 2 + 1;
  }

}
