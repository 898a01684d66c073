package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;

public class StreamVerifier extends RowIndex {

  private boolean nested;
  private Tx6 matrixHook;

  int depth;
  int prevLeafBlock, nextLeafBlock;

  RowIndex store;
  StreamProperties properties;

  PrintStream out;
  boolean atLineStart;

  int maxErrors, errorCount, options;

  private int indentLevel;
  private String indentText = "";

  public final static int EXCEPTION = 4;

  public final static int VERBOSE = 3;
  public final static int PROGRESS = 2;
  public final static int DATA = 1;

  public final static int SILENT = 8;

  /**
   * Useful combined option flags
   */
  public final static int SILENT_VERBOSE = VERBOSE + SILENT;
  public final static int SILENT_VERBOSE_EXCEPTION = VERBOSE + SILENT + EXCEPTION;

  /**
   * Output for a level is enabled only if that bit is set in options and SILENT is clear. So
   * SILENT_VERBOSE still prints nothing, because SILENT turns off every level.
   */
  private boolean isEnabled(int flag) {
    return (options & flag) != 0 && (options & SILENT) == 0;
  }

  private final static int verifyStream(RowIndex store, int options, int maxErrors) {
    return new StreamVerifier(store, null, options, maxErrors).runVerify();
  }

  private StreamVerifier(RowIndex store, StreamProperties properties, PrintStream out,
                         int options, int maxErrors) {
    this.out = out;
    this.store = store;
    this.properties = properties;
    this.maxErrors = maxErrors;
    this.options = options;

    // Raises maxErrors to at least 1, so the first reported error can reach the limit and stop the
    // run.
    if (this.maxErrors < 1) {
      this.maxErrors = 1;
    }
    if (out == null) {
      this.out = System.err;
    }
  }

  private StreamVerifier(StorageDataSet store, PrintStream out, int options, int maxErrors) {
    // Verifies the primary index of the data set. A Tx6 matrix, when present, is kept so that
    // runVerify hands the work to it.
    this(((IndexedData) IndexSet.forDataSet(store)).primaryIndex(), out, options, maxErrors);

    MatrixData mdata = MatrixData.getData(store);
    if (mdata instanceof Tx6) {
      matrixHook = (Tx6)mdata;
    }
  }

  private final static int verifyStream(RowIndex store, PrintStream out, int options, int maxErrors) {
    return new StreamVerifier(store, out, options, maxErrors).runVerify();
  }

  private StreamVerifier(RowIndex store, PrintStream out, int options, int maxErrors) {
    this(store, store.block.properties, out, options, maxErrors);
  }

  private final static void verifyQuietly(RowIndex store) {
    verifyStream(store, null, SILENT_VERBOSE_EXCEPTION, 10);
  }

  /**
   * Verifies a table or storage data set
   */
  public final static int verify(DataStoreConnection conn, ReadRow srcRow, PrintStream out, int config,
                          int maxErrors) {

    DataStoreConnection q;
    String name = srcRow.getString("StoreName");
    short stype = srcRow.getShort("Type");

    q = conn.getDataStore();
    if (out == null) {
      out = System.err;
    }

    synchronized (conn) {
      // Type 8192 opens the stream with mode 8, and every other type with mode 1.
      conn.prepareStream(name, null, stype == 8192 ? 8 : 1, 8195, srcRow.getInt("Id"));
    }
    // The progress line is printed only when PROGRESS is set and SILENT is clear.
    if ((config & (SILENT | PROGRESS)) == PROGRESS) {
      long length = srcRow.getLong("Length") + srcRow.getLong("BlobLength");
      // Files with fileVersion below 327680 get the time zone offset added to ModTime before it is
      // shown.
      Timestamp t = new Timestamp(srcRow.getLong("ModTime") + (conn.getDataStore().fileVersion < 327680? Variant.getTimeZoneOffset():0L));
      out.println(Res.bundle.format(28,
                               new String[] {
                               srcRow.getString("StoreName"),
                               srcRow.getShort("State") == 1? "": " <DELETED> ",
                               StreamVerifier.typeName(srcRow.getShort("Type")),
                               String.valueOf(length),
                               t.toString()}));
    }
    q.closeStream(name);

    // Get the stream's properties and init a store access area
    StreamProperties p;

    synchronized (conn) {
      p = q.getStreamProperties(srcRow);
    }
    synchronized (p.dataFile)  {
      // Open a store with a scratch area
      if (p == null || p == null)  {
        // Treat as deleted/obsolete
        return 0;
      }
      // Reads go through the scratch area for the whole verify.
      p.useScratch = true; // use scratch area
      try {
        RowIndex store = new RowIndex(p, null);
        try   {
          return verifyStream(store, out, config, maxErrors);
        }  finally  {
          store.close();
        }
      }  catch (Exception e)  {
        return 1;
      }
    }
  }

