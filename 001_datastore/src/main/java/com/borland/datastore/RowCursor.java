package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * The cursor over one RowIndex B-tree: it encodes a row's fields into a key (the key fields first,
 * then the other fields), compares keys with the records of a page, and carries what BlockLayout
 * needs while it inserts or updates a record on a page.
 */
class RowCursor extends Cursor
{
  RowIndex index;
  StorageDataSet dataSet;
  RecordState recordState;
  int mode;
  int openFlags;
  int dataOrdinal;
  boolean detached;
  boolean blobMode;
  boolean searchLast;

  // the key being built or searched; keyLength is the length of the record in keyBuffer
  int keyLength;
  int childLink;
  int link;
  long rowId;
  long internalRow;
  RowVariant[] row;

  // page-level insert/update state for BlockLayout
  int entryCount;
  int matchedPrefix;
  int partialPrefix;
  int targetCount;
  int targetPage;
  int slotCount;
  Journal journal;

  // overflow rows
  int overflowCount;
  RowCursor overflowData;
  byte[] rowBytes;
  int rowLength;

  /**
   * A replacement of the record the cursor is on, written in place by BlockLayout.placeEntry when it
   * fits (bytes[0..length) in the short-prefixed record form). The owner is told when the replacement
   * is dropped (discard) or when its old form is to be forgotten (erase).
   */
  static final class Journal
  {
    byte[] bytes;
    int length;
    boolean written;
    boolean discarded;
    Owner owner;

    interface Owner
    {
      void discard();

      void erase();
    }
  }

  RowCursor(RowIndex index, int keyBytes, int keyCount, FieldType[] fieldTypes, int options, SearchKey reader,
      int rowSize, Object listener, StringEncoder encoder, StringDecoder decoder, int storeType,
      Object encoding)
  {
    this.index = index;
    this.keyCount = keyCount;
    this.keyElements = fieldTypes;
    this.flags = options;
    this.searchKey = reader;
    this.node = reader;
    this.reader = reader;
    this.encoder = encoder;
    this.decoder = decoder;
    // encoding is used as the decoder only when it is a StringDecoder; otherwise the decoder given
    // is used.
    this.encoding = encoding instanceof StringDecoder ? (StringDecoder)encoding : decoder;
    this.mode = storeType;
    this.keyBuffer = new byte[rowSize + 16];
    setOrder();
  }

  /**
   * A store with row ids and no key fields (a table) is ordered by its row id, its last field: that
   * field is kept first in the record bytes. Otherwise the fields are kept in their order.
   */
  private final void setOrder()
  {
    int n = keyElements.length;
    order = new int[n];
    keyFields = keyCount;
    boolean idFirst = DataStore.hasRowIds(mode) && keyCount == 0 && n > 0;
    for (int p = 0; p < n; p++)
    {
      // With row ids and no key fields, e.g. 3 fields: order = {2, 0, 1}, so place 0 holds field 2
      // (the row id).
      order[p] = idFirst ? (p == 0 ? n - 1 : p - 1) : p;
    }
    if (idFirst)
    {
      keyFields = 1;
    }
    // key fields are encoded in their bytewise-ordered form
    for (int p = 0; p < keyFields && p < n; p++)
    {
      FieldType f = keyElements[order[p]];
      // The flags are set on the FieldType objects themselves, which cursors copied from this one
      // share.
      if ((f.flags & FieldType.FLAG_PACKED) == 0)
      {
        f.flags |= FieldType.FLAG_RAW;
      }
    }
    fieldOffsets = new int[n + 1];
    fieldEnds = new int[n + 1];
    // One mask byte per 8 fields: n = 8 gives 2.
    maskOffsets = new int[(n >> 3) + 1];
  }

  /** The field holding the row id. */
  final int rowIdField()
  {
    return keyElements.length - 1;
  }

  RowCursor(RowCursor source, int[] columnMap)
  {
    this.index = source.index;
    this.keyCount = source.keyCount;
    this.keyElements = source.keyElements;
    this.flags = source.flags;
    this.searchKey = source.searchKey;
    this.node = source.node;
    this.reader = source.reader;
    this.encoder = source.encoder;
    this.decoder = source.decoder;
    this.encoding = source.encoding;
    this.mode = source.mode;
    this.columnMap = columnMap;
    this.keyBuffer = new byte[source.keyBuffer.length];
    this.indexRef = source.indexRef;
    this.blobState = source.blobState;
    this.columns = source.columns;
    if (columns != null)
    {
      this.variants = TableData.createVariants(columns);
    }
    setOrder();
  }

