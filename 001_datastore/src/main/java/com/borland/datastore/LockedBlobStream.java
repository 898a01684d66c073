/*
 * Wraps a page blob stream so that reads, skips, resets, available and close each run under the
 * connection's monitor and inside the lock on the blob's store handle. acquire claims the handle
 * for this connection before entering the lock. When another connection holds the handle, it takes
 * a new lock through the lock table; otherwise it attaches to the existing lock. release leaves
 * the lock from a finally after the wrapped call.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class LockedBlobStream extends PageBlobStream {
  private DataStoreConnection connection;
  private LockContext lock;
  private LockRequest lockRequest;
  private final void acquire() throws IOException {
    // Taking the handle from another connection requests a lock at this connection's level for
    // 1071 and then records the handle as this connection's.
    if (storeHandle.connection != connection) { // not owned by this connection
      try {
        // A lock request left from a different owner is not reused; a new one is built for this
        // connection.
        if (lockRequest == null || lockRequest.owner != connection) {
          lockRequest = new LockRequest(storeHandle.name, 1);
        }
        lock = connection.dataStore.lockTable.acquire(connection, lockRequest,
                                 connection.getLockLevel(1071));
        storeHandle.connection = connection;
      }
      catch (DataSetException ex) {
        // Only the message survives, because stream methods may throw only IOException.
        throw new IOException(ex.getMessage());
      }
    }
    else if (lock == null) {
      // The handle already belongs to this connection but this stream has no lock yet, so it
      // attaches to the existing lock instead of requesting another.
      lock = connection.dataStore.lockTable.attach(connection,
                               storeHandle.name, 1, 0);
    }
    // Every caller pairs this with release(), in a finally, so an exception from the super call
    // leaves the lock too.
    lock.enter(connection);
  }

  private final void release() {
    lock.leave(connection, false);
  }

  public void reset() throws IOException {
    // Holding the connection monitor keeps other threads on the same connection out between
    // acquire and release.
    synchronized (connection) {
      acquire();
      try {
        super.reset();
      }
      finally {
        release();
      }
    }
  }

  public void close() throws IOException {
    synchronized (connection) {
      acquire();
      try {
        super.close();
      }
      finally {
        release();
      }
    }
  }

  public int available() throws IOException {
    synchronized (connection) {
      acquire();
      try {
        return super.available();
      }
      finally {
        release();
      }
    }
  }

  public long skip(long n) throws IOException {
    synchronized (connection) {
      acquire();
      try {
        return super.skip(n);
      }
      finally {
        release();
      }
    }
  }

  public int read(byte b[], int off, int len) throws IOException {
    synchronized (connection) {
      acquire();
      try {
        return super.read(b, off, len);
      }
      finally {
        release();
      }
    }
  }

  public int read(byte b[]) throws IOException {
    synchronized (connection) {
      acquire();
      try {
        return super.read(b);
      }
      finally {
        release();
      }
    }
  }

  public int read() throws IOException {
    synchronized (connection) {
      acquire();
      try {
        return super.read();
      }
      finally {
        release();
      }
    }
  }

  void open(CursorState state, long bufSize, int column, int mode) {
    super.open(state, bufSize, column, mode);
  }

  public LockedBlobStream(TxSessionHandle firstBlock) {
    super();
    // The connection comes from the handle's session and stays fixed for the life of the stream.
    connection = firstBlock.session.connection;
  }

}