  /**
   * Given a Connection, verifies the contents of all tables and data sets
   */
  public final static int verify(DataStoreConnection connection, PrintStream out, int config, int maxErrors) {

    DataStore store;

    store = connection.getDataStore();
    if (out == null) {
      out = System.err;
    }

    if ( (config & (SILENT | PROGRESS)) == PROGRESS) {
      out.println(Res.bundle.format(27, Res.bundle.getString(29)));
    }

    /**
     * Verify the directory's own streams first.
     */
    ((SystemIndex) ((DirectoryData) MatrixData.getData(store.openDirectory())).index).verify(out, config, maxErrors);

    /**
     * Iterate over all entries of the directory
     */
    DataSetView matches = new DataSetView();
    matches.setStorageDataSet(store.openDirectory());
    matches.open();

    int errorCount = 0;

    while (matches.inBounds()) {
      errorCount += verify(connection, matches, out, config, maxErrors);
      // The count is summed across entries, so the run stops with a verify failure once the total
      // reaches maxErrors.
      if (errorCount >= maxErrors) {
        DataStoreException.throwVerifyFailed();
      }
      matches.next();
    }
    matches.close();

    if (errorCount > 0 && (config & EXCEPTION) != 0) {
      DataStoreException.throwVerifyFailed();
    }

    // The store is marked verified only when no entry reported an error.
    if (errorCount < 1) {
      store.setVerified(true);
    }  else  {
      store.setVerified(false);
    }
    return errorCount;
  }

  /**
   * Given a DataSet, verifies it's contents
   */
  public final static int verify(DataSet sds, PrintStream out, int config, int maxErrors) {

    StorageDataSet storage = sds.getStorageDataSet();
    DataStoreConnection store = (DataStoreConnection) storage.getStore();

    if ( (config & (SILENT | PROGRESS)) == PROGRESS) {
      out.println(Res.bundle.format(27, storage.getStoreName()));
    }

    try {
      storage.open();
      synchronized (store) {
        store.prepareStream(storage.getStoreName(), null, 1, 8195, 0);
        // The verifier is built while the connection monitor is held, right after prepareStream.
        return new StreamVerifier(storage, out, config, maxErrors).runVerify();
      }
    } finally {
      // Closing and reopening makes the data set reload state that may have moved while the verify
      // read its blocks.
      storage.close();
      storage.open();
    }
  }

  private int runVerify() {
    return matrixHook == null ?
                             verifyWithRetry() : matrixHook.verify(this);

  }

  final int verifyWithRetry() {
    // Without SILENT, or with SILENT alone, the work is done in a single pass. Otherwise a quiet
    // pass runs first. If it throws or finds errors, the pass is repeated without SILENT so the
    // errors get printed.
    if ( (options & SILENT) == 0 || options == SILENT) {
      return verifyLocked(options);
    }
    int result;
    try {
      result = verifyLocked(options);
    }    catch (Exception e) {
      // retry with output
      result = verifyLocked(options & ~SILENT);
    }
    if (result > 0) {
      result = verifyLocked(options & ~SILENT);
    }
    if (result > 0 && (options & EXCEPTION) != 0) {
      DataStoreException.throwVerifyFailed();
    }
    // Returns 0 even when errors were found. A caller learns of failure only when EXCEPTION is set
    // and an exception is thrown.
    return 0;
  }

