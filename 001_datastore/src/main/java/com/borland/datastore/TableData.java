package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * The rows of one stored table as the dataset library sees them (MatrixData): the row store and its
 * cursor, the sorted indexes kept over it and the hidden insert, update and delete indexes. IndexSet
 * adds the writes and the store bookkeeping; IndexDef and DirectoryData use it as it is.
 */
class TableData extends MatrixData {
  StoreSession store;
  String storeName;
  String resource;
  Object monitor;
  DataStoreConnection storeConnection;
  RowIndex rowIndex;
  RowCursor cursor;
  ColumnMapping columnMapping;
  StreamProperties entry;

  DirectIndex insertIndex;
  DirectIndex updateIndex;
  DirectIndex deleteIndex;
  DirectIndex[] indexes = new DirectIndex[4];
  int indexesLength;
  int indexUpdateCount;
  boolean resolvable;
  boolean saveOriginal;

  // locking: the connection that holds the table, its lock mode, and the lock context of row locks
  // between connections of one host (LockedMatrixData)
  DataStoreConnection owner;
  int lockMode;
  StreamProperties descriptor;
  LockContext hostLockContext;
  TableData shared = this;
  LockContext lockContext;

  private Column[] columns;
  private String calcFieldsName, calcAggFieldsName;
  private DataSet[] views = new DataSet[2];
  private int viewCount;

  TableData(StoreSession store, String storeName, Object monitor) {
    this.store = store;
    this.storeName = storeName;
    this.resource = storeName;
    // Without a monitor of its own the data locks on itself, so getDataMonitor never returns null.
    this.monitor = monitor == null ? this : monitor;
  }


  // ---- the table catalog. The directory entry of a table (type TABLE) has the root of its row
  // store as handle and "blobs,length" as attribute: the root of the table's blob store (a
  // CursorState, which has no entry of its own) and the byte length of the column definitions,
  // kept in that blob store under the key (NO_ID, -1). StoreSession's table calls come here.

  static final int TABLE = -32768;
  static final int INSERT_INDEX = -16381;

  /**
   * The rows of the data set's table; a table not in the directory yet is created with the data
   * set's columns. A data set without columns gets the stored ones.
   */
  static RowIndex openTable(StoreSession store, StorageDataSet dataSet, IndexSet table, int type,
      int flags, int options, boolean open, DataStoreConnection connection, TxSessionHandle tx) {
    tx = logged(tx);
    StreamCleaner directory = store.directory;
    String name = dataSet.getStoreName();
    // the store first, then the directory: the order of the directory's cleaner (StreamCleaner.run)
    synchronized (store) {
      StreamProperties found = directory.getStreamByType(tx, name, TABLE);
      Column[] columns;
      CursorState blobs;
      StreamProperties props;
      RowIndex rows;
      // A table not in the directory is created in this order: blob store, column definitions, row
      // store, then the directory row that points to both. The commit follows the directory row,
      // so the entry only comes to exist once its stores are written.
      if (found == null) {
        columns = dataSet.getColumns();
        // Without stored columns or columns of the data set there is nothing to create the table
        // from.
        if (columns == null || columns.length == 0)
          DataStoreException.tableNotFound(name);
        // Every column is checked before a handle is taken, so a refused column leaves no store
        // behind.
        for (int i = 0; i < columns.length; i++)
          checkColumn(columns[i]);
        int blobHandle = store.newStoreHandle(store, tx);
        blobs = blobStore(store, name, blobHandle, tx);
        // The new blob store is initialised before the column definitions go into it.
        blobs.recreateStore();
        int length = writeColumns(blobs, columns, dataSet.getClass().getName());
        int handle = store.newStoreHandle(store, tx);
        props = tableProperties(store, name, columns, handle, blobs);
        props.className = dataSet.getClass().getName();
        rows = new RowIndex();
        rows.resetWith(props, tx);
        // The attribute "blobs,length" is what parseAttribute reads back. A blob store at 12 with
        // 340 bytes of definitions gives "12,340".
        directory.writeStreamRow(connection, name, TABLE, blobHandle + "," + length, handle);
        store.commit();
      } else {
        int[] blobsAndLength = parseAttribute(found.attribute);
        blobs = blobStore(store, name, blobsAndLength[0], tx);
        String[] className = new String[1];
        columns = readColumns(blobs, blobsAndLength[1], className);
        props = tableProperties(store, name, columns, found.handle, blobs);
        props.className = className[0];
        rows = new RowIndex(props, tx);
        // The data set gets copies, not the Column objects held by props.columns.
        if (dataSet.getColumns() == null || dataSet.getColumns().length == 0)
          dataSet.setColumns(cloneAll(columns));
      }
      rows.storeName = name;
      // long values of the rows go to the blob store, whose ids the row store hands out
      blobs.setStore(rows);
      rows.getMainCursor().useBlobState(blobs);
      rows.getAuxCursor().useBlobState(blobs);
      table.descriptor = props;
      return rows;
    }
  }

