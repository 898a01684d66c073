/*
 * Steps through records stored back to back in one byte array, where record i spans offsets[i] up
 * to offsets[i + 1], or up to end at index count. init installs the data and moves to index 0;
 * next, previous and seekIndex move the index and set the inherited position to the record start.
 * seekIndex and getBlockEnd read offsets[count], so the array needs count + 1 entries.
 */
package com.borland.datastore;

class OffsetCursor extends Cursor {
  private int count;
  private int index;
  private int end;
  private int[] offsets;

  int getIndex() {
    return this.index;
  }

  int size() {
    return this.count;
  }

  boolean seekIndex(int newIndex) {
    // Accepts count itself, one past the last record.
    if (newIndex >= 0 && newIndex <= this.count) {
      this.index = newIndex;
      super.position = this.offsets[newIndex];
      return true;
    } else {
      return false;
    }
  }

  /**
   * A failed step leaves index at -1, so a following next returns to record 0.
   */
  boolean previous() {
    --this.index;
    if (this.index >= 0) {
      super.position = this.offsets[this.index];
      return true;
    } else {
      return false;
    }
  }

  public final boolean next() {
    ++this.index;
    if (this.index < this.count) {
      super.position = this.offsets[this.index];
      return true;
    } else {
      return false;
    }
  }

  int getRecordLength() {
    return this.getBlockEnd() - super.position;
  }

  int readFieldAt(int offset, boolean active) {
    super.position = this.offsets[this.index] + offset;
    return this.setActive(active);
  }

  int readByte(int offset) {
    super.position = this.offsets[this.index];
    return super.buffer[super.position + offset] & 255;
  }

  void setFieldOffset(int offset, int length) {
    super.position = this.offsets[this.index] + offset;
  }

  void onSeek() {
  }

  int getHeaderSize() {
    return 0;
  }

  int getBlockEnd() {
    return this.index < this.count ? this.offsets[this.index + 1] : this.end;
  }

  final void init(byte[] data, int end, int[] offsets, int count) {
    super.buffer = data;
    this.end = end;
    this.offsets = offsets;
    this.count = count;
    // An empty offsets array leaves position as it was.
    if (offsets.length > 0) {
      this.seekIndex(0);
    }

  }
}
