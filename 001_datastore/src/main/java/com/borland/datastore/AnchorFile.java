/*
 * Keeps two copies of a log anchor in one file and overwrites them in turn, so an interrupted
 * write still leaves the other copy whole. The constructor creates both copies for a new file,
 * reads both blocks and keeps the one with the higher sequence. It sets toggle so that the next
 * writeAnchor replaces the older copy. After closeStream, writeAnchor does nothing.
 */
package com.borland.datastore;

import com.borland.jb.util.EventMulticaster;

class AnchorFile {
  public LogAnchor anchor;
  /**
   * false sends the next write to block 0, true sends it to block 1.
   */
  private boolean toggle;
  private boolean writable;
  private EventMulticaster listeners;
  private BlockStream stream;
  /**
   * Holds one anchor copy and is reused for every encode and read, so its length is the copy size.
   */
  private byte[] buffer;

  final void setWritable(boolean newWritable) {
    writable = newWritable;
  }

  final void closeStream() {
    if (stream != null) {
      stream.closeFiles();
      stream = null;
    }
  }

  public final void writeAnchor(LogAnchor newValue) {
    if (stream != null) {
      AnchorCodec.encodeAnchor(buffer, newValue);
      // the two anchor copies are written alternately
      stream.writeBlock(toggle ? 1 : 0, buffer.length, buffer, 0,
                        buffer.length, false);
      stream.syncFile();
      toggle = !toggle;
    }
  }

  public final void setAnchor(LogAnchor value) {
    anchor = value;
  }

  public final LogAnchor getAnchor() {
    return anchor;
  }

  public final void setResponseListeners(EventMulticaster listeners) {
    this.listeners = listeners;
  }

  public AnchorFile(EventMulticaster responseListeners, LogAnchor prototype,
             String absoluteFileName, LogAnchor control, int pageSize) {
    // Version 0 skips the existence check, and no anchor is read.
    boolean v1Open = (control.version == 0);
    boolean exists = !v1Open && BlockStream.fileExists(absoluteFileName);

    int blockSize = pageSize;
    if (blockSize == 0) {
      blockSize = 4096;
    }

    stream = new BlockStream(responseListeners, absoluteFileName, "rw",
                             blockSize, v1Open);
    anchor = new LogAnchor();

    if (v1Open) {
      buffer = BufferCache.newBlockBuffer(blockSize);
    }
    else {
      // the file holds two anchor copies
      int size = (int) stream.fileLength() / 2;
      // A new file has no copies yet, so the copy size falls back to the block size.
      if (!exists) {
        size = blockSize;
      }

      // Each copy must be a positive multiple of 1024 bytes: 4096 passes, while 1536 throws.
      if ( (size % 1024) != 0 ||
          size < 1024) {
        TxException.throwInvalidAnchorLengthValue(absoluteFileName, size);
      }

      buffer = BufferCache.newBlockBuffer(size);
      if (!exists) {
        // new file: write both anchor copies
        writeAnchor(control);
        writeAnchor(control);
      }

      LogAnchor backup = new LogAnchor();
      backup.pageSize = anchor.pageSize;
      boolean okay = stream.tryReadBlock(0, pageSize, buffer, 0, buffer.length,
                                         false);

      if (okay) {
        AnchorCodec.decodeAnchor(buffer, anchor);
      }
      else {
        // If block 0 is unreadable, the fresh copy stands in for it and is marked damaged.
        anchor = backup;
        anchor.damaged = true;
      }
      if (stream.tryReadBlock(1, buffer.length, buffer, 0, buffer.length,
                              false)) {
        AnchorCodec.decodeAnchor(buffer, backup);
      }
      else {
        // An unreadable block 1 makes the backup the same object as the anchor; if both blocks are
        // unreadable, the open fails.
        backup = anchor;
        anchor.damaged = true;
        if (!okay) {
          TxException.throwInvalidAnchorLength(absoluteFileName);
        }
      }

      // the copy with the higher sequence is the newer one
      if (backup.sequence > anchor.sequence || !okay) {
        // Example: sequence 7 in block 0 and 8 in block 1 keeps block 1's copy and sends the next
        // write to block 0.
        anchor = backup;
        toggle = false;
      }
      else {
        // The newer copy is in block 0, so the next write goes to block 1.
        toggle = true;
      }

      // The copy size replaces the page size and must divide by a nonzero pageSize: 8192 over 4096
      // passes, while 4096 over 8192 throws.
      anchor.pageSize = size;
      if (pageSize != 0) {
        if ( (size % pageSize) != 0) {
          TxException.throwInvalidAnchorLengthValue(absoluteFileName, size);
        }
      }
    }

  }
}
