/*
 * Reads a file of records that each start with a two-byte big-endian length, keeping position just
 * past that prefix. open reads the first 16384-byte chunk. advance steps to the next record; when
 * less than threshold remains and the last read filled a chunk, it moves the unread tail before
 * base in the spare buffer, swaps buffers and reads the next chunk at base. closeAndDelete closes
 * the stream and deletes the file.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class FileBlockReader {
  FileBlockReader next;
  String path;
  private FileInputStream input;
  private int reserved;
  /**
   * End of valid data in buffer.
   */
  private int limit;
  private int bytesRead;
  /**
   * Offset where each chunk is read; the threshold + 2 bytes before it hold a carried tail and its
   * length prefix.
   */
  private int base;
  private int threshold;
  int recordLength;
  int position;
  private byte[] spare;
  byte[] buffer;

  final boolean advance() {
    // Skips the current record and the next prefix: position 2 with recordLength 10 gives 14, with
    // the new prefix at bytes 12 and 13.
    this.position += this.recordLength + 2;
    int remaining = this.limit - this.position;
    // Refills only after a full read, since a shorter read means the end of the file is already in
    // the buffer.
    if (remaining < this.threshold && this.bytesRead == 16384) {
      // Move the unread tail in front of the next chunk and swap buffers
      System.arraycopy(this.buffer, this.position - 2, this.spare, this.base - remaining - 2, remaining + 2);
      // The tail and its prefix fill [base - remaining - 2, base), so the record continues
      // straight into the new chunk.
      this.position = this.base - remaining;
      byte[] previous = this.buffer;
      this.buffer = this.spare;
      this.spare = previous;

      try {
        this.bytesRead = this.input.read(this.buffer, this.base, 16384);
      } catch (IOException e) {
        DataSetException.IOException(e);
      }

      if (this.bytesRead > 0) {
        this.limit = this.base + this.bytesRead;
      } else {
        // A read of -1 at end of file leaves limit at base, so only the carried tail remains.
        this.limit = this.base;
      }
    }

    if (this.limit <= this.position) {
      return false;
    } else {
      this.recordLength = (this.buffer[this.position - 2] & 255) << 8;
      this.recordLength |= this.buffer[this.position - 1] & 255;
      return true;
    }
  }

  final void closeAndDelete() {
    this.position = -1;
    this.limit = -1;

    try {
      if (this.input != null) {
        this.input.close();
        this.input = null;
      }

      (new File(this.path)).delete();
    } catch (IOException e) {
      DataSetException.IOException(e);
    }

  }

  final void open() {
    try {
      this.input = new FileInputStream(this.path);
      this.bytesRead = this.input.read(this.buffer, this.base, 16384);
      this.limit = this.base + this.bytesRead;
      // When the first read returns nothing, base becomes 0.
      if (this.limit <= this.base) {
        this.base = 0;
      }

      this.position = this.base + 2;
      this.recordLength = (this.buffer[this.position - 2] & 255) << 8;
      this.recordLength |= this.buffer[this.position - 1] & 255;
    } catch (IOException e) {
      DataSetException.IOException(e);
    }

  }

  /**
   * Each buffer holds base bytes for a tail plus one chunk; base = threshold + 2 leaves room for a
   * tail shorter than threshold and its prefix.
   */
  FileBlockReader(String path, int threshold) {
    this.base = threshold + 2;
    this.threshold = threshold;
    this.path = path;
    this.buffer = new byte[this.base + 16384];
    this.spare = new byte[this.base + 16384];
  }
}
