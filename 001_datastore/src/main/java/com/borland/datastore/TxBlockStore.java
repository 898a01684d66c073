package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.EventMulticaster;

import java.io.File;

class TxBlockStore extends ConnectionState {
  private transient BlockCipher callback;

  private boolean started;
  boolean readOnly;
  private boolean flushing;
  private boolean suspended;

  private EventMulticaster listeners;
  private BufferCache cache;

  private int fileId;
  private String accessType;
  private String mirrorName;
  private String primaryName;
  private FileMetrics cursor;
  private BlockStream mirrorStream;
  private BlockStream primaryStream;
  private int configuredSize;
  private int totalSpace;
  private int maxPayload;
  private int blockSize;
  private TxBlockLink lockList;
  private int blockCapacity;
  private StreamErrorListener recoveryLog;

  private int currentBlock;
  private TxBlockLink scratchLink;
  int boundary;
  TxBlockLink current;
  private boolean appended;
  private int flushedTo;
  private int checkpoint;
  int storeId;
  private long baseOffset = -1L;
  private byte[] outBuffer;
  private byte[] scratch;
  boolean writing;

  private static StringDecoder decoder = new StringDecoder(true);
  private static StringEncoder encoder = new StringEncoder();
  private boolean initialized;

  boolean isActive() {
    return false;
  }

  final void setSuspended(boolean suspended) {
    this.suspended = suspended;
  }

  final void setRecoveryLog(StreamErrorListener recoveryLog) {
    this.recoveryLog = recoveryLog;
    this.primaryStream.setErrorListener(recoveryLog);
    if(this.mirrorStream != null) {
      this.mirrorStream.setErrorListener(recoveryLog);
    }

  }

  final synchronized void removeFromList(TxBlockLink link) {
    link.store = null;
    if(this.lockList == link) {
      this.lockList = this.lockList.next;
    } else if(this.lockList != null) {
      TxBlockLink node = this.lockList;

      while(true) {
        if(node == null) {
          link.block = -1;
          link.next = null;
          return;
        }

        TxBlockLink previous = node;
        node = node.next;
        if(node == link) {
          previous.next = node.next;
          break;
        }
      }
    }

    link.block = -1;
    link.next = null;
  }

  final boolean hasLockedBlocks() {
    return this.lockList != null;
  }

  final synchronized void pushLink(TxBlockLink link) {
    link.next = this.lockList;
    this.lockList = link;
  }

  final void closeCursor(FileMetrics metrics) {
    if(this.started) {
      this.started = false;
      if(this.current.page != null) {
        metrics.flush();
      }

      if(this.primaryStream != null) {
        this.primaryStream.closeFiles();
      }

      if(this.mirrorStream != null) {
        this.mirrorStream.closeFiles();
        this.mirrorStream = null;
      }

      this.primaryStream = null;
      this.currentBlock = -1;
    }

    this.cursor = null;
    this.listeners = null;
    this.recoveryLog = null;
    this.scratchLink = null;
    this.current = null;
    this.scratch = null;
    this.outBuffer = null;
  }

  private final Session loadBlock(TxBlockLink link, int block) {
    int requested = block;
    Session page;
    synchronized(this.cache) {
      page = this.cache.allocateBlock(block, this.blockSize, this, this);
    }

    this.readBlockInto(this.primaryStream, page.data, link, requested, true);
    return page;
  }

  // Block header: file id at 1, store id at 3, page id at 5, used length at 7.
  private final void readBlockInto(BlockStream stream, byte[] buffer, TxBlockLink link, int block, boolean checkPageId) {
    long offset = (long)block * (long)this.blockSize;
    stream.readBlock(block, this.blockSize, buffer, 0, this.blockSize, this.callback != null);
    link.pageId = readUnsignedShort(buffer, 5);
    if(readUnsignedShort(buffer, 1) != this.fileId || readUnsignedShort(buffer, 3) != this.storeId || readUnsignedShort(buffer, 7) > this.blockCapacity || checkPageId && link.pageId != (block & '\uffff')) {
      long lsn = ((long)this.storeId << 32) + offset;
      TxException.throwInvalidLsn(stream.path, lsn);
    }

  }

