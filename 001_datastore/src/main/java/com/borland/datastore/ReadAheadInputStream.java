package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to a limit of bytes ahead from another stream, so a caller learns whether a value fits
 * before it stores it; then the bytes read ahead are given out again, followed by the rest of the
 * stream. reset() goes back to the start of the bytes read ahead.
 */
public class ReadAheadInputStream extends InputStream
{
  /**
   * Bytes read ahead are ahead[0..count); pos is the next of them to give out.
   */
  private byte[] ahead;
  private int count;
  private int pos;
  private InputStream in;

  public ReadAheadInputStream(int limit)
  {
    ahead = new byte[limit];
  }

  /**
   * Takes in and reads ahead up to the limit; returns the number of bytes read ahead, -1 at once
   * at the end of the stream.
   */
  public int setInputStream(InputStream in) throws IOException
  {
    this.in = in;
    count = 0;
    pos = 0;
    int n;
    // Reading ahead stops at the limit, or at the first read that returns 0 or -1. For example, a
    // limit of 4 over a 10-byte stream keeps 4 bytes; over a 3-byte stream it keeps 3.
    while (count < ahead.length && (n = in.read(ahead, count, ahead.length - count)) > 0)
    {
      count += n;
    }
    // A return equal to the limit does not mean the stream ended; only a smaller count shows that
    // the whole value fits.
    return count == 0 ? -1 : count;
  }

  public int read() throws IOException
  {
    if (pos < count)
    {
      return ahead[pos++] & 255;
    }
    return in == null ? -1 : in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
    {
      return 0;
    }
    int done = 0;
    if (pos < count)
    {
      done = Math.min(len, count - pos);
      System.arraycopy(ahead, pos, b, off, done);
      pos += done;
    }
    while (done < len && in != null)
    {
      int n = in.read(b, off + done, len - done);
      if (n <= 0)
      {
        break;
      }
      done += n;
    }
    // The result is -1 only when neither the bytes read ahead nor the stream gave any byte.
    return done == 0 ? -1 : done;
  }

  public int available() throws IOException
  {
    return (count - pos) + (in == null ? 0 : in.available());
  }

  public void reset()
  {
    // Only the bytes read ahead are given again; anything read from in past them is not.
    pos = 0;
  }

  public boolean markSupported()
  {
    return false;
  }

  public void close() throws IOException
  {
    if (in != null)
    {
      in.close();
    }
  }
}