  /**
   * setOrder already ran with source's mode, so order follows that mode, not the one set here.
   */
  RowCursor(RowCursor source, int mode)
  {
    this(source, source.columnMap);
    this.mode = mode;
  }

  // ---- the key in keyBuffer
  //
  // keyBuffer[0..keyLength) holds a record as the codecs encode it, the key fields first. A search
  // compares its first searchLength bytes (the key fields it was given); it is a full key when it
  // holds all keyCount key fields.

  int searchLength;
  boolean fullKey;
  // order[p] is the field kept at place p of a record; keyFields of them form the key
  int[] order;
  int keyFields;
  int[] fieldEnds;
  boolean overflow;
  short rowFlags;
  int[] fieldOffsets;
  private Variant scratch = new Variant();

  /** The codecs read the record the reader is on and encode through this cursor. */
  final void bind()
  {
    // Codecs are shared between cursors; each read rebinds them, since the last cursor to bind
    // them owns them.
    for (int i = 0; i < keyElements.length; i++)
    {
      if (keyElements[i].cursor != this)
      {
        keyElements[i].attach(this);
      }
    }
  }

  private final void ensureKey(int size)
  {
    if (keyBuffer.length < size)
    {
      byte[] b = new byte[Math.max(size, keyBuffer.length * 2)];
      System.arraycopy(keyBuffer, 0, b, 0, keyBuffer.length);
      keyBuffer = b;
    }
  }

  /** Encodes values[from..from+count) as the fields 0..count-1 of the key. */
  void setValues(RowVariant[] values, int from, int count)
  {
    bind();
    if (count > keyElements.length)
    {
      count = keyElements.length;
    }
    int pos = 0;
    int placed = 0;
    int lastLength = 0;
    searchLength = -1;
    for (int p = 0; p < keyElements.length; p++)
    {
      int i = order[p];
      // With fewer values than fields, encoding stops at the first place whose field was not
      // given, so a partial key is always a prefix in place order.
      if (i >= count)
      {
        if (count < keyElements.length)
        {
          break;
        }
        continue;
      }
      // The key fields end here; searchLength stops a search from comparing the fields after them.
      if (placed == keyFields)
      {
        searchLength = pos;
      }
      ensureKey(pos + keyElements[i].getMaxSize() + 16);
      lastLength = keyElements[i].encodeVariant(keyBuffer, pos, values[from + i]);
      pos += lastLength;
      placed++;
    }
    if (placed == keyElements.length && (mode == SortCursorBuilder.SORT_INDEX || mode == TableData.INSERT_INDEX))
    {
      // An index record ends with a trailer whose last byte gives the length of the field before
      // it (the row id), so BlockLayout never shares those bytes as a prefix (RecordHeaderBuffer).
      int trailer = DataStore.hasRowIds(mode) ? 6 : 2;
      // The trailer is zero bytes followed by the length of the last field encoded: a 9-byte row
      // id with row ids gives 00 00 00 00 00 09.
      for (int t = 0; t < trailer - 1; t++)
      {
        keyBuffer[pos++] = 0;
      }
      keyBuffer[pos++] = (byte)lastLength;
    }
    keyLength = pos;
    // When no field follows the key fields, the whole record, trailer included, is compared.
    if (searchLength < 0)
    {
      searchLength = pos;
    }
    fullKey = placed >= keyFields;
    overflow = false;
    // A new key clears the links left from the previous walk down the tree.
    link = childLink = 0;
  }

  /** The key of the row with id rowId, values the other fields, status the last field. */
  void insertValues(long rowId, short status, RowVariant[] values)
  {
    int n = keyElements.length;
    RowVariant[] all = new RowVariant[n];
    // With row ids, the last field is filled from rowId, never from values.
    int user = DataStore.hasRowIds(mode) ? n - 1 : n;
    for (int i = 0; i < n; i++)
    {
      if (i < user && values != null && i < values.length)
      {
        all[i] = values[i];
      }
      else
      {
        // Fields without a value are encoded as unassigned nulls.
        all[i] = new RowVariant(Variant.LONG);
        all[i].setUnassignedNull();
      }
    }
    if (user < n)
    {
      all[user].setLong(rowId);
    }
    setValues(all, 0, n);
    this.rowId = rowId;
    rowFlags = status;
  }

  /** A search for the rows whose first count fields are values[0..count). */
  void seek(long rowId, RowVariant[] values, int count)
  {
    this.rowId = rowId;
    setValues(values, 0, count);
  }