  /**
   * Locks are taken in this order: data file, then transaction lock, then block cache. The
   * transaction buffer, pending commits and log writer are all flushed first, so the blocks on
   * disk are the current ones.
   */
  private final int verifyLocked(int options)  {
    // synchronized to prevent concurrent buffer ops
    synchronized (properties.dataFile)  {
      if (store.txContext != null && store.txContext.buffer != null) {
        store.txContext.buffer.flush();
      }
      synchronized (properties.dataFile.txManager.lock)  {
        properties.dataFile.commitPending();
        if (store.dataFile.txManager.logWriter != null) {
          store.dataFile.txManager.logWriter.flush();
        }
        synchronized (properties.dataFile.blockCache)  {
          errorCount += verifyStore(options);
        }
      }
    }
    return errorCount > 0 ? errorCount : errorCount;
  }

  private final int verifyStore(int options) {

    this.options = options;

    try {
      // Syncs the cached blocks of this store, and of its bookmark index, before any block is
      // read.
      store.dataFile.blockCache.sync(store.dataFile, store);
      if (store.cursor != null && store.cursor.bookmarkIndex != null) {
        RowIndex bkstore = ((IndexRef) store.cursor.bookmarkIndex).index;
        if (bkstore != null) {
          bkstore.dataFile.blockCache.sync(bkstore.dataFile, bkstore);
        }
      }
      println(DATA, "DataStore Block Size:  " + store.dataFile.getBlockSize());

      properties.useScratch = true; // use scratch area

      if (properties.secondaryIndex != null) {
        ((IndexRef) properties.secondaryIndex).properties.useScratch = true;
      }

      // Verify the stream root
      verifyBlockSiblings(properties, null);
      // indexStart sets up the cursor, reader and root of this verifier over the store's rows.
      // From then on, rootBlock and rowCount refer to the stream being checked.
      indexStart(store.rowCount());
      // Expected depth of the tree
      super.treeDepth = store.treeDepth;

      // Clears the error count from any earlier pass, which matters when verifyWithRetry runs a
      // second time.
      errorCount = 0;
      nextLeafBlock = prevLeafBlock = 0;
      depth = -1;
      atLineStart = true;
      resetIndent();
      // One RowVariant per column excluding the two row-id columns, so that readRow in
      // verifyLeafChain has a slot for each value.
      RowVariant[] cache = new RowVariant[super.cursor.getColumns().length -
                                 (super.cursor.hasRowIds ? 2 : 0)];
      cursor.rowValues = cache;
      for (int i = 0; i < cache.length; i++) {
        cache[i] = new RowVariant();
      }
      // Start the recursive verify beginning with the root
      verifyNode(rootBlock, rowCount(), 0, 0);
      // Follow the leaf chain in both directions
      verifyLeafChain(rootBlock);

      // The bookmark index is checked only when the main tree had no errors. It is reopened
      // through a scratch area and checked by a nested verifier.
      if (errorCount == 0 &&
          store.cursor != null && store.cursor.bookmarkIndex != null) {
        if (cursor.bookmarkIndex != null &&
            ((IndexRef)cursor.bookmarkIndex).opened) {
          cursor.bookmarkIndex.setOpen(false);
        }
        store.setActive(false);
        ((IndexRef) store.cursor.bookmarkIndex).properties.useScratch = true;
        store.cursor.bookmarkIndex.open();
        println(VERBOSE, Res.bundle.getString(30));
        try {
          if (errorCount == 0 && ((IndexRef) store.cursor.bookmarkIndex).index != null) {
            StreamVerifier bkverifier = new
                StreamVerifier(((IndexRef) store.cursor.bookmarkIndex).index, out, options, maxErrors);
            bkverifier.nested = true;
            errorCount += bkverifier.verifyStore(options);
          }
        } finally {
          store.cursor.bookmarkIndex.setOpen(false);
        }
      }
    } finally {
      // Close the scratch DataStores.
      close();
      store.releaseScratch();
      if (store.txContext != null && store.txContext.buffer != null) {
        store.txContext.buffer.flush();
      }
    }
    return errorCount;
  }


