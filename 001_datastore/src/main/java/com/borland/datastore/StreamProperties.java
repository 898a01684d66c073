package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.SortDescriptor;

import java.util.Locale;

/**
 * Describes one stream of a store: a table, an index, a blob store or a file stream. The directory
 * (StreamCleaner) fills it from a directory row; RowIndex, IndexRef and BlockLayout open the
 * stream's pages from it.
 */
public class StreamProperties {
  // where the stream lives
  StoreSession session;
  StoreSession pageBuffer;
  StoreSession dataFile;
  int handle;
  int baseHandle;
  int indexHandle;
  int rootPage;
  IndexRef indexRef;
  IndexRef secondaryIndex;
  int streamSlot;
  StreamProperties next;

  // directory row
  String name;
  String storeName;
  String tableName;
  String attribute;
  String text;
  String className;
  int type;
  int flags;
  int pageFlags;
  int serial;
  int fileLength;
  int lengthTolerance;
  int dataBlocks;
  int indexBlocks;

  // row layout
  FieldType[] fieldTypes;
  Column[] columns;
  int columnCount;
  int keyCount;
  int[] keyFields;
  int[] columnMap;
  ReadRow columnSource;
  ColumnMapping columnMapping;
  SortDescriptor indexDescriptor;
  Locale tableLocale;
  int options;
  StringDecoder encoding;
  int cursorFlags;
  int storeFlags;
  int initialRows;

  // open state
  CursorState cursorState;
  TableData listener;
  long rowIdBase;
  int headerValue;
  short headerFlags;
  int blockSize;
  int refCount;
  int position;
  int capacity;
  boolean useScratch;

  public StreamProperties() {
  }

  /**
   * The directory's and the blob stores' form: the name, the stream type (-16383 blob store, 8192
   * file stream, 0 the directory), the page flags, the root page, the number of key fields, the field
   * codecs, the page of its index (-1 none), the start position and capacity in blocks, the blob
   * store of its rows, the first row id and the cursor options.
   */
  StreamProperties(StoreSession session, Object name, int type, int flags, int rootPage, int keyCount,
      Object fieldTypes, int indexHandle, int position, int capacity, CursorState cursorState,
      long rowIdBase, int options) {
    this.session = session;
    // All three page sources start as the one session, while the no-argument constructor leaves
    // them null.
    this.pageBuffer = session;
    this.dataFile = session;
    // The one name fills the name, store name and table name alike; a name that is not a String
    // fails here with ClassCastException.
    this.name = this.storeName = this.tableName = (String)name;
    this.type = type;
    this.flags = this.pageFlags = flags;
    // The handle and base handle both start at the root page.
    this.handle = this.baseHandle = this.rootPage = rootPage;
    this.keyCount = keyCount;
    // A non-null value that is not a FieldType array fails this cast, but null passes.
    this.fieldTypes = (FieldType[])fieldTypes;
    this.indexHandle = indexHandle;
    this.position = position;
    this.capacity = capacity;
    this.cursorState = cursorState;
    this.rowIdBase = rowIdBase;
    this.options = options;
    // With no session, blockSize keeps its default of 0, so only session-built instances carry a
    // real block size.
    if (session != null)
      this.blockSize = session.getBlockSize();
  }

  public Column[] getColumns() {
    // This returns the stored array itself, so a caller's changes to it show here.
    return columns;
  }

  public String getIndexName() {
    // Without an index descriptor, these queries answer null or false rather than throwing.
    return indexDescriptor == null ? null : indexDescriptor.getIndexName();
  }

  public boolean isUnique() {
    return indexDescriptor != null && indexDescriptor.isUnique();
  }

  /**
   * A primary index: the SQL layer's PRIMARY KEY (SortDescriptor options 0xe).
   */
  public boolean isPrimary() {
    return indexDescriptor != null && indexDescriptor.isPrimary();
  }

  public boolean isDescending(int key) {
    return indexDescriptor != null && indexDescriptor.isDescending(key);
  }

  /**
   * Tables (and their indexes) whose rows carry a row id as the last field.
   */
  public boolean hasRowId() {
    return DataStore.hasRowIds(type);
  }
}