  /** A search for the row with id rowId, kept in field ordinal. */
  void setRowId(long rowId, int ordinal)
  {
    bind();
    this.rowId = rowId;
    scratch.setLong(rowId);
    // Only place 0 is encoded, so keyLength equals searchLength.
    keyLength = searchLength = keyElements[order[0]].encodeVariant(keyBuffer, 0, scratch);
    fullKey = keyFields <= 1;
    overflow = false;
  }

  /** Takes the record data[ofs..ofs+len) as the key. */
  void setKey(boolean compressed, byte[] data, int ofs, int len)
  {
    ensureKey(len + 16);
    System.arraycopy(data, ofs, keyBuffer, 0, len);
    keyLength = len;
    searchLength = keyPartLength(keyBuffer, len);
    fullKey = true;
    // setKey marks the key as an overflow row; loadKey clears the mark.
    overflow = true;
  }

  void loadKey(boolean full, byte[] data, int ofs, int len)
  {
    setKey(false, data, ofs, len);
    overflow = false;
  }

  /** The encoded length of the key fields of the record buf[0..len). */
  private final int keyPartLength(byte[] buf, int len)
  {
    int pos = 0;
    for (int p = 0; p < keyFields && p < keyElements.length && pos < len; p++)
    {
      pos += keyElements[order[p]].getEncodedLength(buf, pos);
    }
    // A record cut short inside a key field gives len, not more.
    return pos > len ? len : pos;
  }

  byte[] keyBytes()
  {
    return keyBuffer;
  }

  int keyLength()
  {
    return keyLength;
  }

  byte[] getKey(int ofs)
  {
    return keyBuffer;
  }

  int getKeyLength()
  {
    return keyLength;
  }

  byte[] getRowData()
  {
    return keyBuffer;
  }

  byte[] getKeyBuffer()
  {
    return keyBuffer;
  }

  /** Loads the record the reader of source is on (or source's key) into this cursor. */
  void copyFrom(RowCursor source, boolean withKey)
  {
    // With no key held, the record is read again from the reader's page.
    if (source == this || source.keyLength == 0)
    {
      SearchKey reader = (SearchKey)source.searchKey;
      byte[] row = reader.gatherRow();
      setKey(false, row, 0, reader.size());
    }
    else
    {
      setKey(false, source.keyBuffer, 0, source.keyLength);
      searchLength = source.searchLength;
      fullKey = source.fullKey;
    }
    rowId = source.rowId;
    rowFlags = source.rowFlags;
    overflow = false;
  }

  // ---- comparing with the records of a page

  void prepare()
  {
    matchedPrefix = 0;
    partialPrefix = 0;
  }

  /**
   * Compares the search key with a record whose first prefix bytes equal those of the search key
   * and whose next bytes are data[ofs..ofs+len): 2 when the search key is after the record, 256
   * when it is before, 513 when the record holds the whole key, 768 when it holds the (partial)
   * key searched. matchedPrefix becomes the number of leading bytes the two share.
   */
  int compareKey(int prefix, byte[] data, int ofs, int len)
  {
    // partialPrefix keeps the shared length from the record compared before.
    partialPrefix = matchedPrefix;
    int i = prefix;
    int j = ofs;
    int end = ofs + len;
    while (i < searchLength)
    {
      // A record that ends inside the search key sorts before it, so the key is after it (2).
      if (j >= end)
      {
        matchedPrefix = i;
        return 2;
      }
      int a = keyBuffer[i] & 255;
      int b = data[j] & 255;
      if (a != b)
      {
        matchedPrefix = i;
        // Bytes compare unsigned: 0x80 is after 0x7F.
        return a > b ? 2 : 256;
      }
      i++;
      j++;
    }
    matchedPrefix = i;
    // Bytes past searchLength never count, so a partial key matches every record that starts with
    // it.
    return fullKey ? 513 : 768;
  }

  /** Compares the key of the record reader is on with this search key (0 = equal). */
  int search(byte[] key, int ofs, int len)
  {
    prepare();
    int r = compareKey(0, key, ofs, len);
    // Maps to compareTo style: 1 when the key is after the record, -1 before, 0 on a match.
    return r == 513 || r == 768 ? 0 : r == 2 ? 1 : -1;
  }

  // ---- page-level state for BlockLayout

  void clear()
  {
    overflow = false;
    overflowCount = 0;
    entryCount = 0;
    link = childLink = 0;
    keyLength = 0;
    targetCount = targetPage = 0;
  }

