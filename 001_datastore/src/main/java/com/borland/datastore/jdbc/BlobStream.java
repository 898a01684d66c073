/*
 * Reads a blob's bytes from the server in chunks through a private Stream layered over the shared
 * connection stream, whose monitor serializes every request. loadBuffer copies a descriptor into a
 * 14-byte buffer and takes the blob length from it; requestChunk sends request 20 with the handle
 * and start offset, and on the first call also the offset and descriptor. read, skip and
 * decodeString consume each chunk's bytes and ask for the next. close sends request 21 to end the
 * session, and setOffset and loadBuffer close an open session first.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Packer;
import com.borland.datastore.StringDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

//
//  BlobStream reads the data of a blob from the server, requesting it chunk by chunk
//  over the shared connection stream.
//

public class BlobStream extends InputStream {
  private Stream stream;
  private int blobHandle;
  private boolean closed;
  private int startOffset;
  private Stream lock;
  private byte[] buffer;
  private int bytesRead;
  private int totalLength;
  private boolean open;
  private int offset;

  /**
   * Runs every remaining chunk through the decoder before taking its string; the decoder is reset
   * in the finally block, so it can be reused after a failure too.
   */
  final String decodeString(StringDecoder d) throws IOException {
    try {
      while (bytesRead < totalLength) {
        stream.decodeString(d);
        requestChunk();
      }
      stream.decodeString(d);
      return d.getDecodedString();
    } finally {
      d.initDecoder();
    }
  }

  private final void checkReply() throws IOException {
    stream.send();
    stream.readPacket();
    // A reply whose first byte is 66 carries an error text, which becomes the message of the
    // IOException.
    if (stream.read() == 66) {
      try {
        throw new IOException(stream.readString());
      } catch (SQLException e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  private final void requestChunk() throws IOException {
    synchronized (lock) {
      stream.writeReq((byte) 20);
      stream.writeInt(blobHandle);
      stream.writeInt(startOffset);
      stream.writeBoolean(open);
      if (!open) {
        stream.writeInt(offset);
        stream.write(buffer, 0, buffer.length);
      }
      checkReply();
      // open is set only after a reply without error, so later requests in the session omit the
      // offset and descriptor.
      open = true;
      // bytesRead counts bytes received so far, not bytes consumed; available adds the unread
      // buffered part back.
      bytesRead += stream.bytesAvailable();
    }
  }

  public void close() {

    synchronized (lock) {
      // Nothing is sent if no chunk was requested since the last close; an IOException from the
      // close request is swallowed and leaves open set.
      if (!open) {
        return;

      }
      try {
        stream.writeReq((byte) 21);
        stream.writeInt(blobHandle);
        checkReply();
        open = false;
        closed = true;
      } catch (IOException e) {
      }
    }
  }

  public int available() throws IOException {
    // With a total of 100 bytes, 60 received and 10 of those still buffered, this gives 100 - 60 +
    // 10 = 50.
    return totalLength - bytesRead + stream.bytesAvailable();
  }

  public long skip(long n) throws IOException {
    if (closed) {
      throw new IOException(Res.bundle.getString(33));
    }
    long requested = n;
    int avail = stream.bytesAvailable();
    // Consumes whole buffered chunks, fetching the next one while more is to be skipped. If the
    // rest of the skip runs past the end of the blob, it stops there and returns only the count
    // actually passed.
    while (n > avail) {
      n -= avail;
      stream.advance(avail);
      int blobRemaining = totalLength - bytesRead;
      if (n > blobRemaining) {
        n -= blobRemaining;
        bytesRead = totalLength;
        return requested - n;
      }
      requestChunk();
      avail = stream.bytesAvailable();
    }
    if (n > 0) {
      stream.advance((int)n);
    }
    return requested;
  }

  public int read(byte[] bytes, int off, int len) throws IOException {
    if (closed) {
      throw new IOException(Res.bundle.getString(33));
    }
    // len is cut to what remains, and when nothing remains the end of the stream is reported as
    // -1.
    if (len > available()) {
      len = available();
      if (len == 0) {
        return -1;

      }
    }
    if (len == 0) {
      return 0;

    }
    int iEnd = off + len;
    // Whole buffered chunks are copied and the next one requested until the buffer holds the rest
    // of the request.
    while (stream.bytesAvailable() < (iEnd-off)) {
      off += stream.read(bytes, off, stream.bytesAvailable());
      requestChunk();
    }
    if (off < iEnd) {
      off += stream.read(bytes, off, iEnd - off);
    }
    return len - (iEnd - off);
  }

  public int read() throws IOException {
    if (closed) {
      throw new IOException(Res.bundle.getString(33));
    }
    if (stream.bytesAvailable() == 0) {
      if (available() == 0) {
        return -1;
      }
      requestChunk();
    }
    return stream.read()&0xff;
  }

  final void setOffset(int offset) {
    if (open) {
      close();

    }
    this.offset = offset;
  }

  final void loadBuffer(byte[] src, int offset, int length) {
    if (open) {
      close();
    }

    System.arraycopy(src, offset, buffer, 0, length);
    // Resets the counters along with the length, so reads start again from the beginning of the
    // newly described blob.
    totalLength = Packer.getBlobLength(buffer, 0);
    bytesRead = 0;
    startOffset = 0;
    closed = false;
  }

  BlobStream(Stream stream, int blobHandle) {
    this.lock = stream;
    // Chunks land in this private Stream with an 8192 size, while the shared stream given here
    // serves only as the lock.
    this.stream = new Stream(stream, 8192, null, null);
    this.blobHandle = blobHandle;
    this.buffer = new byte[14];

  }
}