  /**
   * Checks a node recursively. rows is the count the parent recorded for this subtree. parent is
   * the left neighbour and nextsib is the right neighbour, the block that follows this subtree.
   * depth must equal treeDepth at every leaf.
   */
  void verifyNode(int node, int rows, int parent, int nextsib) {

    int left;

    verifyBlockHeader(block, node);
    depth++;
    indent(2);
    println(DATA, "");
    if (block.leaf) {
      print(DATA, "Leaf ");
    }
    if (isEnabled(DATA)) {
      print(DATA, "Block:  ".concat(String.valueOf(block.blockId)));
      print(DATA, " NodeEnd: ".concat(String.valueOf(block.nodeEnd())));
      print(DATA, " LeftChild: ".concat(String.valueOf(block.leftChild())));
      print(DATA, " LeftSib: ".concat(String.valueOf(block.leftSibling())));
      print(DATA, " RightSib: ".concat(String.valueOf(block.rightSibling())));
      println(DATA, " LeftChildCoverCount: ".concat(String.valueOf(block.leftChildCoverCount())));
    }
    reader.setRange(block.headerSize, block.size);
    super.cursor.attach( (NodeReader) reader);
    // Print all the NodeReader rows when dumping data
    if (isEnabled(DATA)) {
      while (reader.next()) {
        dumpNode();
      }
    }

    // Check the row count covered by this node
    if ( (left = block.coverCount(block.blockId)) != rows) {
      reportError("Expecting:  " + rows + " rows in " +
                  block.blockId + " Not:  " + left);
    }
    if (isEnabled(DATA) && ! (block.leaf)) {
      println(DATA, "Total CoverCounts:  " + left + "  (" + rows + ")");
    }
    if (block.leaf) {
      if (super.treeDepth != depth) {
        reportError("Unbalanced tree.  Expecting depth of:  " +
                    super.treeDepth + ".  Not:  " + depth);
      }
      if (block.blockId != super.rootBlock) {
        if (block.leftSibling() != prevLeafBlock) {
          reportError("Block " + block.blockId +
                      " Expecting left sib leaf to be:  " +
                      prevLeafBlock + " not:  " + block.leftSibling());
        }
        // On the first leaf, prevLeafBlock is still 0, so there is no expected right sibling to
        // compare against yet.
        if (block.blockId != nextLeafBlock && prevLeafBlock != 0) {
          reportError("Expecting this leaf block to be:  " +
                      nextLeafBlock + " not:  " + block.blockId);
        }
        prevLeafBlock = block.blockId;
        nextLeafBlock = block.rightSibling();
      }
    }  else  {
      left = 0;

      if (block.leftChild() != 0) {
        println(DATA, "Left child block");
        reader.setRange(block.headerSize, block.size);
        int lc = reader.childBlock();
        int lrows = reader.leftCount();
        int parentcopy = block.blockId;
        // Recursion reuses the shared block buffer, so the parent is read back afterwards.
        verifyNode(block.leftChild(), lrows, 0, lc);
        verifyBlockHeader(block, parentcopy);
      }  else  {
        reportError("No left child node.");
      }
      reader.setRange(block.headerSize, block.size);
      int[] siblings, children;

      // Each entry takes at least 7 bytes, so blockSize / 7 entries is the upper bound. Slot 0
      // holds the left child, slots 1..left hold the entries, and the final slot holds nextsib as
      // an end sentinel.
      siblings = new int[block.blockSize / 7];
      children = new int[block.blockSize / 7];
      children[left] = block.leftChild();
      children[left] = reader.leftCount();
      while (reader.next()) {
        children[ ++left] = reader.childBlock();
        if (children[left] == 0) {
          reportError("0 block");
        }
        siblings[left] = reader.count();
      }

      // An index block that has a right sibling needs at least one entry besides its left child.
      if ( (left < 1) && block.rightSibling() != 0) {
        reportError("Unbalanced index block:  " + block.blockId);
      }
      children[ ++left] = nextsib;
      siblings[left] = 0;
      reader.setRange(block.headerSize, block.size);
      // Each child is passed the block before it and the block after it as its neighbours.
      for (int i = 1; i < left; i++) {
        int parentcopy = block.blockId;
        verifyNode(children[i], siblings[i], children[i - 1],
                   children[i + 1]);
        verifyBlockHeader(block, parentcopy);
      }
    }
    indent( -2);
    depth--;
  }