  void cancel()
  {
    overflow = false;
    targetPage = 0;
  }

  /** Also true after BlockLayout merged pages (targetPage set): the parent drops its entry. */
  boolean hasOverflow()
  {
    return overflow || targetPage != 0;
  }

  void setLink(int link)
  {
    this.link = link;
  }

  int childPage()
  {
    return link;
  }

  void setPage(int page)
  {
    link = page;
    overflow = true;
  }

  void setStart(int start)
  {
    entryCount = start;
  }

  void refreshJournal()
  {
  }

  void dropJournal()
  {
    journal = null;
  }

  // ---- reading the record the reader is on

  /** The offsets of the fields of the current record (and its end as the last one). */
  void getRowOffsets()
  {
    bind();
    SearchKey reader = (SearchKey)searchKey;
    int pos = 0;
    int size = reader.size();
    for (int p = 0; p < keyElements.length; p++)
    {
      int i = order[p];
      fieldOffsets[i] = pos;
      keyElements[i].dataOffset = pos;
      if (keyElements[i] instanceof StreamFieldCodec)
      {
        // A stream field takes the rest of the record, so it has to be at the last place.
        pos = size;   // raw bytes to the end of the record
      }
      else if (pos < size)
      {
        pos += keyElements[i].getLengthAt(pos);
      }
      fieldEnds[i] = pos;
    }
    fieldOffsets[keyElements.length] = fieldEnds[keyElements.length] = pos;
    node = reader;
    pageData = reader.pageData;
    position = reader.dataOffset;
  }

  void readRow(RowVariant[] values)
  {
    bind();
    int size = ((SearchKey)searchKey).size();
    int pos = 0;
    for (int p = 0; p < keyElements.length; p++)
    {
      int i = order[p];
      // Fields the caller did not ask for are still stepped over to find the offsets of the later
      // ones.
      if (i >= values.length)
      {
        if (pos < size)
        {
          pos += keyElements[i].getLengthAt(pos);
        }
        continue;
      }
      // A record shorter than its fields reads the missing fields as unassigned nulls.
      if (pos >= size)
      {
        values[i].setUnassignedNull();
        continue;
      }
      pos += keyElements[i].writeValue(pos, values[i]);
    }
  }

  int readField(int ordinal, Variant value)
  {
    getRowOffsets();
    return keyElements[ordinal].writeValue(fieldOffsets[ordinal], value);
  }

  void getVariant(int ordinal, RowVariant value)
  {
    readField(ordinal, value);
  }

  /** Reads field 0 of the record data[ofs..] (its row id); returns it as an int. */
  int readField(byte[] data, int ofs, int len)
  {
    bind();
    return (int)rowIdAt(0);
  }

  /** Reads the field kept at place ordinal of the record (place 0 of a table's record: its row id). */
  long readLong(int ordinal)
  {
    bind();
    getRowOffsets();
    keyElements[order[ordinal]].writeValue(fieldOffsets[order[ordinal]], scratch);
    // A null field reads as 0.
    return scratch.isNull() ? 0 : scratch.getAsLong();
  }

  public Variant getValue(int ordinal)
  {
    Variant held = heldValue(ordinal);
    if (held != null)
    {
      return held;
    }
    onScanRow();
    Variant v = new Variant();
    (readVia != null ? readVia : this).readField(ordinal, v);
    return v;
  }

  int getLength(int ordinal)
  {
    getRowOffsets();
    return fieldEnds[ordinal] - fieldOffsets[ordinal];
  }

  /** The row id of the record the reader is on; without row ids its position. */
  long rowIdAt(int position)
  {
    if (!DataStore.hasRowIds(mode))
    {
      return position;
    }
    bind();
    int id = rowIdField();
    // When the row id is kept first, it is read at offset 0 without walking the other fields.
    if (order[0] == id)
    {
      keyElements[id].writeValue(0, scratch);
    }
    else
    {
      getRowOffsets();
      keyElements[id].writeValue(fieldOffsets[id], scratch);
    }
    // A null row id gives the position instead.
    return scratch.isNull() ? position : scratch.getAsLong();
  }

  public long getThisInternalRow(int table)
  {
    onScanRow();
    return rowIdAt(index.currentRow);
  }

  int currentRow()
  {
    return index.currentRow;
  }

  FieldType getField(int ordinal)
  {
    if (fieldOffsets == null)
    {
      getRowOffsets();
    }
    FieldType f = keyElements[ordinal];
    // These are offsets from the last getRowOffsets; after the reader moves, that call has to run
    // again.
    f.rowPos = fieldOffsets[ordinal];
    f.dataOffset = fieldOffsets[ordinal];
    return f;
  }

