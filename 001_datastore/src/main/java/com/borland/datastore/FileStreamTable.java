package com.borland.datastore;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The stored bytes of one named file stream (directory type 8192). The content is kept like a blob:
 * rows keyed by (0, 0, segment) whose last column holds up to capacity bytes, so block n of a
 * FileStream is segment n. length is the byte length the directory records for the stream.
 */
class FileStreamTable extends CursorState {
  /**
   * Directory type of a file stream; open looks up and writes its directory row with this type.
   */
  static final int FILE_STREAM = 8192;

  int length;
  private int streamCount;
  private boolean changed;
  /** Whether the holder is bound and its length read in this transaction (refresh). */
  private boolean current;

  /**
   * The properties of a file stream whose rows start at page handle; baseHandle, serial and the
   * recorded byte length come from its directory row.
   */
  static StreamProperties createProperties(StoreSession session, int flags, String name,
      int handle, int baseHandle, int serial, int fileLength) {
    StreamProperties p = CursorState.createProperties(session, flags, name, handle, 0, 0, 0);
    p.type = FILE_STREAM;
    p.baseHandle = baseHandle;
    p.serial = serial;
    p.fileLength = fileLength;
    // The directory takes a stream's Length from blockSize (reset sets it to length), so it starts
    // as the recorded byte length.
    p.blockSize = fileLength;
    return p;
  }

  FileStreamTable(StreamProperties properties, TxSessionHandle session) {
    super(properties, session, true);
    this.length = properties.fileLength;
  }

  /**
   * The holder of the named file stream of the connection's store; null when there is none and
   * create is not set. With create a missing stream is made empty: its first page and its
   * directory entry are written at once.
   */
  static FileStreamTable open(DataStoreConnection connection, String name, boolean create) {
    StoreSession session = connection.session;
    StreamCleaner directory = session.directory;
    TxSessionHandle txh = TableData.logged(connection.txHandle);
    FileStreamTable table;
    // the store first, then the directory: the order of the directory's cleaner (StreamCleaner.run)
    synchronized (session) {
      StreamProperties found = directory.getStreamByType(txh, name, FILE_STREAM);
      if (found == null) {
        if (!create)
          return null;
        int handle = session.newStoreHandle(session, txh);
        table = new FileStreamTable(createProperties(session, 0, name, handle, handle, 0, 0), txh);
        // The first page is written before the directory row, so the row never names a handle
        // without a store.
        table.recreateStore();
        directory.writeStreamRow(connection, name, FILE_STREAM, "", handle);
        session.commit();
      } else {
        table = new FileStreamTable(createProperties(session, 0, name, found.handle, found.handle,
            found.serial, found.fileLength), txh);
      }
    }
    return table;
  }

  final synchronized void addStream(FileStream stream) {
    ++streamCount;
  }

  /**
   * When the last stream closes, the new length and time go to the directory and the rows are
   * released; a stream written in a transaction keeps them until the transaction ends (end).
   */
  final synchronized void closeStream(FileStream stream) {
    // A stream written inside a transaction keeps its rows after the last close; end releases them
    // when the transaction finishes.
    if (--streamCount == 0 && (!changed || txContext == null))
      reset(null);
  }

  /**
   * The transaction that wrote the stream ends: with commit its length and time go to the
   * directory (which commits the transaction); after a rollback nothing is written. The rows are
   * released.
   */
  final synchronized void end(boolean commit) {
    // After a rollback changed turns false, so the reset below writes nothing to the directory.
    changed &= commit;
    reset(null);
  }

  /**
   * Rebinds the stream to connection (after the connection's transaction was reset), or with null
   * records its length in the directory and releases its rows.
   */
  final synchronized void reset(DataStoreConnection connection) {
    // When rowStore is null nothing is written and changed stays set.
    if (changed && rowStore != null) {
      // the directory finds the stream's row by name, type and handle; its Length is blockSize
      rowStore.storeName = name;
      rowStore.blockSize = length;
      if (owner != null && owner.directory != null)
        synchronized (owner) {
          owner.directory.updateStreamTimes(txContext, rowStore);
        }
      changed = false;
    }
    // unbound, a transactional stream takes the stream's lock again before its next use (LockedFileStream)
    this.connection = connection;
    // The next refresh reads the length from the directory again.
    current = false;
    if (connection == null) {
      release(false);
    } else {
      this.txContext = TableData.logged(connection.txHandle);
    }
  }

