package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 *  String encoder
 */
public class StringEncoder extends InputStream {
  byte[] buffer;
  int start, end;
  private int capacity = -1;

  //This method should return a boolean indicating whether more buffer was needed or not
  public final boolean encode(String src, byte[] vdata, int i, int
                       max, boolean indexedString) {
    start = i;
    end = i;
    int slen = src.length();
    if (slen > max) {
      grow(vdata, slen);
      vdata = buffer;
      max = capacity;
    }
    end--;
    for (int ichar = -1, rem = slen + 1; --rem > 0; ) {
      char c = src.charAt(++ichar);
      if (c >= 0xff) {
        // Compute the space required to store this string as
        // widened chars, store a marker and copy the data as unicode.
        // Each char has a high and a low byte.
        // An indexed string ends with a NULL pair.
        i = slen + rem + 1;
        if (i > max) {
          grow(vdata, i);
          vdata = buffer;
        }
        vdata[++end] = (byte) 0xff;
        // Steps back so the current char is written again in wide form. Since end is unchanged,
        // the 0xff marker goes right after the narrow chars already written.
        --ichar;
        ++rem;
        while (--rem > 0) {
          c = src.charAt(++ichar);
          vdata[++end] = (byte) (c >> 8);
          vdata[++end] = (byte) c;
        }
        if (indexedString) {
          vdata[++end] = 0;
          vdata[++end] = 0;
        }
        end++;
        return vdata == buffer;
      }
      vdata[++end] = (byte) c;
    }
    if (indexedString) {
      vdata[++end] = 0;
    }
    end++;

    return vdata == buffer;
  }

  public final int _read(byte[] dest, int pos, int length) {
    if (length > end - start) {
      length = end - start;
    }
    if (length < 1) {
      return -1;
    }
    System.arraycopy(buffer, start, dest, pos, length);
    start += length;
    return length;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    return _read(buf, off, len);
  }

  public final int _available() {
    return end - start;
  }

  public int available() throws IOException {
    return end - start;
  }

  public int read() throws IOException {
    if (start >= end) {
      return -1;
    }
    // start points at the next byte and end one past the last, as for _read.
    return 0xFF & buffer[start++];
  }

  final byte[] takeBuffer() {
    capacity = -1;
    byte[] t = buffer;
    buffer = null;
    return t;
  }

  private void grow(byte[] src, int ecapacity) {
    if (capacity < ecapacity) {
      capacity = ecapacity;
      // Two spare bytes leave room for the null pair that ends an indexed string.
      buffer = new byte[capacity + 2];
    }
    if (src != null) {
      System.arraycopy(src, start, buffer, 0, end + 1 - start);
    }
    end -= start;
    start = 0;
  }

}