  /**
   * Writes value into the field f of the record the reader is on, in place on the page: the new
   * encoding must have the length of the old one and lie after the shared prefix.
   */
  void writeField(FieldType f, Variant value)
  {
    bind();
    int ordinal = 0;
    // f is looked up by identity and has to be one of keyElements.
    while (keyElements[ordinal] != f)
    {
      ordinal++;
    }
    SearchKey reader = (SearchKey)searchKey;
    int at = fieldOffsets[ordinal];
    int old = fieldEnds[ordinal] - at;
    byte[] tmp = new byte[f.getMaxSize() + 16];
    int len = f.encodeVariant(tmp, 0, value);
    // The page holds only the last dataLength bytes of the record; the first size - dataLength
    // bytes are shared with the record before it. For example, size 40, dataLength 30 and at 25
    // give pagePos = dataOffset + 15.
    int pagePos = reader.dataOffset + (at - (reader.size() - reader.dataLength));
    // A change of length would move the fields after this one, and a field inside the shared
    // prefix is not on this page.
    if (len != old || at < reader.size() - reader.dataLength)
    {
      DataStoreException.operationInProgress();
    }
    System.arraycopy(tmp, 0, reader.pageData, pagePos, len);
  }

  /** Replaces field ordinal of the key in keyBuffer by value. */
  void writeField(int ordinal, Variant value)
  {
    bind();
    int at = 0;
    int end = 0;
    int pos = 0;
    for (int p = 0; p < keyElements.length; p++)
    {
      int i = order[p];
      // Places past keyLength count as empty.
      int len = pos < keyLength ? keyElements[i].getEncodedLength(keyBuffer, pos) : 0;
      if (i == ordinal)
      {
        at = pos;
        end = pos + len;
      }
      pos += len;
    }
    byte[] tmp = new byte[keyElements[ordinal].getMaxSize() + 16];
    int len = keyElements[ordinal].encodeVariant(tmp, 0, value);
    int tail = keyLength - end;
    ensureKey(at + len + tail + 16);
    // The tail moves before the new bytes are written, so a longer field cannot overwrite it:
    // replacing 4 bytes with 6 moves the tail 2 bytes right.
    System.arraycopy(keyBuffer, end, keyBuffer, at + len, tail);
    System.arraycopy(tmp, 0, keyBuffer, at, len);
    keyLength = at + len + tail;
    // The field replaced may be a key field, so the compared length is found again.
    searchLength = keyPartLength(keyBuffer, keyLength);
  }

  /** Encodes value as field ordinal into data at ofs; returns its length. */
  int writeColumn(int ordinal, byte[] data, int ofs, Variant value)
  {
    bind();
    return keyElements[ordinal].encodeVariant(data, ofs, value);
  }

  short getFlags()
  {
    return rowFlags;
  }

  void setFlags(short flags)
  {
    rowFlags = flags;
  }

  /** Sets the status (last field) of the record the reader is on. */
  void setStatus(TxSessionHandle tx, Session page, short status)
  {
    rowFlags = status;
  }

  // ---- the blob table's data column (CursorState)

  /**
   * The stream writes the data column (the raw bytes of a StreamFieldCodec, to the end of the
   * record) of the record being built right into the key.
   */
  void setOutput(OutBuffer output)
  {
    int pos = keyLength;
    // Room for the largest data column or one block, whichever is larger.
    ensureKey(pos + Math.max(keyElements[keyElements.length - 1].getMaxSize(), index.blockSize));
    output.attach(keyBuffer, pos);
  }

  /** Ends the data column written through setOutput after size bytes. */
  void setSize(int size)
  {
    keyLength += size;
  }

  /** Hands the data column (field ordinal) of the record the reader is on to stream. */
  void bindStream(int ordinal, BlobStream stream, int segment)
  {
    getRowOffsets();
    SearchKey reader = (SearchKey)searchKey;
    FieldType f = keyElements[ordinal];
    int at = fieldOffsets[ordinal];
    int len = fieldEnds[ordinal] - at;
    reader.writeAt(at, len);
    if (!(f instanceof StreamFieldCodec))
    {
      // A codec that is not a stream starts the field with a header; the reader's offset moves
      // past it to the data.
      f.parseHeader(reader.data, reader.offset, len);
      reader.offset = f.start;
    }
    stream.bindBuffer(reader, segment);
  }