  final Session getBlock(TxBlockLink link, int block) {
    if(link.block != block || link.page == null || link.store != this) {
      Session page = null;
      this.currentBlock = block;
      page = this.cache.findBlock(block, this, this);
      if(page == null) {
        synchronized(this.cache) {
          page = this.cache.findBlock(block, this, this);
        }

        if(page == null) {
          page = this.loadBlock(link, block);
        }
      }

      ++this.accessCount;
      int used = readUnsignedShort(page.data, 7);
      if(this.current.usedLength == 0 && used < page.data.length - 1) {
        int selected = block;
        int pageId = readUnsignedShort(page.data, 5);
        if(this.readBlockOrError(this.primaryStream, page.data, link, block + 1) == pageId && readUnsignedShort(page.data, 7) > used) {
          used = readUnsignedShort(page.data, 7);
          ++selected;
        }

        if(selected == block) {
          this.readBlockInto(this.primaryStream, page.data, link, selected, true);
        }
      }

      link.page = page;
      link.data = page.data;
      link.block = block;
      link.usedLength = used;
      link.pageId = readUnsignedShort(page.data, 5);
    }

    return link.page;
  }

  private final Session allocateBlock(int block) {
    this.currentBlock = block;
    Session page;
    synchronized(this.cache) {
      ++this.allocationCount;
      page = this.cache.findBlock(block, this, this);
      if(page == null) {
        page = this.cache.allocateBlock(block, this.blockSize, this, this);
      }

      page.applyTableFlags();
      page.state |= (short)(super.pageFlags | '\u0002');
      ++super.accessCount;
    }

    writeShort(page.data, 1, this.fileId);
    writeShort(page.data, 3, this.storeId);
    writeShort(page.data, 5, block);
    writeShort(page.data, 7, 9);
    ++this.accessCount;
    return page;
  }

  private final void advanceToBlock(int block) {
    this.current.page = this.allocateBlock(block);
    this.current.page.state = (short)(this.current.page.state & -385);
    this.current.data = this.current.page.data;
    this.current.usedLength = 9;
    this.totalSpace -= this.blockSize;
    this.appended = true;
  }

  final void rewindToCurrent() {
    this.pushLink(this.current);
  }

  final void commitCurrent() {
    if(this.scratchLink != null) {
      synchronized(this.cache) {
        ++this.current.block;
        this.flushUpTo(this.current.block - 1, -1);
      }
    } else {
      ++this.current.block;
    }

    this.removeFromList(this.current);
    TxBlockLink link = new TxBlockLink();
    link.block = -1;
    this.current = link;
  }

  private TxBlockLink findBlockFor(TxBlockLink link, int block, int offset) {
    if(this.current.usedLength > 0 && offset > this.boundary) {
      if(block != this.current.block) {
        long lsn = (long)(this.storeId << 32 | offset);
        TxException.throwInvalidLsn(this.primaryName, lsn);
      }

      return this.current;
    } else {
      this.getBlock(link, block);
      return link;
    }
  }

  private final int readRecordBytes(Transaction transaction, long lsn, int offset, byte[] target, int targetOffset, int length, boolean followChain) {
    TxBlockLink link = transaction.blockLink;
    int block = offset / this.blockSize;
    int position = offset % this.blockSize;
    link = this.findBlockFor(link, block, offset);
    if(offset < 9 || offset > link.block * this.blockSize + link.usedLength || this.current.usedLength > 0 && offset + length > this.boundary + this.current.usedLength) {
      TxException.throwInvalidLsn(this.primaryName, lsn);
    }

    // -85 marks the header record written by allocateRecord
    if(offset == 9 && link.data[position] == -85) {
      position += Packer.unpackShort(link.data, position + 1);
      if(!followChain) {
        System.arraycopy(link.data, offset, target, 0, position - offset);
        return position;
      }
    }

    while(true) {
      int chunk = link.usedLength - position;
      if(chunk > length) {
        chunk = length;
      }

      System.arraycopy(link.data, position, target, targetOffset, chunk);
      length -= chunk;
      targetOffset += chunk;
      int end = position + chunk;
      if(length < 1) {
        position = end;
        break;
      }

      if(end != this.blockCapacity) {
        TxException.throwInvalidLsn(this.primaryName, lsn);
      }

      if(this.current.usedLength > 0 && this.boundary > 0 && offset + 1 >= this.boundary) {
        link = this.current;
      } else {
        if(link == this.current) {
          ;
        }

        ++block;
        link = this.findBlockFor(link, block, block * this.blockSize + end);
      }

      position = 9;
    }

    return link.block * this.blockSize + position;
  }