  /**
   * Fills sp from the attribute text of its directory row (sp.text): a table's stored columns, an
   * index's sort descriptor (SqlHelp.parseProperties for the metadata cursor).
   */
  static boolean parseProperties(StoreSession store, StreamProperties sp, int type, TxSessionHandle tx) {
    if (sp.text == null || sp.text.length() == 0)
      return false;
    if (type == TABLE) {
      int[] blobsAndLength = parseAttribute(sp.text);
      String[] className = new String[1];
      sp.columns = readColumns(blobStore(store, "", blobsAndLength[0], logged(tx)), blobsAndLength[1], className);
      sp.columnCount = sp.columns.length;
      sp.className = className[0];
      return true;
    }
    sp.indexDescriptor = parse(sp.text, new int[2]);
    if (sp.indexDescriptor == null)
      return false;
    // an index row holds its key columns, then the row id
    String[] keys = sp.indexDescriptor.getKeys();
    // A descriptor without keys gives rows of the row id only.
    int n = keys == null ? 0 : keys.length;
    sp.columns = new Column[n + 1];
    for (int i = 0; i < n; i++)
      sp.columns[i] = new Column(keys[i], keys[i], Variant.STRING);
    sp.columns[n] = new Column("INTERNALROW", "INTERNALROW", Variant.LONG);
    sp.columnCount = n + 1;
    return true;
  }

  /** The directory entry of the named table, with its stored columns; null when there is none. */
  static StreamProperties getStreamProperties(StoreSession store, TxSessionHandle tx, String name,
      DataStoreConnection connection) {
    tx = logged(tx);
    StreamProperties found;
    // Only the directory is locked for the lookup. The column definitions are read outside it.
    synchronized (store.directory) {
      found = store.directory.getStreamByType(tx, name, TABLE);
    }
    if (found != null) {
      int[] blobsAndLength = parseAttribute(found.attribute);
      // indexHandle carries the root of the table's blob store here.
      found.indexHandle = blobsAndLength[0];
      String[] className = new String[1];
      found.columns = readColumns(blobStore(store, name, blobsAndLength[0], tx), blobsAndLength[1], className);
      found.className = className[0];
      found.columnCount = found.columns.length;
    }
    return found;
  }

  /**
   * The layout of the stream of the directory row sp, read from the row itself (its handle and
   * attribute), so a stream being deleted opens too: a table with its stored columns and blob store,
   * an index with the keys of its sort. Null for other streams.
   */
  static StreamProperties entryProperties(StoreSession store, StreamProperties sp, int type, TxSessionHandle tx) {
    if (type == TABLE) {
      int[] blobsAndLength = parseAttribute(sp.attribute);
      CursorState blobs = blobStore(store, sp.storeName, blobsAndLength[0], logged(tx));
      StreamProperties p = tableProperties(store, sp.storeName, readColumns(blobs, blobsAndLength[1], new String[1]),
          sp.handle, blobs);
      p.indexHandle = blobsAndLength[0];
      return p;
    }
    if (type != INSERT_INDEX && type != SortCursorBuilder.SORT_INDEX)
      return null;
    SortDescriptor sort = parse(sp.attribute, new int[2]);
    // Without a data set the key types come from the attribute itself.
    return indexProperties(store, null, sp.storeName, sort, type, sp.handle, keyTypes(sp.attribute));
  }

  /**
   * The handle the row stores log through: none while the connection has no transaction (a store
   * without a log), as the page layer logs whenever it is given one.
   */
  static TxSessionHandle logged(TxSessionHandle tx) {
    // A handle without a transaction counts as none.
    return tx == null || tx.handle == null ? null : tx;
  }

  private static CursorState blobStore(StoreSession store, String name, int handle, TxSessionHandle tx) {
    return new CursorState(CursorState.createProperties(store, 16, name, handle, 0, 0, 0), tx, true);
  }

  private static int[] parseAttribute(String attribute) {
    // Two comma separated integers are required. " 12,340" gives {12, 340}.
    String[] parts = attribute.trim().split(",");
    return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
  }

  /**
   * Writes the column definitions into the blob store and returns their byte length: the count,
   * then per column its name, data type, precision, scale and java class ("" for none), then the
   * class of the data set that created the table.
   */
  private static int writeColumns(CursorState blobs, Column[] columns, String className) {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try {
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      // readColumns reads these fields back in exactly this order, so the two must change
      // together.
      out.writeInt(columns.length);
      for (int i = 0; i < columns.length; i++) {
        out.writeUTF(columns[i].getColumnName());
        out.writeInt(columns[i].getDataType());
        out.writeInt(columns[i].getPrecision());
        out.writeInt(columns[i].getScale());
        out.writeUTF(columns[i].getJavaClass() == null ? "" : columns[i].getJavaClass());
      }
      out.writeUTF(className);
      // then per column "!" when a value is required (NOT NULL), then "=" + the default text if any
      for (int i = 0; i < columns.length; i++)
        out.writeUTF((columns[i].isRequired() ? "!" : "")
            + (columns[i].getDefault() == null ? "" : "=" + columns[i].getDefault()));
      out.flush();
    } catch (java.io.IOException e) {
      DataSetException.IOException(e);
    }
    // The returned byte length goes into the directory attribute, and readColumns reads exactly
    // that many bytes.
    return blobs.writeStreamChunks(CursorState.NO_ID, -1, new java.io.ByteArrayInputStream(bytes.toByteArray()));
  }