  /**
   * Replaces the data column (field ordinal) of the record the reader is on by data[start..
   * start+length) and writes the record back; false when it could not be written.
   */
  boolean writeColumn(FieldType codec, int ordinal, byte[] data, int start, int length, boolean flag)
  {
    copyFrom(this, true);
    getRowOffsets();
    int at = fieldOffsets[ordinal];
    int head = 0;
    if (!(codec instanceof StreamFieldCodec))
    {
      // Header 16, then the length in two bytes, high byte first: length 300 gives 16, 1, 44. Only
      // the low 16 bits of the length are kept.
      keyBuffer[at] = 16;
      keyBuffer[at + 1] = (byte)(length >> 8);
      keyBuffer[at + 2] = (byte)length;
      head = 3;
    }
    ensureKey(at + length + head + 16);
    System.arraycopy(data, start, keyBuffer, at + head, length);
    keyLength = at + head + length;
    searchLength = keyPartLength(keyBuffer, keyLength);
    fullKey = true;
    // this is the index's auxCursor, which the removal reuses for the parent entries
    byte[] record = java.util.Arrays.copyOf(keyBuffer, keyLength);
    index.advance();
    loadKey(true, record, 0, record.length);
    return index.beginEdit(this, false);
  }

  // ---- the tree cursor of the natural order (BTreeIndex.treeCursor)

  int getLimit()
  {
    return index.getRecordCount();
  }

  void moveTo(int position)
  {
    index.seekRow(position);
    this.position = index.currentRow;
    internalRow = rowIdAt(position);
  }

  /**
   * Makes the key the row with id internalRow (RowMutator, IndexSet). For an update (a record
   * state holding new values, not a delete) the new record is first encoded into the record
   * state's data, which IndexSet writes back after the old record is removed.
   */
  void moveTo(long internalRow, int ordinal)
  {
    if (recordState != null && !recordState.deleted && recordState.values != null)
    {
      // The new record is encoded before setRowId below, which overwrites keyBuffer.
      insertValues(internalRow, rowFlags, recordState.values);
      if (recordState.data.length < keyLength)
      {
        // data only grows and may be longer than the record; version holds the record's length.
        recordState.data = new byte[keyLength];
      }
      System.arraycopy(keyBuffer, 0, recordState.data, 0, keyLength);
      recordState.version = keyLength;
    }
    if (DataStore.hasRowIds(mode))
    {
      setRowId(internalRow, rowIdField());
    }
    else
    {
      index.seekRow((int)internalRow);
      // Without row ids, the record itself becomes the key.
      copyFrom(this, true);
    }
    this.internalRow = internalRow;
  }

  void find(long internalRow)
  {
    index.seekPosition(internalRow);
    position = index.currentRow;
    scanRow = index.currentRow;
    this.internalRow = internalRow;
  }

  void findClosest(long internalRow, int start)
  {
    if (index.getRecordCount() < 1)
    {
      position = -1;
      return;
    }
    if (DataStore.hasRowIds(mode))
    {
      setRowId(internalRow, rowIdField());
      index.locateRow(false);
    }
    else
    {
      // An id past the last row moves to the last row.
      index.seekRow((int)Math.min(internalRow, index.getRecordCount() - 1));
    }
    position = index.currentRow;
    this.internalRow = rowIdAt(position);
  }

  void release()
  {
  }

  int status()
  {
    return rowFlags;
  }

  void setStatus(long internalRow, int status)
  {
    index.setRowStatus(internalRow, status);
  }

  void resetScan()
  {
    newGen();
  }

  public void findPosition(int position)
  {
    if (index.getRecordCount() > 0)
    {
      index.seekRow(position);
    }
    this.position = position;
    scanRow = position;
  }

  RowCursor getTableCursor()
  {
    return this;
  }

  int getKeyCount()
  {
    return keyCount;
  }

  RowVariant getRowVariant(int ordinal)
  {
    return variants[ordinal];
  }

  int getColumnBase()
  {
    return 0;
  }

  int getFieldCount()
  {
    return keyElements.length;
  }

  FieldType[] getCodecs()
  {
    return keyElements;
  }

  void attach(NodeReader reader)
  {
    searchKey = node = this.reader = reader;
    for (int i = 0; i < keyElements.length; i++)
    {
      keyElements[i].attach(this);
    }
  }

  /** Copies a record of another store: the key to store, then its values. */
  void prepareRow(byte[] key, int ofs, int len)
  {
    setKey(false, key, ofs, len);
  }