  final long readPreviousRecord(Transaction transaction, long lsn, boolean force) {
    int offset = (int)lsn;
    int position = offset % this.blockSize;
    byte[] buffer = transaction.buffer;
    if(this.current.usedLength > 0 && offset + 4 + 1 > this.boundary && !force) {
      return 0L;
    } else {
      if(position == 9) {
        offset -= 10;
        position = offset % this.blockSize;
      }

      this.readRecordBytes(transaction, lsn, offset - 1, buffer, 1, 1, true);
      --offset;
      if(--position == 9) {
        offset -= 10;
        position = offset % this.blockSize;
      }

      this.readRecordBytes(transaction, lsn, offset - 1, buffer, 0, 1, true);
      --offset;
      --position;
      int length = Packer.unpackShort(buffer, 0) - 2;

      // each block boundary crossed adds 10 header bytes to the distance
      int blockStart;
      for(blockStart = offset / this.blockSize * this.blockSize + 9; offset - length < blockStart; blockStart -= this.blockSize) {
        length += 10;
      }

      int start = offset - length;
      if(start <= 9) {
        this.readRecordBytes(transaction, lsn, start, buffer, 0, length, false);
        if(buffer[0] == -85) {
          return Packer.unpackLong(buffer, 3);
        }

        TxException.throwInvalidLsn(this.primaryName, lsn);
      }

      return (long)this.storeId << 32 | (long)start;
    }
  }

  final int readRecord(Transaction transaction, long lsn, boolean force) {
    int offset = (int)lsn;
    byte[] buffer = transaction.buffer;
    if(this.current.usedLength > 0 && offset + 4 + 1 > this.boundary) {
      if(!force) {
        return 0;
      }

      if(this.current.usedLength == 9) {
        return 0;
      }
    }

    offset = this.readRecordBytes(transaction, lsn, offset, buffer, 0, 4, true);
    int length = Packer.unpackInt(buffer, 0);
    if(length > buffer.length) {
      // a record longer than a block (a row change with long values, FileMetrics.ROW)
      transaction.ensureBuffer(length);
      buffer = transaction.buffer;
      Packer.packInt(buffer, 0, length);
    }
    if(length == 0) {
      return -1;
    } else if(this.current.usedLength > 0 && offset + length + 1 > this.boundary && !force) {
      return 0;
    } else {
      return this.readRecordBytes(transaction, lsn, offset, buffer, 4, length - 4, true);
    }
  }

  final void appendBytes(byte[] source, int length, FileMetrics metrics, Transaction transaction) {
    int sourceOffset = 0;
    this.writing = true;
    this.current.page.applyTableFlags();
    transaction.startPosition = this.baseOffset + (long)(this.current.block * this.blockSize + this.current.usedLength);

    while(length > 0) {
      int chunk = this.blockCapacity - this.current.usedLength;
      if(chunk > length) {
        chunk = length;
      }

      System.arraycopy(source, sourceOffset, this.current.data, this.current.usedLength, chunk);
      length -= chunk;
      this.current.usedLength += chunk;
      sourceOffset += chunk;
      if(this.current.usedLength >= this.blockCapacity) {
        writeShort(this.current.data, 7, this.current.usedLength);
        this.advanceToBlock(this.current.block + 1);
        ++this.current.block;
        this.boundary = this.current.block * this.blockSize;
        metrics.blockAdvanced = true;
      }
    }

    writeShort(this.current.data, 7, this.current.usedLength);
    transaction.endPosition = this.baseOffset + (long)(this.current.block * this.blockSize + this.current.usedLength);
    metrics.logState.endPosition = transaction.endPosition;
    this.writing = false;
  }

