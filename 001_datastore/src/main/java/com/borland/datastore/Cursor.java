package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Base of the row cursors: the B-tree row cursor (RowCursor), the cursors over sorted runs
 * (OffsetCursor, SegmentCursor), the bulk appender (TableAppender) and the SQL executor's cursors.
 * It holds the codecs of the row's fields (keyElements), the reader over the current record
 * (searchKey), the record being built (rowData from rowStart..rowEnd) and the blob plumbing the
 * codecs reach through their cursor.
 */
public class Cursor
{
  // navigation over a record buffer (OffsetCursor, SegmentCursor)
  byte[] buffer;
  int position;

  // codecs of the fields, key fields first
  FieldType[] keyElements;
  protected Column[] columns;
  int keyCount;
  int[] columnMap;
  int[] maskOffsets;
  RowVariant[] variants;
  int flags;
  int segGen;
  public int baseTableIndex;
  boolean findLast;
  boolean seekAfter;

  // the current record
  NodeReader searchKey;
  NodeReader node;
  NodeReader reader;
  byte[] keyBuffer;
  byte[] pageData;
  byte[] rowData;
  int rowStart;
  int rowEnd;
  byte[] rowBuffer;
  int currentRow;

  // blob plumbing used by the codecs
  CursorState blobState;
  CursorState indexRef;
  StringEncoder encoder;
  StringDecoder decoder;
  StringDecoder encoding;
  boolean bufferBlobs;
  boolean deferBlobs;
  boolean directBlobWrite;
  boolean assignBlobIds;
  boolean blobOwner;
  boolean releaseBlob;

  protected Cursor()
  {
  }

  NodeReader getNodeReader()
  {
    return searchKey;
  }

  // ---- navigation, overridden by the concrete cursors

  public boolean first()
  {
    return false;
  }

  public boolean next()
  {
    return false;
  }

  /** A blob store handed to the cursor (SqlHelp.setBlobOwner) goes with it. */
  public void close()
  {
    // blobState must be set whenever releaseBlob is set.
    if (releaseBlob)
      blobState.release(true);
  }

  void newGen()
  {
    ++segGen;
  }

  int setActive(boolean active)
  {
    return position;
  }

  public String name()
  {
    return getClass().getName();
  }

  // ---- metadata

  public Column[] getColumns()
  {
    return columns;
  }

  /** Makes the bytes of a field of the current row available (a hook for the SQL cursors). */
  public void provideFieldBytes(int column, int length)
  {
  }

  /** Moves to the row at position (0 = first): first() and position times next(). */
  public void findPosition(int position)
  {
    if (first())
    {
      // Stops early at the last row when position is past the end. Nothing moves when first()
      // fails, as it always does in this base class.
      for (int i = 0; i < position && next(); i++)
      {
      }
    }
  }

  protected void getRowOffsets(int k)
  {
  }

  int getKeyCount()
  {
    return keyCount;
  }

  public void dump()
  {
  }

  public boolean isJoinData()
  {
    return false;
  }

  public SqlIndexCursor sqlIndexCursor()
  {
    return null;
  }

  public int getColumnCount()
  {
    Column[] cols = getColumns();
    if (cols != null)
    {
      return cols.length;
    }
    // Columns win over codecs; the count is 0 when neither is set.
    return keyElements == null ? 0 : keyElements.length;
  }

  int getIndexColumnCount()
  {
    return keyCount;
  }

  FieldType getKeyElement(int i)
  {
    return keyElements[i];
  }

  byte[] getKeyBuffer()
  {
    return keyBuffer;
  }

  int getFixedRowSize()
  {
    int size = 0;
    // The size is 0 when there are no codecs; the null test sits in the loop condition.
    for (int i = 0; keyElements != null && i < keyElements.length; i++)
    {
      size += keyElements[i].getMaxSize();
    }
    return size;
  }

  public int getRowCount()
  {
    return 0;
  }

  // ---- a temp table kept by the SQL state for reuse

  private boolean cached;

  public void cache()
  {
    cached = true;
  }

  public void uncache()
  {
    // Cleared before close, so canReuse is already false if close fails.
    cached = false;
    close();
  }

  public boolean canReuse()
  {
    return cached;
  }

  /** The ordinals of the first count columns: their own ordinals, or 0..count-1. */
  public int[] getOrdinals(boolean byOrdinals, int count)
  {
    int[] ordinals = new int[count];
    Column[] columns = getColumns();
    for (int i = 0; i < count; i++)
    {
      // With no columns the ordinals fall back to 0..count-1. With columns, count must not exceed
      // their number.
      ordinals[i] = byOrdinals && columns != null ? columns[i].getOrdinal() : i;
    }
    return ordinals;
  }

  /** The columns of this cursor, as a new array. */
  public Column[] projectColumns(boolean byOrdinals)
  {
    Column[] cols = getColumns();
    // Copies the array only; the Column objects are shared.
    return cols == null ? new Column[0] : cols.clone();
  }

  /** The cursor over the rows of a table this cursor reads, or null. */
  RowCursor getTableCursor()
  {
    return null;
  }

  final void useBlobState(CursorState state)
  {
    blobState = state;
    // values streamed through an OutBuffer (ObjectValueCodec) go under an id of their own
    assignBlobIds = true;
  }

  // ---- the record being built (TableAppender)

  final void init(RowCursor source, NodeReader reader)
  {
    // These fields share the source's arrays and codecs; nothing is copied.
    keyElements = source.keyElements;
    columns = source.columns;
    keyCount = source.keyCount;
    encoder = source.encoder;
    decoder = source.decoder;
    encoding = source.encoding;
    blobState = source.blobState;
    indexRef = source.indexRef;
    searchKey = reader;
  }