  void storeRow(byte[] key, int len, RowVariant[] values)
  {
    setValues(values, 0, Math.min(values.length, keyElements.length));
  }

  public void close()
  {
    if (ownedDataSet != null)
    {
      StorageDataSet ds = ownedDataSet;
      // Cleared before close, so a second close does nothing.
      ownedDataSet = null;
      // a temp table of a statement (main cursor flag 4, SqlHelp.makeTempTable) goes with it
      boolean temp = readVia != null && (readVia.flags & 4) != 0;
      ds.close();
      DataStoreConnection connection = (DataStoreConnection)ds.getStore();
      // The temp table's store is released only after the data set is closed, and only while the
      // connection is open and the table still exists.
      if (temp && connection.isOpen() && connection.tableExists(ds.getStoreName()))
      {
        connection.session.releaseStore(connection, ds.getStoreName());
      }
    }
  }

  // ---- the SQL side: a cursor of its own over a table's RowIndex (DataStoreConnection.openTable)

  /** The position this cursor scans (first/next/findPosition/find); -1 while it has none. */
  int scanRow = -1;
  /**
   * The cursor that decodes the rows for this one: the table's main cursor, which holds the
   * table's blob store (this cursor keeps none, so SqlHelp may give it a statement's blob store).
   */
  RowCursor readVia;
  /** The data set this cursor opened for itself; closed with the cursor. */
  StorageDataSet ownedDataSet;
  /** The search values putKeyValue gave, by key place (RowIndex.seek). */
  Variant[] keyValues;
  int keyValueCount;

  /** Several cursors share one RowIndex: puts the index back on this cursor's row. */
  final void onScanRow()
  {
    // A scan position past the end, e.g. after another cursor removed rows, leaves the index where
    // it is.
    if (scanRow >= 0 && scanRow < index.getRecordCount())
    {
      index.seekIfChanged(scanRow);
    }
  }

  /** The columns of the data set this cursor reads (they carry their ordinals), else the stored ones. */
  public Column[] getColumns()
  {
    if (dataSet != null && dataSet.getColumns() != null)
    {
      return dataSet.getColumns();
    }
    return columns;
  }

  /** Reads field column of the current row into its RowVariant (SqlNavCursor reads it there). */
  public void provideFieldBytes(int column, int length)
  {
    if (variants != null && column < variants.length)
    {
      onScanRow();
      (readVia != null ? readVia : this).readField(column, variants[column]);
    }
  }

  protected void getRowOffsets(int k)
  {
    getRowOffsets();
  }

  /** The row id kept by the record at position pos of this index (its last field). */
  long getInternalRow(int pos)
  {
    index.seekIfChanged(pos);
    return readLong(rowIdField());
  }

  /**
   * Keeps value as the search value of key place ordinal + dataOrdinal (place 0 resets the key);
   * returns the bytes the field takes in a key.
   */
  int putKeyValue(int ordinal, byte[] key, int ofs, Variant value)
  {
    int place = ordinal + dataOrdinal;
    // The array is replaced only when it is missing or too short; values put before a replacement
    // are lost.
    if (keyValues == null || keyValues.length < keyElements.length)
    {
      keyValues = new Variant[keyElements.length];
    }
    if (place == 0)
    {
      // Place 0 starts a new key; the count is the highest place put plus 1, so places 0 and 1
      // give 2.
      keyValueCount = 0;
    }
    if (keyValues[place] == null)
    {
      keyValues[place] = new Variant();
    }
    keyValues[place].setVariant(value);
    keyValueCount = Math.max(keyValueCount, place + 1);
    // This is the largest size the field can take, not the size of value.
    return keyElements[order[place]].getMaxSize();
  }

  /** Stores the row copyTo put into this cursor as a new row of its table. */
  public void add()
  {
    if (newRow == null)
    {
      return;
    }
    com.borland.dx.dataset.DataRow r = new com.borland.dx.dataset.DataRow(dataSet);
    // Values beyond the data set's columns are ignored.
    int count = Math.min(newRow.length, dataSet.getColumnCount());
    for (int i = 0; i < count; i++)
    {
      if (newRow[i] != null)
      {
        r.setVariant(i, newRow[i]);
      }
    }
    dataSet.addRow(r);
    // The values are cleared after the add, so the next row copied in starts with unassigned
    // nulls.
    for (int i = 0; i < newRow.length; i++)
    {
      if (newRow[i] != null)
      {
        newRow[i].setUnassignedNull();
      }
    }
  }