  final boolean hasSpaceFor(int length) {
    return this.totalSpace - length > 0;
  }

  void flushRange(int offset, int length) {
    int start = offset / this.blockSize * this.blockSize;
    if(offset == 9) {
      start = 0;
    } else if(start < offset) {
      start += this.blockSize;
    }

    int block = start / this.blockSize;
    if(this.scratch == null) {
      this.scratch = BufferCache.newBlockBuffer(this.blockSize);
    }

    this.primaryStream.writeBlocks(block, this.blockSize, length / this.blockSize, this.scratch);
    if(this.mirrorStream != null) {
      this.mirrorStream.writeBlocks(block, this.blockSize, length / this.blockSize, this.scratch);
    }

    this.primaryStream.syncFile();
    if(this.mirrorStream != null) {
      this.mirrorStream.syncFile();
    }

  }

  static synchronized void writeHeader(byte[] header, TxState state) {
    if(state.mode == 1) {
      resetHeader(state);
    }

    Packer.packLong(header, 19, state.logId);
    Packer.packLong(header, 11, state.position);
    Packer.packLong(header, 27, state.endPosition);
    Packer.packLong(header, 35, state.initialPosition);
    Packer.packInt(header, 43, state.firstIndex);
    Packer.packInt(header, 47, state.lastIndex);
    Packer.packInt(header, 55, state.activeIndex);
    Packer.packInt(header, 59, state.count);
    header[63] = (byte)state.primaryState;
    header[64] = (byte)state.mode;
    header[65] = (byte)state.mirrorState;
    if(state.logId != 0L && state.hasNames) {
      encoder.encode(state.primaryName == null?"":state.primaryName, header, 511, 254, true);
      encoder.encode(state.mirrorName == null?"":state.mirrorName, header, 767, 254, true);
    }

  }

  static synchronized void readHeader(byte[] header, TxState state) {
    state.logId = Packer.unpackLong(header, 19);
    state.position = Packer.unpackLong(header, 11);
    state.endPosition = Packer.unpackLong(header, 27);
    state.initialPosition = Packer.unpackLong(header, 35);
    state.firstIndex = Packer.unpackInt(header, 43);
    state.lastIndex = Packer.unpackInt(header, 47);
    state.activeIndex = Packer.unpackInt(header, 55);
    state.count = Packer.unpackInt(header, 59);
    state.primaryState = header[63];
    state.mode = header[64];
    state.mirrorState = header[65];
    if(state.logId != 0L) {
      decoder.decode(header, 511, 254);
      state.primaryName = decoder.getDecodedString();
      decoder.decode(header, 767, 254);
      state.mirrorName = decoder.getDecodedString();
      if(state.mirrorName.length() < 1) {
        state.mirrorName = null;
      }

      if(safeLength(state.primaryName) > 0 || safeLength(state.mirrorName) > 0) {
        state.hasNames = true;
      }
    } else {
      state.primaryName = null;
      state.mirrorName = null;
    }

    if(state.mode == 1) {
      resetHeader(state);
    }

    if(safeLength(state.primaryName) < 1) {
      state.primaryName = null;
    }

    if(safeLength(state.mirrorName) < 1) {
      state.mirrorName = null;
    }

  }

  private static final void resetHeader(TxState state) {
    state.primaryName = null;
    state.mirrorName = null;
    state.logId = 0L;
    state.activeIndex = 0;
    state.logId = 0L;
    state.position = 0L;
    state.endPosition = state.initialPosition;
    state.firstIndex = 0;
    state.lastIndex = 0;
    state.activeIndex = 0;
    state.count = 0;
    state.primaryState = -1;
    state.mirrorState = -1;
  }

  private static final int safeLength(String value) {
    return value == null?0:value.length();
  }

  boolean isOpen() {
    return false;
  }

