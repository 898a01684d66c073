/*
 * Reads and writes blob data whose storage belongs to a FileStreamTable holder. Block reads go to
 * the holder's readBlock, writes go to its write method, and close asks the holder to closeStream
 * this instance before detaching from it. DataSetException from the holder is rethrown as
 * IOException carrying only its message. Whether the stream is read-only is fixed at construction
 * from the connection's write rights.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

public class FileStream extends BlobStream {

  private boolean readOnly;

  FileStream parentStream;
  private StoreSession source;
  int offset;
  DataStoreConnection connection;
  FileStreamTable owner;

  int getTotalLength()
  {
    return this.owner.length;
  }

  /**
   * Clearing owner after closeStream makes a second close do nothing.
   */
  public void close()
    throws IOException
  {
    try
    {
      if (this.owner != null)
      {
        this.owner.closeStream(this);
        this.owner = null;
      }
    }
    catch (DataSetException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public void write(byte[] bytes, int offset, int length)
    throws IOException
  {
    try {
      // a connection without write rights reports the attempt
      if (this.readOnly)
        this.connection.failReadOnly();
      this.owner.write(this, bytes, offset, length);
    }
    catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Returns the holder's readBlock result for this stream and the given block index.
   */
  final boolean loadBlock(int block)
  {
    return this.owner.readBlock(this, block);
  }

  /**
   * Passes the holder's current length to the BlobStream base along with the holder, then keeps
   * the holder as owner for later reads, writes and close.
   */
  final void attachOwner(FileStreamTable holder)
  {
    super.attachOwner(holder, holder.length);
    this.owner = holder;
  }

  /**
   * The stream is registered with the holder first, then read-only is taken from the connection,
   * then the holder is attached.
   */
  FileStream(DataStoreConnection connection, FileStreamTable holder)
  {
    holder.addStream(this);
    this.connection = connection;
    this.readOnly = (!connection.canWrite());
    attachOwner(holder);
    this.source = holder.owner;
  }
}