  /** Moves to the first row of the index; false when it has none. */
  public boolean first()
  {
    newGen();
    if (index.getRecordCount() < 1)
    {
      scanRow = -1;
      return false;
    }
    index.seekRow(0);
    position = 0;
    scanRow = 0;
    // The lock is taken after the move, so it falls on the row just reached.
    lockRow();
    return true;
  }

  /** Moves to the row after the current one; false after the last. */
  public boolean next()
  {
    newGen();
    // Without a scan position, the scan continues from the row the shared index is on.
    int next = (scanRow >= 0 ? scanRow : index.currentRow) + 1;
    if (next >= index.getRecordCount())
    {
      return false;
    }
    index.seekRow(next);
    position = next;
    scanRow = next;
    lockRow();
    return true;
  }

  /**
   * Locks the row of a statement's table cursor for its connection, as SqlIndexCursor does: a row
   * another connection holds throws TxException 6026, on which the QueryEngine waits for the row
   * and runs the statement again (or, at isolation level 8, fails).
   */
  private final void lockRow()
  {
    TxSessionHandle rowLocker = index.tx;
    if (dataSet != null && rowLocker != null && rowLocker.session != null)
    {
      rowLocker.session.lockRow((DataStoreConnection)dataSet.getStore(), getThisInternalRow(0), false);
    }
  }

  public int getRowCount()
  {
    return index.getRecordCount();
  }

  // ---- a locate through an index (this cursor is BTreeIndex.searchKey)

  Column[] locateColumns;
  RowVariant[] locateValues;
  int locateCount;
  int locateOrdinal;
  int partialOrdinal = -1;

  /** Keeps the values a locate looks for: values[column ordinal] for the count columns. */
  void load(Column[] columns, RowVariant[] values, int count, boolean partial)
  {
    locateColumns = columns;
    locateValues = values;
    locateCount = count;
  }

  void setLocate(int ordinal, int partialOrdinal)
  {
    locateOrdinal = ordinal;
    this.partialOrdinal = partialOrdinal;
  }

  /**
   * The position in index of the first row holding the values key was loaded with, or -1: strings
   * compared ignoring case when the locate is case insensitive, the value of a partial locate's
   * column matched by the start of the row's.
   */
  int locate(RowCursor key, int options, int ordinal, BTreeIndex index)
  {
    int last = index.lastRow();
    // Rows are scanned in index order, so the first match in that order is returned.
    for (int pos = 0; pos <= last; pos++)
    {
      RowVariant[] row = index.indexSet.fetchVariants(index.internalRow(pos));
      boolean equal = true;
      for (int i = 0; i < key.locateCount && equal; i++)
      {
        int column = key.locateColumns[i].getOrdinal();
        Variant v = row[column], value = key.locateValues[column];
        if (v.getType() == Variant.STRING && !value.isNull())
        {
          String s = value.getString();
          boolean ignoreCase = index.locateCaseInsensitive;
          // A partial locate matches when the row's string starts with the value; a row string
          // shorter than the value does not match.
          equal = i == index.locatePartialIndex ? v.getString().regionMatches(ignoreCase, 0, s, 0, s.length())
              : ignoreCase ? v.getString().equalsIgnoreCase(s) : v.getString().equals(s);
        }
        else
        {
          // Null matches only null; any other pair compares through compareTo.
          equal = v.isNull() ? value.isNull() : !value.isNull() && v.compareTo(value) == 0;
        }
      }
      if (equal)
      {
        return pos;
      }
    }
    return -1;
  }

  void prepareInsert() { }
  void updateRow(TxSessionHandle tx, BlockLayout page, boolean leaf, int from, int to) { throw new UnsupportedOperationException(); }

  /**
   * Copies what precedes the columns in a record of this store: the row id of the current row when
   * the store keeps it first (a table); returns the bytes written.
   */
  int writeHeader(byte[] data, int ofs)
  {
    int id = rowIdField();
    // Only a store with row ids that keeps the row id first has a header.
    if (keyElements.length == 0 || order[0] != id || !DataStore.hasRowIds(mode))
    {
      return 0;
    }
    getRowOffsets();
    SearchKey reader = (SearchKey)searchKey;
    int len = fieldEnds[id] - fieldOffsets[id];
    reader.writeAt(fieldOffsets[id], len);
    System.arraycopy(reader.data, reader.offset, data, ofs, len);
    return len;
  }

  /** A record keeps no column masks: nothing is written, the position stays. */
  int writeMasks(byte[] data, int ofs)
  {
    // This returns ofs itself, whereas writeHeader returns the number of bytes written.
    return ofs;
  }
}
