/*
 * Wraps a file stream so that each operation runs under the connection's monitor after making sure
 * the holder is bound to this connection. Binding acquires the holder's lock at 8195 through the
 * lock table, stores this stream on the returned lock and marks the owner. Later calls then skip
 * binding until another connection takes the holder. Each write also flushes the connection's
 * write cache.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class LockedFileStream extends FileStream {
  /**
   * Built once in the constructor and reused for every bind.
   */
  LockRequest lockRequest;

  private final void flushWriter() throws IOException {
    try {
            connection.writeCache.flush();
    }
    catch (DataSetException ex) {
      // The data set error is rethrown as an IOException that carries only its message.
      throw new IOException(ex.getMessage());
    }
  }

  private final void bindStore() throws IOException {
    try {
      connection.dataStore.lockTable.acquire(connection, lockRequest, 8195).stream =
          this;
      // Recording the owner makes the owner check in every method pass until another connection
      // binds.
      owner.connection = connection;
    }
    catch (DataSetException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public void write(byte b[], int off, int len) throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      super.write(b, off, len);
      // Each write ends with a write cache flush while the monitor is still held.
      flushWriter();
    }
  }

  public void reset() throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      super.reset();
    }
  }

  public void close() throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      super.close();
    }
  }

  public int available() throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      return super.available();
    }
  }

  public long skip(long n) throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      return super.skip(n);
    }
  }

  public int read(byte b[], int off, int len) throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      return super.read(b, off, len);
    }
  }

  public int read(byte b[]) throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      return super.read(b);
    }
  }

  public int read() throws IOException {
    synchronized (connection) {
      if ( owner.connection != connection) {
        bindStore();
      }
      return super.read();
    }
  }

  public LockedFileStream(DataStoreConnection connection, FileStreamTable holder) {
    super(connection, holder);
    // The lock request is built with 8 against the holder's resource.
    lockRequest = new LockRequest( holder.name,
                        8);
  }
}