  final void updateCursor(FileMetrics metrics) {
    int id = metrics.page.id;
    this.flushUpTo(id - 1, id);
    if(metrics.hasBlockCopy) {
      if(metrics.usedAlternate) {
        this.writeBlock(id + 1, metrics.blockCopy);
      } else {
        this.writeBlock(id, metrics.blockCopy);
      }
    }

  }

  final void fillCursor(long lsn, FileMetrics metrics, boolean markDirty) {
    if(!this.readOnly) {
      int store = (int)(lsn >> 32);
      int offset = (int)lsn;
      if(store != this.storeId) {
        metrics.sameStore = false;
        metrics.page = null;
      } else {
        metrics.sameStore = true;
        metrics.page = this.current.page;
        long last = metrics.lastPosition();
        if(lsn <= last && (int)last < this.boundary) {
          metrics.hasBlockCopy = false;
          metrics.position = last;
        } else {
          metrics.hasBlockCopy = true;
          int length = metrics.blockCopy.length;
          System.arraycopy(this.current.page.data, 0, metrics.blockCopy, 0, this.current.usedLength);
          --length;
          metrics.blockCopy[length] = this.current.page.data[length];
          metrics.position = ((long)store << 32 | (long)this.boundary) + (long)this.current.usedLength;
          if(this.current.usedLength == this.blockCapacity && this.flushedTo == this.current.block) {
            ++this.flushedTo;
          }

          int block = offset / this.blockSize;
          metrics.usedAlternate = this.appended;
          if(!this.appended && markDirty) {
            this.current.page.state = (short)(this.current.page.state | 256);
          }

          this.appended = !this.appended;
          this.current.page.state = (short)(this.current.page.state & -7);
          if(markDirty) {
            this.current.page.state = (short)(this.current.page.state | 128);
          }
        }
      }
    }

  }

  final void setCheckpointEnabled(boolean enabled) {
    synchronized(this.cache) {
      if(enabled) {
        this.checkpoint = this.flushedTo;
      } else {
        this.checkpoint = Integer.MAX_VALUE;
      }

    }
  }

  final void flushStreams() {
    if(!this.readOnly) {
      this.primaryStream.syncFile();
      if(this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }

    }
  }

  private final void writeBlock(int block, byte[] data) {
    this.writeBlockTo(this.primaryStream, block, data);
    if(this.mirrorStream != null) {
      this.writeBlockTo(this.mirrorStream, block, data);
    }

  }

  private final void writeBlockTo(BlockStream stream, int block, byte[] data) {
    stream.writeBlock(block, this.blockSize, data, 0, this.blockSize, this.callback != null);
  }

  private final int usableSize(byte[] buffer) {
    return (buffer.length - 8 - 2) / 16 * 16;
  }

  private final void flushUpTo(int lastBlock, int limit) {
    int done = 0;

    try {
      this.flushing = true;

      while(this.flushedTo <= lastBlock) {
        Session page = this.getBlock(this.scratchLink, this.flushedTo);
        this.flushBlock(page, limit);
        if((page.state & 4) != 0) {
          this.flushBlock(page, limit);
        }

        ++this.flushedTo;
      }

      done = 1;
    } catch (Throwable e) {
      DataSetException.throwExceptionChain(e);
    } finally {
      this.flushing = false;
    }

  }

  private final void flushBlock(Session page, int limit) {
    if(!this.readOnly) {
      if((page.state & 128) != 0) {
        if((page.state & 256) != 0) {
          this.writeBlock(page.id + 1, page.data);
          this.flushStreams();
        }

        this.writeBlock(page.id, page.data);
        if(limit == -1 || limit > page.id + 1) {
          this.flushStreams();
        }
      } else {
        this.writeBlock(page.id, page.data);
      }
    }

    page.state = (short)(page.state & -391);
  }

  void releaseBlock(Session page) {
    if(page.id < this.current.block) {
      this.flushUpTo(page.id - 1, -1);
      if((page.state & 4) != 0) {
        this.flushBlock(page, -1);
        if(page.id == this.flushedTo) {
          ++this.flushedTo;
        }
      }
    }

  }

