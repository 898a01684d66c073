/*
 * Turns bytes into hex text as an input stream: in HEX_MODE each source byte becomes two uppercase
 * hex digit bytes, in UNICODE_MODE four bytes, two zero bytes then the two digits. The stream
 * constructor converts lazily, with read and skip calling fillBuffer, which reads a chunk into the
 * tail of the buffer and expands it toward the front. The string constructor instead fills the
 * buffer once with the string's own bytes (encoded in HEX_MODE, big-endian UTF-16 units
 * otherwise), with no hex step, and marks the source as ended. convertToString reads the rest of a
 * stream source into a single hex string.
 */
package com.borland.datastore.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ConvStream extends InputStream {
  static final int UNICODE_MODE = 512;
  static final int HEX_MODE = 256;
  private int mode;
  private InputStream source;
  private byte buffer[];
  private int readPos;
  private int decodedLimit;
  private boolean endOfSource;
  private int chunkSize;
  private final static int BUFFER_SIZE = 4096;
  private static final byte[] HEX_DIGITS=
      {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};


	public String convertToString() throws IOException
	{
		StringBuffer result = new StringBuffer();
		// Each source byte yields two chars, so tmp is twice the read size; byte 0x3C becomes '3'
		// then 'C'.
		char[] tmp = new char[BUFFER_SIZE * 2];
		int r = source.read(buffer, 0, BUFFER_SIZE);
		int j, i;

		while (r > 0) {
			i = -1;

			for (j = 0; j < r; j++) {
				byte b = buffer[j];
				// The & 0xF removes sign extension, so byte -1 (0xFF) gives index 15 twice and the
				// text FF.
				tmp[++i] = (char) HEX_DIGITS[(b >> 4) & 0xF];
				tmp[++i] = (char) HEX_DIGITS[b & 0x0F];
			}

			result.append(tmp, 0, i + 1);
			r = source.read(buffer, 0, BUFFER_SIZE);
		}

		return (result.toString());
	}

  // Reads a chunk into the tail of the buffer and expands it in place towards the front.
  private final void fillBuffer() throws IOException {
    // chunkSize is half or a quarter of the buffer, so in UNICODE_MODE 1024 input bytes at 3072
    // expand into 4 x 1024 = 4096 outputs, and the write for input k never goes past index 3072 +
    // k, so no unread input is overwritten.
    int bytesRead = source.read(buffer, buffer.length - chunkSize, chunkSize);
    if (bytesRead < 0) {
      endOfSource = true;
      return;
    }
    int i, iLimit = buffer.length - chunkSize + bytesRead;
    byte b;
    decodedLimit = -1;
    if (mode == HEX_MODE) {
      for (i = buffer.length - chunkSize; i<iLimit; i++) {
        b = buffer[i];
        buffer[++decodedLimit] = HEX_DIGITS[((b>>4)&0xf)];
        buffer[++decodedLimit] = HEX_DIGITS[(b&0xf)];
      }
    } else {
      for (i = buffer.length - chunkSize; i<iLimit; i++) {
        b = buffer[i];
        buffer[++decodedLimit] = (byte)0;
        buffer[++decodedLimit] = (byte)0;
        buffer[++decodedLimit] = HEX_DIGITS[((b>>4)&0xf)];
        buffer[++decodedLimit] = HEX_DIGITS[(b&0xf)];
      }
    }
    // decodedLimit held the last index written; the increment turns it into the count of decoded
    // bytes.
    decodedLimit++;
    readPos = 0;
  }

  public void close() throws IOException {
    buffer = null;
    if (source != null) {
      source.close();

    }
    source = null;
  }

  public int available() throws IOException {
    // An estimate: the decoded bytes still buffered plus 2 (HEX_MODE) or 4 (UNICODE_MODE) for each
    // byte the source reports as available.
    return decodedLimit - readPos + (source == null ? 0 : (mode == HEX_MODE ? 2 : 4)* source.available());
  }

  public long skip(long n) throws IOException {
    long skipped = (long)(decodedLimit - readPos);
    if (skipped > n) {
      skipped = n;
    }
    readPos += (int)skipped;
    // Each source byte gives 2 output bytes in HEX_MODE and 4 in UNICODE_MODE, so whole ones are
    // skipped in the source and the rest is read through.
    if (skipped != n && source != null) {
      int unit = mode == HEX_MODE ? 2 : 4;
      // Skipping 9 bytes in HEX_MODE with an empty buffer skips 4 source bytes (8 output bytes)
      // and reads the ninth through read.
      skipped += unit * source.skip((n-skipped) / unit);
      while (skipped < n && read() >= 0) {
        skipped++;
      }
    }
    return skipped;
  }

  public int read(byte[] bytes, int offset, int length) throws IOException {
    int i = 0;
    while (i < length) {
      if (readPos < decodedLimit) {
        int cnt = decodedLimit - readPos;
        if (length - i < cnt) {
          cnt = length - i;

        }
        System.arraycopy(buffer, readPos, bytes, offset, cnt);
        i += cnt;
        readPos += cnt;
        offset += cnt;
      }
      if (readPos<decodedLimit) {
        continue;
      }
      if (endOfSource) {
        break;
      }
      fillBuffer();
    }
    // -1 is returned only once the source is ended and nothing was copied in this call.
    return (endOfSource && i==0) ? -1 : i;
  }

  public int read() throws IOException {
    while (readPos>=decodedLimit) {
      if (endOfSource) {
        return -1;
      }
      fillBuffer();
    }
    return buffer[readPos++]&0xff;
  }

  /**
   * A string source keeps no stream, so available counts only the buffer and close has nothing to
   * close.
   */
  ConvStream(int mode, String source, String encoding) throws SQLException {
    this.mode = mode;
    int i, j;
    if (mode == HEX_MODE) {
      try {
        buffer = (encoding == null ? source.getBytes() : source.getBytes(encoding));
      } catch (IOException e) {
        SqlState.throwException(e);
      }
    } else {
      char[] chars = source.toCharArray();
      buffer = new byte[chars.length*2];
      char c;
      for (i=0, j=-1; i<chars.length; i++) {
        c = chars[i];
        // High byte first, so 'A' (0x0041) gives the bytes 0x00 then 0x41.
        buffer[++j] = (byte)((c >> 8)&0xff);
        buffer[++j] = (byte)(c&0xff);
      }
    }
    readPos = 0;
    decodedLimit = buffer.length;
    endOfSource = true;
  }

  ConvStream(int mode, InputStream source) {
    this.mode = mode;
    this.source = source;
    buffer = new byte[BUFFER_SIZE];
    // chunkSize is 2048 in HEX_MODE and 1024 in UNICODE_MODE.
    chunkSize = BUFFER_SIZE / (mode == HEX_MODE ? 2 : 4);
  }
}
