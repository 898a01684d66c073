/*
 * Adapts a FileStream to the OutputStream interface, sending every write to that stream.
 * Single-byte writes go through a reused one-byte buffer, and close closes the stream and drops
 * the reference.
 */
package com.borland.datastore;

import java.io.IOException;
import java.io.OutputStream;

public class FileOutStream
    extends OutputStream {

  private byte[] buffer;

  private FileStream stream;

  public final void close() throws IOException
  {
    this.stream.close();
    this.stream = null;
  }

  public void write(byte[] bytes, int offset, int length)
    throws IOException
  {
    this.stream.write(bytes, offset, length);
  }

  public void write(int value)
    throws IOException
  {
    // The one-byte buffer is allocated once in the constructor and reused, so single-byte writes
    // create no array.
    this.buffer[0] = (byte)value;
    write(this.buffer, 0, 1);
  }

  FileOutStream(FileStream stream)
  {
    this.buffer = new byte[1];
    this.stream = stream;
  }
}