  private static Column[] readColumns(CursorState blobs, int length, String[] className) {
    PageBlobStream stream = new PageBlobStream();
    stream.open(blobs, CursorState.NO_ID, -1, length);
    try {
      java.io.DataInputStream in = new java.io.DataInputStream(stream);
      Column[] columns = new Column[in.readInt()];
      for (int i = 0; i < columns.length; i++) {
        String columnName = in.readUTF();
        // The stored name serves as both the column name and its caption.
        Column c = new Column(columnName, columnName, in.readInt());
        c.setPrecision(in.readInt());
        c.setScale(in.readInt());
        String javaClass = in.readUTF();
        if (javaClass.length() > 0)
          c.setJavaClass(javaClass);
        columns[i] = c;
      }
      className[0] = in.readUTF();
      try {
        for (int i = 0; i < columns.length; i++) {
          String text = in.readUTF();
          // "!=0" is required with default "0". "=abc" has default "abc". "" is neither.
          // substring(1) drops the '='.
          if (text.startsWith("!")) {
            columns[i].setRequired(true);
            text = text.substring(1);
          }
          if (text.length() > 0)
            columns[i].setDefault(text.substring(1));
        }
      } catch (java.io.EOFException e) {
        // written without defaults
      }
      return columns;
    } catch (java.io.IOException e) {
      DataSetException.IOException(e);
      return null;
    }
  }

  /**
   * The row store of a table: one field per column and the row id, ordered by row id.
   */
  static StreamProperties tableProperties(StoreSession store, String name, Column[] columns, int handle,
      CursorState blobs) {
    FieldType[] types = tableCodecs(store, columns);
    StreamProperties p = new StreamProperties(store, name, TABLE, 0, handle, 0, types, -1, 0, 0, blobs, 0L, 0);
    p.columns = columns;
    p.columnCount = columns.length;
    return p;
  }

  /** The fields of a table's rows: one per column, then the row id, which orders the rows. */
  static FieldType[] tableCodecs(StoreSession store, Column[] columns) {
    FieldType[] types = codecsFor(store, columns);
    FieldType[] fields = new FieldType[types.length + 1];
    System.arraycopy(types, 0, fields, 0, types.length);
    // The row id is always the last field and orders the rows.
    fields[types.length] = new LongColumnCodec();
    return fields;
  }

  /**
   * The codec of each column. Values of variable length are kept inline up to an equal share of
   * what a row may hold (at most 255 bytes) and go to the blob store beyond it.
   */
  static FieldType[] codecsFor(StoreSession store, Column[] columns) {
    FieldType[] types = new FieldType[columns.length];
    int fixed = 0, variable = 0;
    for (int i = 0; i < columns.length; i++) {
      // The first pass asks for codecs with no inline room only to learn which columns are of
      // variable length and how many bytes the fixed ones take.
      types[i] = codecFor(store, columns[i], 0);
      if (types[i] instanceof BlobColumnCodec)
        ++variable;
      else
        fixed += types[i].getMaxSize();
    }
    // Each column of variable length gets an equal share of what is left of the row after the
    // fixed fields and 16 bytes, less 5 bytes per column. With a row of 1000 bytes, 100 fixed and
    // two variable columns that is (1000 - 100 - 16) / 2 - 5 = 437, capped to 255. Without
    // variable columns the share stays 0 and the second pass changes nothing.
    int share = variable == 0 ? 0
        : (DataStore.maxRowSize(store.getBlockSize(), false) - fixed - 16) / variable - 5;
    if (share > 255)
      share = 255;
    for (int i = 0; i < columns.length; i++) {
      if (types[i] instanceof BlobColumnCodec)
        types[i] = codecFor(store, columns[i], share);
    }
    return types;
  }

  /** The store's codec of a column (StoreSession.createFieldType), inline up to maxInline bytes. */
  private static FieldType codecFor(StoreSession store, Column column, int maxInline) {
    return StoreSession.createFieldType(column, false, false, maxInline, false, false, null, store.getLocale(),
        null, store.getVersion(), store.options, false);
  }

  private static Column[] cloneAll(Column[] columns) {
    Column[] copy = new Column[columns.length];
    for (int i = 0; i < columns.length; i++)
      copy[i] = (Column)columns[i].clone();
    return copy;
  }

  // ---- the indexes of a table in the catalog: each is a row store of the key columns and the row
  // id, entered in the directory under the table's name with its kind as type and its sort as
  // attribute.

