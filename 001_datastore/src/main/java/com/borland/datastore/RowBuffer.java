package com.borland.datastore;

/**
 * Collects rows for a bulk append or load: a row is built in data (= buffer) from offset (= start)
 * on, commit(n) keeps its n bytes, and flush() inserts the rows collected into the RowIndex.
 */
class RowBuffer
{
  byte[] buffer;
  byte[] data;
  int start;
  int offset;
  private RowIndex index;
  private int maxRow;
  private int[] rowEnds = new int[64];
  private int rowCount;

  RowBuffer()
  {
  }

  void open(RowIndex index, int root)
  {
    this.index = index;
    // The largest row is the aux cursor's key buffer plus 16 bytes of slack; reserve keeps at
    // least that much free.
    maxRow = index.getAuxCursor().keyBuffer.length + 16;
    // At least 8192 bytes and room for four of the largest rows. For example, a 4000-byte key
    // buffer gives maxRow 4016 and a 16064-byte buffer.
    buffer = data = new byte[Math.max(8192, maxRow * 4)];
    start = offset = 0;
    rowCount = 0;
  }

  /** Makes room for one more row of the largest size at offset. */
  void reserve()
  {
    if (data.length - offset < maxRow)
    {
      flush();
    }
  }

  /** Keeps the length bytes at offset as a row and moves offset past them. */
  void commit(int length)
  {
    if (rowCount == rowEnds.length)
    {
      // Doubles the table of row ends, 64 to 128 and so on; the ends kept so far are copied.
      int[] ends = new int[rowCount * 2];
      System.arraycopy(rowEnds, 0, ends, 0, rowCount);
      rowEnds = ends;
    }
    offset += length;
    rowEnds[rowCount++] = offset;
    start = offset;
  }

  void nextRow()
  {
    reserve();
  }

  /** Inserts the rows kept so far, in their order, and empties the buffer. */
  void flush()
  {
    RowCursor cursor = index.getAuxCursor();
    int from = 0;
    for (int i = 0; i < rowCount; i++)
    {
      // Rows lie back to back: row i runs from the end of row i-1, or 0, to rowEnds[i].
      cursor.setKey(false, data, from, rowEnds[i] - from);
      cursor.overflow = false;
      index.beginInsert(cursor);
      from = rowEnds[i];
    }
    rowCount = 0;
    // flush moves offset back to 0, so reserve must run before a row is built, never between
    // building it and commit.
    start = offset = 0;
  }

  void close()
  {
    flush();
  }
}