  final boolean canEvictBlock(Session page) {
    return this.isEvictable(page);
  }

  boolean isEvictable(Session page) {
    return this.isBlockUnlocked(page);
  }

  void onBlockRelease(Session page) {
  }

  final void onCheckpoint() {
  }

  boolean canGrow(int size) {
    return true;
  }

  boolean isBlockPinned(Session page) {
    return false;
  }

  boolean isBlockStale(Session page) {
    return this.currentBlock != page.id && page.id != this.current.block;
  }

  boolean shouldSkipBlock(Block owner, Session page) {
    return owner == this?this.isBlockUnlocked(page):true;
  }

  final boolean isBlockUnlocked(Session page) {
    if(this.started) {
      if(this.readOnly) {
        return false;
      } else {
        for(TxBlockLink link = this.lockList; link != null; link = link.next) {
          if(link.block == page.id) {
            return false;
          }
        }

        if(this.currentBlock != page.id && page.id != this.current.block && page.id < this.checkpoint) {
          return !this.flushing || (page.state & 4) == 0;
        } else {
          return false;
        }
      }
    } else {
      return true;
    }
  }

  private final void initState() {
    this.initialized = true;
    this.baseOffset = (long)this.storeId << 32;
    this.totalSpace = this.configuredSize - this.configuredSize / this.blockSize * 10;
    this.blockCapacity = this.blockSize - 1;
    this.cache = BufferCache.getOrCreate(48).owner;
  }

  private final BlockStream openStream(String name, boolean create) {
    BlockStream stream = new BlockStream(this.listeners, name, this.accessType, this.blockSize, create);
    if(this.callback != null) {
      stream.initBuffers(this.callback, 0, 0);
    }

    return stream;
  }

  final void open() {
    this.primaryStream = this.openStream(this.primaryName, false);
    if(this.mirrorName != null) {
      this.mirrorStream = this.openStream(this.mirrorName, false);
    }

    this.initState();
    this.started = true;
  }

  private final void truncateLog(BlockStream stream, int offset) {
    byte[] empty = null;
    int lastBlock = (int)stream.fileLength() / this.blockSize - 1;
    int keepBlock = offset / this.blockSize + 1;
    if(lastBlock > keepBlock) {
      if(this.recoveryLog != null) {
        this.recoveryLog.truncateLog(stream.path, keepBlock + 1, lastBlock);
      }

      empty = BufferCache.newBlockBuffer(this.blockSize);

      for(int block = lastBlock; block > keepBlock; --block) {
        stream.writeBlock(block, this.blockSize, empty, 0, this.blockSize, false);
      }
    }

  }

  private final void selectBlock(int block) {
    this.current.page = this.getBlock(this.current, block);
    this.current.data = this.current.page.data;
    this.current.pageId = readUnsignedShort(this.current.data, 5);
    this.flushedTo = block;
  }

  final long allocateRecord(long lsn, long linkedLsn, boolean writeHeader) {
    int offset = (int)lsn;
    this.scratchLink = new TxBlockLink();
    this.boundary = offset / this.blockSize * this.blockSize;
    if(writeHeader) {
      this.advanceToBlock(this.current.block);
      int recordLength = 13;
      this.current.data[this.current.usedLength] = -85;
      Packer.packShort(this.current.data, this.current.usedLength + 1, recordLength);
      Packer.packLong(this.current.data, this.current.usedLength + 1 + 2, linkedLsn);
      Packer.packShort(this.current.data, this.current.usedLength + 1 + 2 + 8, recordLength);
      this.current.usedLength += recordLength;
      writeShort(this.current.data, 7, this.current.usedLength);
    } else {
      this.selectBlock(offset / this.blockSize);
      int position = offset % this.blockSize;
      if(this.current.usedLength != position) {
        this.current.page.applyTableFlags();
        this.current.usedLength = position;
        writeShort(this.current.data, 7, position);
      }

      if(this.current.usedLength > 9) {
        this.appended = true;
      }

      this.truncateLog(this.primaryStream, offset);
      if(this.mirrorStream != null) {
        this.truncateLog(this.mirrorStream, offset);
      }
    }

    this.totalSpace -= offset;
    return ((long)this.storeId << 32) + (long)this.boundary + (long)this.current.usedLength;
  }