  /**
   * A new index store of the table of schema, ordered by the sort's keys and the row id (an empty
   * sort orders by row id only), entered in the directory.
   */
  static RowIndex createIndex(StoreSession store, DataStoreConnection connection, Schema schema,
      SortDescriptor sort, Object filter, int visibleMask, int invisibleMask, int type, TxSessionHandle tx) {
    tx = logged(tx);
    String name = schema.storeName;
    StreamProperties p = indexProperties(store, schema.getDataSet(), name, sort, type,
        store.newStoreHandle(store, tx), null);
    RowIndex rows = new RowIndex();
    rows.resetWith(p, tx);
    rows.storeName = name;
    // Only an index without a row filter gets a directory row. A filtered one is kept only as its
    // store, yet the commit still runs.
    if (filter == null)
      synchronized (store) {
        store.directory.writeStreamRow(connection, name, type, describe(sort, p.columns, visibleMask, invisibleMask),
            p.rootPage);
      }
    store.commit();
    return rows;
  }

  /**
   * Registers the stored indexes of kind type of the table with it: SortedIndex entries, the
   * insert index (INSERT_INDEX) as its insert index.
   */
  static void openIndex(StoreSession store, IndexSet table, int type) {
    String name = table.schema.storeName;
    TxSessionHandle tx = logged(table.session);
    StreamProperties found;
    synchronized (store.directory) {
      found = store.directory.findStream(tx, name, type);
    }
    for (; found != null; found = found.next) {
      if (found.type != type)
        continue;
      int[] masks = new int[2];
      SortDescriptor sort = parse(found.attribute, masks);
      StreamProperties p = indexProperties(store, table.schema.getDataSet(), name, sort, type, found.handle, null);
      RowIndex rows = new RowIndex(p, tx);
      rows.storeName = name;
      DirectIndex index = new SortedIndex(table.schema, table, rows, null, null, sort, masks[0], masks[1]);
      // The stored insert index becomes the hidden insert index. Every other kind joins the
      // maintained sorted indexes.
      table.addIndex(index, type == INSERT_INDEX ? 4 : 0);
    }
  }

  /** Marks the stored index of the sort for deletion; false when there is none. */
  static boolean dropIndex(StoreSession store, DataStoreConnection connection, String name,
      SortDescriptor sort, RowFilterListener filter) {
    // A filtered index is never entered in the directory, so there is none to drop.
    if (filter != null)
      return false;
    TxSessionHandle tx = connection == null ? null : logged(connection.txHandle);
    StreamProperties found;
    synchronized (store.directory) {
      found = store.directory.findStream(tx, name, SortCursorBuilder.SORT_INDEX);
    }
    for (; found != null; found = found.next) {
      SortDescriptor stored = parse(found.attribute, new int[2]);
      // Only the first stored index of the same sort is marked.
      if (found.type == SortCursorBuilder.SORT_INDEX && sameSort(stored, sort)) {
        RowIndex rows = new RowIndex(indexProperties(store, null, name, stored, found.type, found.handle, null), tx);
        synchronized (store) {
          store.directory.markIndexDeleted(connection, name, rows);
        }
        return true;
      }
    }
    return false;
  }

  /** Without dataSet the keys have the types given (STRING where none is given). */
  private static StreamProperties indexProperties(StoreSession store, StorageDataSet dataSet, String name,
      SortDescriptor sort, int type, int handle, int[] types) {
    // Without keys the index holds the row id alone.
    String[] keys = sort == null ? new String[0] : sort.getKeys();
    Column[] columns = new Column[keys.length + 1];
    for (int i = 0; i < keys.length; i++)
      columns[i] = dataSet == null ? new Column(keys[i], keys[i], types == null ? Variant.STRING : types[i])
          : dataSet.getColumn(keys[i]);
    columns[keys.length] = new Column("RowId", "RowId", Variant.LONG);
    StreamProperties p = new StreamProperties(store, name, type, 0, handle, columns.length,
        codecsFor(store, columns), -1, 0, 0, null, 0L, 0);
    p.columns = columns;
    p.columnCount = columns.length;
    p.indexDescriptor = sort;
    p.columnSource = dataSet;
    return p;
  }

  /**
   * The attribute of an index entry: "visible,invisible,options,name|key:type|key:type...", options
   * those of the SortDescriptor (1 case insensitive, 2 unique, 0xe primary), then one bit (16, 32,
   * ...) per descending key; type the data type of the key's column in columns, so the entry alone
   * opens the index (StoreSession.loadProperties).
   */
  static String describe(SortDescriptor sort, Column[] columns, int visibleMask, int invisibleMask) {
    StringBuilder b = new StringBuilder();
    String[] keys = sort == null ? new String[0] : sort.getKeys();
    // The primary flag 0xe includes the unique bit 2. A case insensitive unique sort on A
    // ascending and B descending gives options 1 | 2 | 32 = 35, and an entry "3,0,35,|A:t|B:t" for
    // masks 3 and 0, no index name and t the data type of each key's column.
    int options = sort == null ? 0 : (sort.isCaseInsensitive() ? 1 : 0) | (sort.isUnique() ? 2 : 0)
        | (sort.isPrimary() ? 0xe : 0);
    for (int i = 0; i < keys.length; i++)
      if (sort.isDescending(i))
        options |= 16 << i;
    b.append(visibleMask).append(',').append(invisibleMask).append(',').append(options).append(',');
    if (sort != null && sort.getIndexName() != null)
      b.append(sort.getIndexName());
    for (int i = 0; i < keys.length; i++)
      b.append('|').append(keys[i]).append(':').append(columns[i].getDataType());
    return b.toString();
  }