  /**
   * Binds block (= segment) of the file to the stream; false past the stored segments.
   */
  final synchronized boolean readBlock(FileStream stream, int block) {
    if (!initialized)
      ensureOpen();
    refresh(stream);
    // Segment rows are keyed (0, 0, segment); the block number is the segment number.
    rowVariants[0].setLong(0L);
    rowVariants[1].setShort((short)0);
    rowVariants[2].setInt(block);
    mainCursor.setValues(rowVariants, 0, 3);
    // Any result but 513 means no row for this segment, so the block lies past the stored data.
    if (rowStore.readValue(mainCursor) != 513)
      return false;
    // The stream reads the page's bytes in place; blockNumber stays -1, so every read binds the
    // segment again and never sees a page the cache has given to another block since.
    mainCursor.bindStream(3, stream, block);
    stream.ownerBlock = block;
    return true;
  }

  /**
   * Writes at the stream's position: each segment touched is read, overlaid and written again, and
   * the stream is left after the last byte written.
   */
  final synchronized void write(FileStream stream, byte[] data, int offset, int count) throws IOException {
    if (!initialized)
      ensureOpen();
    refresh(stream);
    // The stream's current byte offset. With capacity 512 and pos 700: segment 1, into 188,
    // segmentStart 512.
    int pos = stream.getTotalLength() - stream.remainingInBlock();
    int segmentSize = capacity;
    byte[] buffer = new byte[segmentSize];
    while (count > 0) {
      int segment = pos / segmentSize;
      int into = pos % segmentSize;
      int segmentStart = segment * segmentSize;
      // Bytes this segment already holds; negative when the segment starts past length, and then
      // treated as 0.
      int old = Math.min(segmentSize, length - segmentStart);
      if (old > 0) {
        // The old bytes are read first so the parts of the segment outside the written range keep
        // their values.
        stream.seek(segmentStart);
        int read = 0;
        while (read < old) {
          int n = stream.read(buffer, read, old - read);
          if (n < 0)
            break;
          read += n;
        }
      } else {
        old = 0;
      }
      int n = Math.min(count, segmentSize - into);
      System.arraycopy(data, offset, buffer, into, n);
      // A segment never shrinks: 300 stored bytes with into 10 and n 20 are still written as 300
      // bytes.
      writeSegment(segment, buffer, Math.max(old, into + n));
      pos += n;
      offset += n;
      count -= n;
      // length only grows; writing inside the data leaves it as it is.
      if (pos > length)
        length = pos;
    }
    changed = true;
    // The reads above moved the stream, so it is put back after the last byte written.
    stream.seek(pos);
  }

  /**
   * At the first read or write of a transaction under the stream's lock (LockedFileStream binds the holder to
   * its connection): the holder takes part in the transaction (end), and its length is read again
   * from the directory, which another connection's commit or a rollback may have changed.
   */
  private void refresh(FileStream stream) {
    // Runs once per binding; reset clears current so the next transaction reads the length again.
    if (current || txContext == null || connection == null)
      return;
    current = true;
    // Registers the holder with the connection, which later calls end at commit or rollback.
    stream.connection.streamWritten(this);
    synchronized (owner) {
      StreamProperties found = owner.directory.getStreamByType(txContext, name, FILE_STREAM);
      if (found != null)
        length = found.fileLength;
    }
  }

  /**
   * Writes count bytes of buffer as the given segment: an existing segment row gets its data column
   * replaced, a new one is inserted.
   */
  private void writeSegment(int segment, byte[] buffer, int count) {
    rowVariants[0].setLong(0L);
    rowVariants[1].setShort((short)0);
    rowVariants[2].setInt(segment);
    auxCursor.setValues(rowVariants, 0, 3);
    // An existing row gets a new generation and its data column replaced; a failed write raises
    // insertFailed.
    if (rowStore.readValue(auxCursor) == 513) {
      auxCursor.newGen();
      if (!auxCursor.writeColumn(blobCodec, 3, buffer, 0, count, true))
        DataStoreException.insertFailed();
      return;
    }
    // A new segment row is inserted with its data read from the buffer.
    rowVariants[3].setInputStream(new ByteArrayInputStream(buffer, 0, count));
    auxCursor.setValues(rowVariants, 0, rowVariants.length);
    rowStore.beginEdit(auxCursor, true);
    // The variant lets go of the buffer once the row is stored.
    rowVariants[3].setInputStream(null);
  }

}