  /**
   * Walks the leaf chain right to left, then left to right. The two walks must agree on both block
   * count and block-id sum. Each leaf except the last must hold at least 2 entries.
   */
  void verifyLeafChain(int root) {

    int leftblocksum, leftlistlen;
    int rightblocksum, rightlistlen;
    int lastleaf = lastLeafBlock();
    int last;

    verifyBlockHeader(block, lastleaf);
    if (block.rightSibling() != 0) {
      reportError("Expecting this last leaf right sibling to be 0, found:  " +
                  block.rightSibling());
    }
    leftblocksum = leftlistlen = 0;

    rightlistlen = rightblocksum = 0;
    while (true) {
      leftlistlen++;
      leftblocksum += block.blockId;
      last = block.blockId;
      blockReads++;
      if (!block.previous()) {
        break;
      }
      if (last == block.blockId) {
        reportError("Block linked to itself:  " + last);
      }
    }
    // Make sure the first from the right is the first from the left
    seekRow(0);
    if (block.blockId != last) {
      reportError("Expected first block to be:  " + last + " not:  " +
                  block.blockId);
    }
    while (true) {
      // Go to the leftmost entry in the node
      reader.setRange(block.headerSize, block.size);
      int subentries = 0;
      // For these two stream types, entries are only counted and their rows are not decoded.
      if (super.streamType == -16382 ||
          super.streamType == -16380) {
        while (reader.next()) {
          subentries++;
        }
      }  else  {
        while (reader.next()) {
          super.cursor.readRow(cursor.rowValues);
          subentries++;
        }
      }
      if (subentries < 2 && block.rightSibling() != 0) {
        reportError(block.rightSibling() + " Unbalanced leaf block:  " +
                    block.blockId);
      }
      rightlistlen++;
      rightblocksum += block.blockId;
      last = block.blockId;
      blockReads++;
      if (!block.next()) {
        if (last != lastleaf) {
          reportError("Expected last block to be:  " + lastleaf +
                      " not:  " + block.blockId);
        }
        // Make sure the list from the left is the same as from the right
        if (rightlistlen != leftlistlen) {
          reportError(
              "Doubly linked list for Leaf blocks is inconsistent." +
              "  Left list count:  " + rightlistlen + " Right list count:  " +
              leftlistlen);
        }
        if (rightblocksum != leftblocksum) {
          reportError(
              "Doubly linked list for Leaf blocks is inconsistent." +
              "  Left list block sum:  " + rightblocksum +
              " Right list block sum:  " + leftblocksum);
        }
        break;
      }
      if (last == block.blockId) {
        reportError("Block linked to itself:  " + last);
      }
    }
  }

  void dumpNode() {
    atLineStart = true;
    // Dump the offset
    print(DATA, "Node off ".concat(String.valueOf(reader.offset)));
    // Index entries have a count and a child block
    if (! (block.leaf)) {
      print(DATA, " count ".concat(String.valueOf(reader.count())));
      print(DATA, " block ".concat(String.valueOf(reader.childBlock())));
    }
    print(DATA, " keyValue ");
    // Dump keyValue or keyRow
    println(DATA, super.cursor.keyString(block.leaf).replace('\n', ' '));
  }

