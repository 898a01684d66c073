/*
 * Forward-only cursor over records from a SortCursorBuilder. Each next asks the builder for its
 * next block and takes that FileBlockReader's buffer, position and record length. count holds how
 * many records were stepped over, and getIndex reports it.
 */
package com.borland.datastore;

class SegmentCursor extends Cursor {
  private SortCursorBuilder source;
  private int count;
  private FileBlockReader currentBlock;

  int getIndex() {
    return this.count;
  }

  int size() {
    return 1;
  }

  /**
   * Indexes below count fail; otherwise next runs until count reaches index, and the seek fails if
   * the source runs out first.
   */
  boolean seekIndex(int index) {
    if (index < this.count) {
      return false;
    } else {
      while(this.count < index) {
        if (!this.next()) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Going back is never supported.
   */
  boolean previous() {
    return false;
  }

  public final boolean next() {
    this.source.nextBlock();
    this.currentBlock = this.source.currentBlock;
    if (this.currentBlock != null) {
      super.buffer = this.currentBlock.buffer;
      super.position = this.currentBlock.position;
      ++this.count;
      return true;
    } else {
      return false;
    }
  }

  int getRecordLength() {
    return this.currentBlock.recordLength;
  }

  int readFieldAt(int offset, boolean active) {
    super.position = this.currentBlock.position + offset;
    return this.setActive(active);
  }

  int readByte(int offset) {
    return super.buffer[this.currentBlock.position + offset] & 255;
  }

  void setFieldOffset(int offset, int length) {
    super.position = this.currentBlock.position + offset;
  }

  int getBlockEnd() {
    return this.currentBlock.position + this.currentBlock.recordLength;
  }

  final boolean isRandomAccess() {
    return true;
  }

  /**
   * source.currentBlock must be non-null; the cursor starts on it with count 0.
   */
  SegmentCursor(SortCursorBuilder source) {
    this.source = source;
    this.currentBlock = source.currentBlock;
    super.buffer = this.currentBlock.buffer;
    super.position = this.currentBlock.position;
  }
}