  final void copyRow(int at, byte[] src, int ofs, int length)
  {
    ensureRow(at + length);
    System.arraycopy(src, ofs, rowData, at, length);
    // Anything recorded past at + length is dropped from the row.
    rowEnd = at + length;
  }

  final void ensureRow(int size)
  {
    if (rowData == null || rowData.length < size)
    {
      // The buffer at least doubles. At 64 bytes, a need of 70 gives 128 and a need of 300 gives
      // 300; the first buffer holds at least 64.
      byte[] data = new byte[Math.max(size, rowData == null ? 64 : rowData.length * 2)];
      if (rowData != null)
      {
        System.arraycopy(rowData, 0, data, 0, rowData.length);
      }
      rowData = data;
    }
  }

  public void add()
  {
  }

  /**
   * Sets up this cursor to keep rows of the fields fs (SQL cursors that build their own rows):
   * keyBytes is the size of the key buffer, count the number of fields, keyCount the key fields
   * (-1: none), rowSize the size of the row buffer.
   */
  void initElements(int keyBytes, int count, FieldType[] fs, int keyCount, OffsetCursor oc, int rowSize,
      Object listener, StringEncoder encoder, StringDecoder decoder, int blockSize, int options)
  {
    keyElements = fs;
    // A negative key count means no key fields and is stored as 0.
    this.keyCount = keyCount < 0 ? 0 : keyCount;
    this.encoder = encoder;
    this.decoder = decoder;
    this.encoding = decoder;
    // Both buffers are at least one byte, even for a size of 0.
    keyBuffer = new byte[Math.max(keyBytes, 1)];
    rowBuffer = new byte[Math.max(rowSize, 1)];
    for (int i = 0; i < fs.length; i++)
    {
      // Each codec now reads through this cursor, even if another cursor used it before.
      fs[i].cursor = this;
      fs[i].elementCount = count;
    }
  }

  /** Allocates the buffers of the row this cursor builds. */
  void allocate()
  {
    int size = Math.max(getFixedRowSize(), 1);
    if (rowBuffer == null || rowBuffer.length < size)
    {
      rowBuffer = new byte[size];
    }
    // An existing key buffer is kept even when it is smaller than the row size.
    if (keyBuffer == null)
    {
      keyBuffer = new byte[size];
    }
  }

  // ---- the new row being copied into this cursor (copyTo, then add)

  Variant[] newRow;

  void setNewValue(int i, Variant value)
  {
    if (newRow == null || newRow.length <= i)
    {
      // Sized for at least all the columns, so later fields do not grow it again.
      Variant[] row = new Variant[Math.max(i + 1, getColumnCount())];
      if (newRow != null)
      {
        System.arraycopy(newRow, 0, row, 0, newRow.length);
      }
      newRow = row;
    }
    if (newRow[i] == null)
    {
      newRow[i] = new Variant();
    }
    // The value is copied into a Variant kept per field, so the caller may reuse its own Variant.
    newRow[i].setVariant(value);
  }

  /**
   * Copies the values matchSet[i] of the current row into the new row of target as its field i;
   * target.add() then stores that row. buf/ofs are target's row buffer; options are the table
   * copy options (4 resolvable, 8 not).
   */
  public void copyTo(int[] matchSet, Cursor target, byte[] buf, int ofs, int options)
  {
    for (int i = 0; i < matchSet.length; i++)
    {
      // A negative source ordinal puts a null in that field.
      target.setNewValue(i, matchSet[i] < 0 ? Variant.nullVariant : getValue(matchSet[i]));
    }
  }

  void allocate(long rowId, int at, int size)
  {
    ensureRow(at + size);
    // The space is reserved, but rowEnd stays at its start until the bytes are written.
    rowEnd = at;
  }

  // ---- values

  /** The value of field ordinal of the current row. */
  public Variant getValue(int ordinal)
  {
    Variant held = heldValue(ordinal);
    if (held != null)
    {
      return held;
    }
    Variant v = new Variant();
    // The cursor is made active before the codec reads the row at position.
    setActive(true);
    keyElements[ordinal].writeValue(position, v);
    return v;
  }

  /** The value put for field ordinal in the current generation (SqlHelp.setJoinValues), or null. */
  final Variant heldValue(int ordinal)
  {
    // newGen() makes every held value stale at once by bumping segGen, without clearing any of
    // them.
    if (keyElements != null && ordinal < keyElements.length && keyElements[ordinal].valueGen == segGen
        && keyElements[ordinal].held != null)
    {
      Variant v = new Variant();
      // A copy, so callers cannot change the held value.
      v.setVariant(keyElements[ordinal].held);
      return v;
    }
    return null;
  }

  long readLong(int ordinal)
  {
    return getValue(ordinal).getAsLong();
  }

  /** The internal row of the current row of table (its field 0 holds it). */
  public long getThisInternalRow(int table)
  {
    // table is not used; field 0 of the current row is always read.
    return readLong(0);
  }

  long getRowAddress(int ordinal)
  {
    return readLong(ordinal);
  }

  /**
   * Writes the bytes the encoder holds to a blob of this cursor's store and puts the blob header at
   * data[pos]; returns the header length.
   */
  int writeBlob(byte[] data, int pos, int ordinal, java.io.InputStream in)
  {
    return blobState.encodeStream(data, pos, in);
  }
}