  /** The data types of the keys of an index attribute (describe); STRING where none is given. */
  private static int[] keyTypes(String attribute) {
    // The limit -1 keeps empty trailing parts, so every '|' stands for one key.
    String[] parts = attribute.trim().split("\\|", -1);
    int[] types = new int[parts.length - 1];
    for (int i = 0; i < types.length; i++) {
      // lastIndexOf lets a key name that holds ':' keep it, because only the last colon starts the
      // type. A part without a colon has no type and counts as STRING.
      int colon = parts[i + 1].lastIndexOf(':');
      types[i] = colon < 0 ? Variant.STRING : Integer.parseInt(parts[i + 1].substring(colon + 1));
    }
    return types;
  }

  static SortDescriptor parse(String attribute, int[] masks) {
    String[] parts = attribute.trim().split("\\|", -1);
    // The limit of 4 keeps any comma in the index name inside head[3].
    String[] head = parts[0].split(",", 4);
    masks[0] = Integer.parseInt(head[0]);
    masks[1] = Integer.parseInt(head[1]);
    int options = Integer.parseInt(head[2]);
    String indexName = head[3].length() == 0 ? null : head[3];
    String[] keys = new String[parts.length - 1];
    boolean[] descending = new boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      int colon = parts[i + 1].lastIndexOf(':');
      keys[i] = colon < 0 ? parts[i + 1] : parts[i + 1].substring(0, colon);
      descending[i] = (options & (16 << i)) != 0;
    }
    // The descending bits go in through the array, so only the low four option bits are passed on.
    return new SortDescriptor(indexName, keys, descending, null, options & 0xf);
  }

  // ---- engine helpers

  /**
   * The data of a table data set of connection's store: an IndexSet over the stored table (its
   * openData opens or creates the rows), bound to the connection and to schema, the binding of the
   * table's data sets. The caller wraps it in LockedMatrixData where the store locks.
   */
  static IndexSet openTable(DataStoreConnection connection, StorageDataSet dataSet, Schema schema) {
    TxSessionHandle session = new TxSessionHandle();
    IndexSet data = new IndexSet(connection.session, session, dataSet.getStoreName(), connection);
    data.schema = schema;
    data.attachConnection(connection);
    return data;
  }

  /**
   * A column the store cannot keep is refused before any row is touched.
   */
  static void checkColumn(Column column) {
    if (column != null && !isStoredType(column.getDataType()))
      throw new DataSetException(5, "Column " + column.getColumnName() + " has a type the store cannot keep");
  }

  /** The types codecsFor has a field codec for: BYTE to BYTE_ARRAY (8 and 9 are no types). */
  private static boolean isStoredType(int type) {
    return type >= Variant.BYTE && type <= Variant.BYTE_ARRAY && type != 8 && type != 9;
  }

  static RowVariant[] createVariants(Column[] columns) {
    RowVariant[] result = new RowVariant[columns.length];
    for (int i = 0; i < columns.length; i++)
      result[i] = new RowVariant(columns[i].getDataType());
    return result;
  }

  /**
   * The column map of a cursor over columns: for each, the ordinal of its stored field.
   */
  static int[] mapColumns(Column[] columns) {
    int[] map = new int[columns.length];
    for (int i = 0; i < map.length; i++)
      map[i] = columns[i].getOrdinal();
    return map;
  }

  final void setRowIndex(RowIndex rowIndex) {
    this.rowIndex = rowIndex;
    // The aux cursor reads rows for this data. It is null when the rows are.
    this.cursor = rowIndex == null ? null : rowIndex.getAuxCursor();
  }

  final void setCursor(RowCursor cursor) {
    this.cursor = cursor;
  }

  void register(RowIndex rowIndex) {
    if (this.rowIndex == null)
      setRowIndex(rowIndex);
  }

  /** The row store of the table, which the verifier walks. */
  final RowIndex primaryIndex() {
    return rowIndex;
  }

  void initColumns(Column[] columns) {
    this.columns = columns;
  }

  final Column[] getColumns() {
    return columns;
  }

  /**
   * A renamed column no longer matches the keys of the indexes sorted on it; those are dropped
   * and built again under the new name when a data set asks for the sort.
   */
  void renameColumn(String oldName, String newName) {
    // Walking down from the end lets entries be removed without skipping the next one.
    for (int i = indexesLength - 1; i >= 0; i--) {
      SortDescriptor sort = indexes[i].getSort();
      String[] keys = sort == null ? null : sort.getKeys();
      if (keys == null)
        continue;
      for (int k = 0; k < keys.length; k++) {
        if (MatrixData.identifierEquals(keys[k], oldName)) {
          indexes[i].dropIndex();
          // An index is dropped once, however many of its keys carry the old name.
          System.arraycopy(indexes, i + 1, indexes, i, --indexesLength - i);
          indexes[indexesLength] = null;
          break;
        }
      }
    }
  }

  final void setOwner(DataStoreConnection owner) {
    this.owner = owner;
  }

  final void setLockMode(int lockMode) {
    this.lockMode = lockMode;
  }

  /**
   * Lets the rows go when the last data set of the table closed; the next openData opens them
   * again.
   */
  void release() {
    // The row store is kept aside because reset clears rowIndex.
    RowIndex index = rowIndex;
    reset();
    if (index != null)
      index.releaseStore();
  }

  void notSupported() {
    throw new DataSetException(0, "Not supported by the data of " + storeName);
  }

  void loadIndex() {
  }

  void clearRow() {
  }

  void closeIndexes() {
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].close();
      indexes[i] = null;
    }
    indexesLength = 0;
    // The hidden indexes are let go here but not closed.
    insertIndex = updateIndex = deleteIndex = null;
  }

  void reset() {
    closeIndexes();
    columnMapping = null;
    rowIndex = null;
  }

  /**
   * Broadcasts a change of the rows to the views over this data (kind 2 is a change of the current
   * row only and needs no action).
   */
  void noteChange(int kind) {
  }

  /**
   * Puts the variants of the data set's column order into the order of the stored columns.
   */
  RowVariant[] mapVariants(RowVariant[] values) {
    if (columnMapping == null)
      return values;
    // A fresh variant per stored column for each call, typed by the stored columns.
    RowVariant[] stored = createVariants(columnMapping.columnSet.getColumns());
    return columnMapping.mapRows(values, stored);
  }

  /**
   * Counts the maintained indexes whose keys include a changed column; they are updated by
   * indexUpdate after the row is written.
   */
  void markIndexesForUpdate(RowVariant[] values) {
    // The count starts over for every row written, and indexUpdate clears it again.
    indexUpdateCount = 0;
    for (int i = 0; i < indexesLength; i++)
      if (indexes[i].markForUpdate(values))
        ++indexUpdateCount;
  }

  void indexDelete(long row) {
    for (int i = 0; i < indexesLength; i++)
      if (indexes[i].isIndexMaintained())
        indexes[i].deleteStore(row);
  }

  void indexUpdate(long row) {
    for (int i = 0; i < indexesLength; i++)
      if (indexes[i].isIndexMaintained())
        indexes[i].updateStore(row);
    indexUpdateCount = 0;
  }

  /**
   * The status the row is saved with: a row already inserted or updated keeps its status, any other
   * one becomes updated (2) when the original is kept for resolving.
   */
  short saveRow(int status) {
    // Bits 2 and 4 mark an updated or inserted row. For a resolvable table, status 1 becomes 3 and
    // status 0 becomes 2, while status 4 stays 4.
    saveOriginal = resolvable && (status & 6) == 0;
    return (short)(saveOriginal ? status | 2 : status);
  }

  private int ordinal(int column) {
    return columnMapping == null ? column : columnMapping.getColumnIndex(column);
  }

  RowVariant[] readRow(long row) {
    rowIndex.seekPosition(row);
    // The variants are reused per cursor, so each read overwrites what the last one returned.
    // Callers copy out with setVariant.
    RowVariant[] values = cursor.variants;
    if (values == null) {
      // one variant per stored field, which the codecs type as they read
      values = new RowVariant[rowIndex.getFieldCount()];
      for (int i = 0; i < values.length; i++)
        values[i] = new RowVariant();
      cursor.variants = values;
    }
    cursor.readRow(values);
    return values;
  }

  // ---- MatrixData: data and views

  public MatrixData getData() {
    return this;
  }

  public IndexData getIndexData() {
    return this;
  }

  public Object getDataMonitor() {
    return monitor;
  }

  public void openData(StorageDataSet dataSet, boolean open) {
  }

  public MatrixData setColumns(StorageDataSet dataSet, Column[] columns) {
    initColumns(columns);
    if (rowIndex != null)
      initIfNeeded();
    // columns other than the stored ones (or in another order) are mapped by name until a restructure
    if (descriptor != null && !store.columnsMatch(dataSet, descriptor.columns, false))
      prepareRestructure(dataSet);
    return this;
  }

  /**
   * The one-time setup once the rows are open (IndexSet opens its status and persistent indexes);
   * true only on the call that did it.
   */
  boolean initIfNeeded() {
    return false;
  }

  public MatrixData closeDataSet(StorageDataSet dataSet, int firstEmptyColumn, AggManager aggManager,
      StorageDataSet fetchView, int rowCount, boolean useStore) {
    return this;
  }

  public void addDataSet(DataSet view) {
    // The view array doubles when full, 2, then 4, then 8.
    if (viewCount == views.length) {
      DataSet[] grown = new DataSet[viewCount * 2];
      System.arraycopy(views, 0, grown, 0, viewCount);
      views = grown;
    }
    views[viewCount++] = view;
  }

  public void removeDataSet(DataSet view) {
    for (int i = 0; i < viewCount; i++) {
      if (views[i] == view) {
        // Only the first entry of the same object is removed, and a view not found is ignored.
        System.arraycopy(views, i + 1, views, i, --viewCount - i);
        views[viewCount] = null;
        return;
      }
    }
  }

  public boolean isEmpty() {
    return getRowCount() == 0;
  }

  public int getRowCount() {
    return rowIndex == null ? 0 : rowIndex.getRecordCount();
  }

  // ---- MatrixData: indexes

  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter,
      DataRow values, RowVariant[] variants, int visibleMask, int invisibleMask) {
    return null;
  }

  /**
   * The index of the data set's sort: a maintained one, else one built now. A built sorted index
   * joins the maintained ones unless it reads the rows of one already kept (a descending view).
   */
  public DirectIndex openIndex(DataSet dataSet, boolean allIndex) {
    StorageDataSet storage = dataSet.getStorageDataSet();
    SortDescriptor sort = dataSet.getSort();
    DirectIndex index = findIndex(sort, storage.getLocale(), null, 0, 0);
    if (index == null && allIndex) {
      index = createIndex(storage, sort, null, null, null, 0, 0);
      // An index that is not a BTreeIndex, null included, is not added. Nor is one over a row
      // store already kept.
      if (index instanceof BTreeIndex && !isKept(((BTreeIndex)index).rowIndex))
        addIndex(index, 0);
    }
    return index;
  }

  private boolean isKept(RowIndex rows) {
    for (int i = 0; i < indexesLength; i++)
      if (indexes[i] instanceof BTreeIndex && ((BTreeIndex)indexes[i]).rowIndex == rows)
        return true;
    return false;
  }

  public void dropIndex(DataSet dataSet) {
    dropIndex(dataSet.getSort(), dataSet.getStorageDataSet().getLocale(), null, 0, 0);
  }

  public void dropAllIndexes() {
    closeIndexes();
  }

  /**
   * Kinds 1, 2 and 4 are the hidden delete, update and insert indexes; any other index joins the
   * list of maintained sorted indexes.
   */
  public void addIndex(DirectIndex index, int kind) {
    switch (kind) {
      case 1:
        deleteIndex = index;
        return;
      case 2:
        updateIndex = index;
        return;
      case 4:
        insertIndex = index;
        return;
      default:
        // The maintained list doubles when full. Slots from indexesLength on are always null.
        if (indexesLength == indexes.length) {
          DirectIndex[] grown = new DirectIndex[indexesLength * 2];
          System.arraycopy(indexes, 0, grown, 0, indexesLength);
          indexes = grown;
        }
        indexes[indexesLength++] = index;
    }
  }

  public DirectIndex[] getIndices() {
    DirectIndex[] result = new DirectIndex[indexesLength];
    System.arraycopy(indexes, 0, result, 0, indexesLength);
    return result;
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return findIndex(sort, null, filter, 0, 0) != null;
  }

  static boolean sameSort(SortDescriptor a, SortDescriptor b) {
    // Two null sorts are the same, while one null and one not are different.
    if (a == null || b == null)
      return a == b;
    // A named sort matches by its name only, whatever its keys.
    if (a.getIndexName() != null || b.getIndexName() != null)
      return MatrixData.identifierEquals(a.getIndexName(), b.getIndexName());
    String[] ka = a.getKeys(), kb = b.getKeys();
    if (ka.length != kb.length || a.isUnique() != b.isUnique()
        || a.isCaseInsensitive() != b.isCaseInsensitive())
      return false;
    for (int i = 0; i < ka.length; i++)
      if (!MatrixData.identifierEquals(ka[i], kb[i]) || a.isDescending(i) != b.isDescending(i))
        return false;
    return true;
  }

  /**
   * The maintained index of the same sort and row filter, or null.
   */
  public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
      int visibleMask, int invisibleMask) {
    for (int i = 0; i < indexesLength; i++) {
      DirectIndex index = indexes[i];
      // The row filter must be the same object.
      if (sameSort(index.getSort(), sort) && index.getRowFilterListener() == filter)
        return index;
    }
    return null;
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
      int visibleMask, int invisibleMask) {
    for (int i = 0; i < indexesLength; i++) {
      DirectIndex index = indexes[i];
      if (sameSort(index.getSort(), sort) && index.getRowFilterListener() == filter) {
        index.dropIndex();
        System.arraycopy(indexes, i + 1, indexes, i, --indexesLength - i);
        indexes[indexesLength] = null;
        return true;
      }
    }
    return false;
  }

  public void freeFetchIndex() {
  }

  // ---- MatrixData: rows

  public long insertRow(ReadRow row, RowVariant[] values, int status) {
    notSupported();
    return -1L;
  }

  /**
   * The changed flags of the row's variants tell which indexes must be updated.
   */
  public void updateRow(long row, Variant[] updateVariants, RowVariant[] calcs, Column[] calcColumns) {
    // A RowVariant array carries the changed flags that markIndexesForUpdate reads. Otherwise the
    // calculated values are used.
    RowVariant[] values = updateVariants instanceof RowVariant[] ? (RowVariant[])updateVariants : calcs;
    markIndexesForUpdate(values);
    updateStoreRow(row, values, calcColumns);
  }

  public void updateStoreRow(long row, RowVariant[] calcs, Column[] calcColumns) {
    notSupported();
  }

  public void deleteRow(long row) {
    emptyStoreRow(row);
  }

  public void emptyRow(long row) {
    emptyStoreRow(row);
  }

  /** Removes the row and its index entries. */
  public void emptyStoreRow(long row) {
    // The row goes first, then its entries in the maintained indexes.
    deleteStoreRow(row);
    indexDelete(row);
  }

  public void deleteStoreRow(long row) {
    notSupported();
  }

  public long replaceLoadedRow(long row, ReadWriteRow values, RowVariant[] calcs, int status) {
    return insertRow(values, calcs, status);
  }

  public void getRowData(long row, Variant[] values) {
    RowVariant[] stored = readRow(row);
    for (int i = 0; i < values.length; i++) {
      int at = ordinal(i);
      // A column with no stored field reads as unassigned null, as does an ordinal outside the
      // stored fields.
      if (at < 0 || at >= stored.length)
        values[i].setUnassignedNull();
      else
        values[i].setVariant(stored[at]);
    }
  }

  public void getVariant(long row, int column, Variant value) {
    RowVariant[] stored = readRow(row);
    int at = ordinal(column);
    if (at < 0 || at >= stored.length)
      value.setUnassignedNull();
    else
      value.setVariant(stored[at]);
  }

  public void getOriginalVariant(long row, int column, Variant value) {
    getVariant(row, column, value);
  }

  public void getOriginalRow(long row, Variant[] values) {
    getRowData(row, values);
  }

  public void resetPendingStatus(boolean cascade) {
  }

  public void resetPendingStatus(long row, boolean cascade) {
    // Clears the three low status bits: 7 becomes 0, and 10 becomes 8.
    setStatus(row, getStatus(row) & ~7);
  }

  public InternalRow getInternalReadRow(StorageDataSet dataSet) {
    return null;
  }

  public void clearInternalReadRow() {
  }

  // ---- MatrixData: resolving

  public void getUpdatedRows(StorageDataSet update, DataSetView select) {
    MatrixData.setStorageDataSet(select, update);
  }

  public void getDeletedRows(StorageDataSet update, DataSetView select) {
    MatrixData.setStorageDataSet(select, update);
  }

  public void getInsertedRows(StorageDataSet update, DataSetView select) {
    MatrixData.setStorageDataSet(select, update);
  }

  public void getDeletedRows(DataSet deleteSelect) {
  }

  public void getModifiedRows(DataSet view, DataSet update, DataSet original) {
  }

  private static int countOf(DirectIndex index) {
    // lastRow() is the last position, so an index whose last row is 4 counts 5 rows. No index
    // counts 0.
    return index == null ? 0 : index.lastRow() + 1;
  }

  public int getUpdatedRowCount() {
    return countOf(updateIndex);
  }

  public int getDeletedRowCount() {
    return countOf(deleteIndex);
  }

  public int getInsertedRowCount() {
    return countOf(insertIndex);
  }

  public void setStatus(long row, int status) {
  }

  public int getStatus(long row) {
    return 0;
  }

  public int getOriginalRowId(long row) {
    return (int)row;
  }

  public void setResolved(long row, boolean resolved) {
    int status = getStatus(row);
    // Only a resolved row loses the low three status bits. Otherwise the status is written back as
    // it is.
    setStatus(row, resolved ? status & ~7 : status);
  }

  // ---- MatrixData: calculated fields

  public void setCalcNames(String calcFieldsName, String calcAggFieldsName) {
    this.calcFieldsName = calcFieldsName;
    this.calcAggFieldsName = calcAggFieldsName;
  }

  public String getCalcFieldsName() {
    return calcFieldsName;
  }

  public String getCalcAggFieldsName() {
    return calcAggFieldsName;
  }

  public void notifyRecalc(StorageDataSet dataSet) {
  }

  public boolean needsRecalc(StorageDataSet dataSet) {
    return false;
  }

  public void recalc(StorageDataSet dataSet, AggManager aggManager) {
  }

  public boolean canCalc() {
    return true;
  }

  /**
   * Loads into a table are cancelled through cancelOperation, which reaches the loader itself.
   */
  public void setLoadCancel(StorageDataSet dataSet, LoadCancel loadCancel) {
  }

  public void cancelOperation() {
  }

  // ---- MatrixData: restructure

  public boolean getNeedsRestructure() {
    return columnMapping != null;
  }

  public void prepareRestructure(StorageDataSet dataSet) {
    notSupported();
  }

  public void commitRestructure(StorageDataSet dataSet) {
    columnMapping = null;
  }

  public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calc, CalcAggFieldsListener agg) {
    notSupported();
    return null;
  }

  public void moveColumn(int from, int to) {
    if (columnMapping != null)
      columnMapping.moveColumn(from, to);
  }

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
    notSupported();
  }

  public void dropColumn(int ordinal) {
    if (columnMapping != null)
      columnMapping.removeColumn(ordinal);
  }

  public void addColumn(Column column) {
    // A column of a type the store cannot keep is refused before the mapping changes.
    checkColumn(column);
    if (columnMapping != null)
      columnMapping.addColumn(column);
  }

  public boolean validColumnType(Column column) {
    return isStoredType(column.getDataType());
  }

  public boolean copyStreams() {
    return false;
  }
}