  final long recoverTo(long lsn, boolean reset) {
    if(!this.readOnly) {
      byte[] buffer = BufferCache.newBlockBuffer(this.blockSize);
      long length = this.primaryStream.fileLength();
      int startBlock = (int)lsn / this.blockSize;
      int endBlock = (int)length / this.blockSize;
      int primaryLast = this.findLastGoodBlock(this.primaryStream, buffer, startBlock, endBlock);
      int lastBlock = primaryLast;
      if(this.mirrorStream != null) {
        int mirrorEnd = (int)this.mirrorStream.fileLength() / this.blockSize;
        int mirrorLast = this.findLastGoodBlock(this.mirrorStream, buffer, startBlock, mirrorEnd);
        if(primaryLast > mirrorLast) {
          lastBlock = primaryLast;
          this.repairDuplex(this.primaryStream, this.mirrorStream, mirrorLast, primaryLast, buffer);
        } else if(primaryLast < mirrorLast) {
          lastBlock = mirrorLast;
          this.repairDuplex(this.mirrorStream, this.primaryStream, primaryLast, mirrorLast, buffer);
        }
      }

      if(lastBlock < startBlock) {
        if(lastBlock < 0 && this.storeId > 0) {
          TxException.throwInvalidLsn(this.primaryName, lsn);
        }

        if(reset || lsn == 9L) {
          this.clearBlockRange(startBlock, 3);
          if(lsn == 9L) {
            this.allocateRecord(lsn, 0L, true);
          }
        }
      } else {
        this.boundary = lastBlock * this.blockSize;
        this.selectBlock(lastBlock);
      }
    }

    return ((long)this.storeId << 32) + (long)this.boundary + (long)this.current.usedLength;
  }

  private final void clearBlockRange(int firstBlock, int count) {
    if(this.recoveryLog != null) {
      this.recoveryLog.clearBlocks(this.primaryStream.path, firstBlock, count);
    }

    byte[] empty = BufferCache.newBlockBuffer(this.blockSize);

    for(int block = firstBlock + count; block >= firstBlock; --block) {
      this.writeBlock(block, empty);
      this.primaryStream.syncFile();
      if(this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }
    }

  }

  private final void repairDuplex(BlockStream source, BlockStream target, int firstBlock, int lastBlock, byte[] buffer) {
    if(this.recoveryLog != null) {
      this.recoveryLog.repairingDuplexLog(source.path, target.path, firstBlock, lastBlock);
    }

    while(lastBlock > firstBlock) {
      source.readBlock(lastBlock, this.blockSize, buffer, 0, this.blockSize, false);
      target.writeBlock(lastBlock, this.blockSize, buffer, 0, this.blockSize, false);
      target.syncFile();
      --lastBlock;
    }

    if(this.recoveryLog != null) {
      this.recoveryLog.repairedDuplexLog(target.path);
    }

  }

  private final int findLastGoodBlock(BlockStream stream, byte[] buffer, int block, int endBlock) {
    int usedLength = -1;
    DataSetException failure = null;
    stream.swapListeners(true);

    while(block < endBlock) {
      int expected = block & '\uffff';
      int pageId = this.readBlockOrError(stream, buffer, this.current, block);
      if(pageId == expected) {
        usedLength = readUnsignedShort(buffer, 7);
        ++block;
        continue;
      }

      if(pageId == -1) {
        if(this.readBlockOrError(stream, buffer, this.current, block + 1) == expected) {
          failure = this.rewriteBlock(stream, block, buffer);
        } else {
          --block;
        }
      } else if(pageId == expected - 1) {
        if(usedLength < readUnsignedShort(buffer, 7)) {
          --block;
          failure = this.rewriteBlock(stream, block, buffer);
        } else if(usedLength == this.blockCapacity) {
          if(this.readBlockOrError(stream, buffer, this.current, block + 1) == expected) {
            failure = this.rewriteBlock(stream, block, buffer);
          } else {
            --block;
          }
        } else {
          --block;
        }
      } else {
        --block;
      }

      break;
    }

    stream.swapListeners(false);
    if(failure != null) {
      throw failure;
    } else {
      if(block == endBlock) {
        --block;
      }

      return block;
    }
  }