  final void verifyBlockHeader(BlockLayout block, int expecting_node) {

    blockReads++;
    block.read(expecting_node);
    // mode byte of the block header
    byte mode = block.data[9];

    if (block.size <= block.headerSize) {
      // An empty root is allowed only when the stream has no rows.
      if (expecting_node != super.rootBlock || rowCount() != 0) {
        BlockLog.dump("dump NodeBlock:", block.data);
        reportError("Block is empty or has invalid size:  " +
                    block.size + ".  Expecting size > " + block.headerSize);
      }
    }
    if ( (mode & 4) != 0) {
      if (expecting_node != super.rootBlock) {
        reportError("Multiple root blocks:  " + expecting_node + " and " +
                    super.rootBlock);
      }
    }  else  {
      // Make sure the new file slot is stamped correctly
      if (block.fileSlot != getFileSlot()) {
        BlockLog.dump("Wrong fileSlot", block.data);
        reportError("File slot mismatch for block:  " +
                    block.blockId + "  Found:  " +
                    getFileSlot() + " expected:  " + properties.streamSlot);
      }
      if (block.revision != getFileRevision()) {
        reportError("File revision mismatch for block:  " +
                    expecting_node + ".  Found:  " +
                    getFileRevision() + " expected:  " + block.revision);
      }
    }
  }

  final int getFileSlot() {
    // The file slot is stored at offset 11 and the revision at offset 15 of the block data.
    return Packer.unpackInt(block.data, 11);
  }

  final int getFileRevision() {
    return Packer.unpackShort(block.data, 15);
  }

  final void print(int level, String msg) {
    if (isEnabled(level)) {
      out.print(atLineStart ? indentText + msg : msg);
      atLineStart = false;
    }
  }

  final void println(int level, String msg) {
    if (isEnabled(level)) {
      out.println(atLineStart ? indentText + msg : msg);
      atLineStart = true;
    }
  }

  private void indent(int amt) {
    if (isEnabled(DATA) && amt != 0) {
      indentLevel += amt;
      // The depth prefix comes before spaces whose count equals indentLevel. This string holds 36
      // spaces, so the indent level cannot go past 36.
      indentText = depth + "| " + "                                    ".
                              substring(0, indentLevel);
    }
  }

  private void resetIndent() {
    // Starting at -1 and then calling indent(1) gives level 0, but only when DATA output is
    // enabled.
    indentLevel = -1;
    indent(1);
  }

  final void reportError(String err) {
    // In silent mode the first error throws at once, which lets verifyWithRetry try again with
    // output.
    if ( (options & SILENT) != 0) {
      DataStoreException.throwVerifyFailed();
    }
    out.println(err);
    if (++errorCount >= maxErrors) {
      DataStoreException.throwVerifyFailed();
    }
  }

  static final int verifyStream(RowIndex store,
                                StreamProperties props,
                                PrintStream out,
                                int options,
                                int maxErrors) {
    return new StreamVerifier(store, props, out, options, maxErrors).runVerify();
  }

  private static void verifyBlockEmpty(BlockLayout block,
                                       RowCursor cursor,
                                       boolean validate_block_key) {}

  static void verifyBlockLinks(BlockLayout block, RowCursor cursor) {}

  static void verifyBlockSiblings(BlockLayout block, RowCursor cursor) {}

  static void verifyBlockQuietly(BlockLayout block, RowCursor cursor) {
  try {
    RowCursor scratch = new RowCursor(cursor, cursor.mode);
    verifyBlockEmpty(block, scratch, false);
    block.read(block.blockId);
  } catch (DataSetException e) {
    // ignored
  }
}

  public static final String typeName(short typeNo) {
    String s = "";
    switch (typeNo) {
      case 8192:
        s = "FILE_STREAM";
        break;
      case -16381:
        s = "INSERTED_STREAM";
        break;
      case -16382:
        s = "DELETED_STREAM";
        break;
      case -16380:
        s = "ORIGINALS_STREAM";
        break;
      case -16383:
        s = "TABLE_FILE_STREAM";
        break;
      case -32768:
        s = "TABLE_STREAM";
        break;
      case -16378:
        s = "FETCH_STREAM";
        break;
      case -16377:
        s = "SECOND_INDEX_STREAM";
        break;
      case -16379:
        s = "AGG_STREAM";
        break;
    }
    // The type is shown with its low 16 bits in hex. For example, -32768 gives TABLE_STREAM(8000).
    return s + "(" + Integer.toHexString(0xffff & typeNo) + ")";
  }
}