  private final DataSetException rewriteBlock(BlockStream stream, int block, byte[] data) {
    DataSetException failure = null;

    try {
      if(this.recoveryLog != null) {
        this.recoveryLog.pingPongRewrite(stream.path, block);
      }

      this.writeBlockTo(stream, block, data);
      stream.syncFile();
    } catch (DataSetException e) {
      if(this.recoveryLog != null) {
        this.recoveryLog.operationFailed(stream.path, e);
      }

      failure = e;
    }

    return failure;
  }

  private final int readBlockOrError(BlockStream stream, byte[] buffer, TxBlockLink link, int block) {
    try {
      this.readBlockInto(stream, buffer, link, block, false);
    } catch (DataSetException e) {
      return -1;
    }

    return readUnsignedShort(buffer, 5);
  }

  final void clearFirstBlock() {
    byte[] empty = BufferCache.newBlockBuffer(this.blockSize);
    this.primaryStream.writeBlock(0, this.blockSize, empty, 0, this.blockSize, this.callback != null);
    if(this.mirrorStream != null) {
      this.mirrorStream.writeBlock(0, this.blockSize, empty, 0, this.blockSize, this.callback != null);
    }

  }

  void reopen() {
    this.primaryStream = this.openBlockStream(this.primaryName);
    this.started = true;
    if(this.mirrorName != null) {
      this.mirrorStream = this.openBlockStream(this.mirrorName);
    }

  }

  private BlockStream openBlockStream(String name) {
    BlockStream stream;
    if(!this.readOnly) {
      if(new File(name).exists()) {
        stream = this.openStream(name, false);
        if(stream.fileLength() >= (long)this.blockSize) {
          byte[] header = new byte[this.blockSize];
          stream.readRaw(0L, header, 0, header.length);
          if(readUnsignedShort(header, 7) > 9) {
            stream.closeFiles();
            TxException.throwLogExists(name);
          }
        }
      } else {
        stream = this.openStream(name, true);
      }
    } else {
      stream = null;
    }

    this.initState();
    return stream;
  }

  private static final int readUnsignedShort(byte[] buffer, int offset) {
    return (buffer[offset] << 8 | buffer[offset + 1] & 255) & '\uffff';
  }

  private static final void writeShort(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte)(value >> 8);
    buffer[offset + 1] = (byte)value;
  }

  void setListeners(EventMulticaster listeners) {
    if(!this.readOnly) {
      this.listeners = listeners;
      if(this.primaryStream != null) {
        this.primaryStream.setEvents(listeners);
      }

      if(this.mirrorStream != null) {
        this.mirrorStream.setEvents(listeners);
      }

    }
  }

  void setConfiguredSize(int configuredSize) {
    this.configuredSize = configuredSize;
  }

  void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    this.maxPayload = blockSize - 9 - 1;
  }

  void setFileId(long fileId) {
    this.fileId = (int)fileId & '\uffff';
  }

  void setCursor(FileMetrics cursor) {
    this.cursor = cursor;
  }

  void setStoreId(int storeId) {
    this.storeId = storeId;
  }

  void setMirrorName(String mirrorName) {
    this.mirrorName = mirrorName;
  }

  void setPrimaryName(String primaryName) {
    this.primaryName = primaryName;
  }

  final void setAccessType(String accessType) {
    this.accessType = accessType;
  }

  String getPrimaryName() {
    return this.primaryName;
  }

  TxBlockStore(BlockCipher callback) {
    this.storeId = -1;
    this.currentBlock = -1;
    this.checkpoint = Integer.MAX_VALUE;
    this.appended = true;
    this.current = new TxBlockLink();
    this.callback = callback;
  }
}
