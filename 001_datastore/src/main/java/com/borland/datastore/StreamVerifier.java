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
  private LockedMatrixData matrixHook;

  int depth;
  int prevLeafBlock, nextLeafBlock;

  RowIndex store;
  StreamProperties properties;

  PrintStream out;
  boolean atLineStart;

  int maxErrors, errorCount, options;

  private int indentLevel;
  int blockReads;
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
    // Verifies the primary index of the data set. A LockedMatrixData matrix, when present, is kept so that
    // runVerify hands the work to it.
    this(IndexSet.getIndexSet(store).primaryIndex(), out, options, maxErrors);

    MatrixData mdata = MatrixData.getData(store);
    if (mdata instanceof LockedMatrixData) {
      matrixHook = (LockedMatrixData)mdata;
    }
  }

  final static int verifyStream(RowIndex store, PrintStream out, int options, int maxErrors) {
    return new StreamVerifier(store, out, options, maxErrors).runVerify();
  }

  private StreamVerifier(RowIndex store, PrintStream out, int options, int maxErrors) {
    this(store, store.pageBuffer.properties, out, options, maxErrors);
  }

  private final static void verifyQuietly(RowIndex store) {
    verifyStream(store, null, SILENT_VERBOSE_EXCEPTION, 10);
  }

  /**
   * Verifies a table or storage data set
   */
  public final static int verify(DataStoreConnection conn, ReadRow srcRow, PrintStream out, int config,
                          int maxErrors) {

    DataStoreConnection dataStore;
    String name = srcRow.getString("StoreName");
    short stype = srcRow.getShort("Type");

    dataStore = conn.getDataStore();
    if (out == null) {
      out = System.err;
    }

    synchronized (conn) {
      // Type 8192 opens the stream with mode 8, and every other type with mode 1.
      conn.prepareStream(name, null, stype == FileStreamTable.FILE_STREAM ? 8 : 1, 8195, srcRow.getInt("Id"));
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
    dataStore.closeStream(name);

    // Get the stream's properties and init a store access area
    StreamProperties p;

    synchronized (conn) {
      p = dataStore.getStreamProperties(srcRow);
    }
    // A row without properties (gone, or a stream whose layout is not known) counts as deleted.
    if (p == null)  {
      return 0;
    }
    synchronized (p.dataFile)  {
      // Open a store with a scratch area
      // Reads go through the scratch area for the whole verify.
      p.useScratch = true; // use scratch area
      try {
        RowIndex store = new RowIndex(p, null);
        try   {
          return verifyStream(store, out, config, maxErrors);
        }  finally  {
          store.releaseStore();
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
    ((DirectoryData) MatrixData.getData(store.openDirectory())).index.verify(out, config, maxErrors);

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
                             verifyWithRetry() : matrixHook.runVerifier(this);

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
      // retry with output, once, below
      result = 1;
    }
    if (result > 0) {
      result = verifyLocked(options & ~SILENT);
    }
    if (result > 0 && (options & EXCEPTION) != 0) {
      DataStoreException.throwVerifyFailed();
    }
    return result;
  }

  /**
   * Locks are taken in this order: data file, then block cache. The log writer is flushed first,
   * so the log holds what the blocks read depend on.
   */
  private final int verifyLocked(int options)  {
    // synchronized to prevent concurrent buffer ops
    synchronized (properties.dataFile)  {
      TxManager txManager = properties.dataFile.dataStore.txManager;
      if (txManager != null && txManager.logWriter != null) {
        txManager.logWriter.flush();
      }
      synchronized (properties.session.getCache())  {
        errorCount += verifyStore(options);
      }
    }
    return errorCount > 0 ? errorCount : errorCount;
  }

  private final int verifyStore(int options) {

    this.options = options;

    try {
      // Syncs the cached blocks of this store, and of its bookmark index, before any block is
      // read.
      store.session.flush();
      if (store.cursor != null && store.cursor.indexRef != null) {
        RowIndex bkstore = store.cursor.indexRef.rowStore;
        if (bkstore != null) {
          bkstore.session.flush();
        }
      }
      println(DATA, "DataStore Block Size:  " + store.session.getBlockSize());

      properties.useScratch = true; // use scratch area

      if (properties.secondaryIndex != null) {
        properties.secondaryIndex.properties.useScratch = true;
      }

      // Verify the stream root
      verifyBlockSiblings(store.pageBuffer, null);
      // indexStart sets up the cursor, reader and root of this verifier over the store's rows.
      // From then on, rowHandle and rowCount refer to the stream being checked.
      indexStart(store.getRecordCount());
      // Expected depth of the tree
      super.depth = store.depth;

      // Clears the error count from any earlier pass, which matters when verifyWithRetry runs a
      // second time.
      errorCount = 0;
      nextLeafBlock = prevLeafBlock = 0;
      depth = -1;
      atLineStart = true;
      resetIndent();
      // One RowVariant per stored field, so that readRow in verifyLeafChain has a slot for each
      // value (a blob store has fields but no columns).
      RowVariant[] cache = new RowVariant[getFieldCount()];
      cursor.variants = cache;
      for (int i = 0; i < cache.length; i++) {
        cache[i] = new RowVariant();
      }
      // Start the recursive verify beginning with the root
      verifyNode(rowHandle, getRecordCount(), 0, 0);
      // Follow the leaf chain in both directions
      verifyLeafChain(rowHandle);

      // The bookmark index is checked only when the main tree had no errors. It is reopened
      // through a scratch area and checked by a nested verifier.
      if (errorCount == 0 &&
          store.cursor != null && store.cursor.indexRef != null) {
        if (cursor.indexRef != null &&
            cursor.indexRef.initialized) {
          cursor.indexRef.release(false);
        }
        store.flushCursor(false);
        store.cursor.indexRef.properties.useScratch = true;
        store.cursor.indexRef.ensureOpen();
        println(VERBOSE, Res.bundle.getString(30));
        try {
          if (errorCount == 0 && store.cursor.indexRef.rowStore != null) {
            StreamVerifier bkverifier = new
                StreamVerifier(store.cursor.indexRef.rowStore, out, options, maxErrors);
            bkverifier.nested = true;
            errorCount += bkverifier.verifyStore(options);
          }
        } finally {
          store.cursor.indexRef.release(false);
        }
      }
    } finally {
      // Let this verifier's pages go; the store reads its own area again.
      releaseStore();
      properties.useScratch = false;
    }
    return errorCount;
  }


  /**
   * Checks a node recursively. rows is the count the parent recorded for this subtree. prevsib is
   * the left neighbour and nextsib is the right neighbour, the block that follows this subtree.
   * depth must equal treeDepth at every leaf.
   */
  void verifyNode(int node, int rows, int prevsib, int nextsib) {

    int left;

    verifyBlockHeader(pageBuffer, node);
    depth++;
    indent(2);
    println(DATA, "");
    if (pageBuffer.compact) {
      print(DATA, "Leaf ");
    }
    if (isEnabled(DATA)) {
      print(DATA, "Block:  ".concat(String.valueOf(pageBuffer.pageNo)));
      print(DATA, " NodeEnd: ".concat(String.valueOf(pageBuffer.getUsedSize())));
      print(DATA, " LeftChild: ".concat(String.valueOf(pageBuffer.getFirstChild())));
      print(DATA, " LeftSib: ".concat(String.valueOf(pageBuffer.getPrevPageNo())));
      print(DATA, " RightSib: ".concat(String.valueOf(pageBuffer.getNextPageNo())));
      println(DATA, " LeftChildCoverCount: ".concat(String.valueOf(leftChildCoverCount())));
    }
    pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
    super.cursor.attach(pageBuffer.cursor);
    // Print all the NodeReader rows when dumping data
    if (isEnabled(DATA)) {
      while (pageBuffer.cursor.advance()) {
        dumpNode();
      }
    }

    // Check the row count covered by this node
    if ( (left = coverCount(pageBuffer.pageNo)) != rows) {
      reportError("Expecting:  " + rows + " rows in " +
                  pageBuffer.pageNo + " Not:  " + left);
    }
    if (isEnabled(DATA) && ! (pageBuffer.compact)) {
      println(DATA, "Total CoverCounts:  " + left + "  (" + rows + ")");
    }
    if (pageBuffer.compact) {
      if (super.depth != depth) {
        reportError("Unbalanced tree.  Expecting depth of:  " +
                    super.depth + ".  Not:  " + depth);
      }
      if (pageBuffer.pageNo != rowHandle) {
        if (pageBuffer.getPrevPageNo() != prevLeafBlock) {
          reportError("Block " + pageBuffer.pageNo +
                      " Expecting left sib leaf to be:  " +
                      prevLeafBlock + " not:  " + pageBuffer.getPrevPageNo());
        }
        // On the first leaf, prevLeafBlock is still 0, so there is no expected right sibling to
        // compare against yet.
        if (pageBuffer.pageNo != nextLeafBlock && prevLeafBlock != 0) {
          reportError("Expecting this leaf block to be:  " +
                      nextLeafBlock + " not:  " + pageBuffer.pageNo);
        }
        prevLeafBlock = pageBuffer.pageNo;
        nextLeafBlock = pageBuffer.getNextPageNo();
      }
    }  else  {
      left = 0;

      if (pageBuffer.getFirstChild() != 0) {
        println(DATA, "Left child block");
        pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
        int lc = pageBuffer.cursor.readCurrentRaw();
        int lrows = pageBuffer.cursor.readInt(31);
        int parentcopy = pageBuffer.pageNo;
        // Recursion reuses the shared block buffer, so the parent is read back afterwards.
        verifyNode(pageBuffer.getFirstChild(), lrows, 0, lc);
        verifyBlockHeader(pageBuffer, parentcopy);
      }  else  {
        reportError("No left child node.");
      }
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      int[] siblings, children;

      // Each entry takes at least 7 bytes, so blockSize / 7 entries is the upper bound. Slot 0
      // holds the left child, slots 1..left hold the entries, and the final slot holds nextsib as
      // an end sentinel.
      siblings = new int[pageBuffer.capacity / 7];
      children = new int[pageBuffer.capacity / 7];
      children[left] = pageBuffer.getFirstChild();
      children[left] = pageBuffer.cursor.readInt(31);
      while (pageBuffer.cursor.advance()) {
        children[ ++left] = pageBuffer.cursor.readCurrentRaw();
        if (children[left] == 0) {
          reportError("0 block");
        }
        siblings[left] = pageBuffer.cursor.readCurrent();
      }

      // An index block that has a right sibling needs at least one entry besides its left child.
      if ( (left < 1) && pageBuffer.getNextPageNo() != 0) {
        reportError("Unbalanced index block:  " + pageBuffer.pageNo);
      }
      children[ ++left] = nextsib;
      siblings[left] = 0;
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      // Each child is passed the block before it and the block after it as its neighbours.
      for (int i = 1; i < left; i++) {
        int parentcopy = pageBuffer.pageNo;
        verifyNode(children[i], siblings[i], children[i - 1],
                   children[i + 1]);
        verifyBlockHeader(pageBuffer, parentcopy);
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

    verifyBlockHeader(pageBuffer, lastleaf);
    if (pageBuffer.getNextPageNo() != 0) {
      reportError("Expecting this last leaf right sibling to be 0, found:  " +
                  pageBuffer.getNextPageNo());
    }
    leftblocksum = leftlistlen = 0;

    rightlistlen = rightblocksum = 0;
    while (true) {
      leftlistlen++;
      leftblocksum += pageBuffer.pageNo;
      last = pageBuffer.pageNo;
      blockReads++;
      if (!pageBuffer.hasPrevPage()) {
        break;
      }
      if (last == pageBuffer.pageNo) {
        reportError("Block linked to itself:  " + last);
      }
    }
    // Make sure the first from the right is the first from the left
    seekRow(0);
    if (pageBuffer.pageNo != last) {
      reportError("Expected first block to be:  " + last + " not:  " +
                  pageBuffer.pageNo);
    }
    while (true) {
      // Go to the leftmost entry in the node
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      int subentries = 0;
      // For these two stream types, entries are only counted and their rows are not decoded.
      if (storeType == -16382 ||
          storeType == -16380) {
        while (pageBuffer.cursor.advance()) {
          subentries++;
        }
      }  else  {
        while (pageBuffer.cursor.advance()) {
          super.cursor.readRow(cursor.variants);
          subentries++;
        }
      }
      if (subentries < 2 && pageBuffer.getNextPageNo() != 0) {
        reportError(pageBuffer.getNextPageNo() + " Unbalanced leaf block:  " +
                    pageBuffer.pageNo);
      }
      rightlistlen++;
      rightblocksum += pageBuffer.pageNo;
      last = pageBuffer.pageNo;
      blockReads++;
      if (!pageBuffer.hasNextPage()) {
        if (last != lastleaf) {
          reportError("Expected last block to be:  " + lastleaf +
                      " not:  " + pageBuffer.pageNo);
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
      if (last == pageBuffer.pageNo) {
        reportError("Block linked to itself:  " + last);
      }
    }
  }

  /**
   * Sets this verifier up as a second reader of the stream: its own pages, cursor and root over
   * the properties of the store being checked.
   */
  private void indexStart(int rows) {
    reattach(properties, null);
  }

  /**
   * The last leaf: from the root down the child of each index block's last entry (its left child
   * when it has no entries).
   */
  private int lastLeafBlock() {
    pageBuffer.loadPage(rowHandle);
    while (!pageBuffer.compact) {
      int child = pageBuffer.getFirstChild();
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      while (pageBuffer.cursor.advance()) {
        child = pageBuffer.cursor.readCurrentRaw();
      }
      if (child == 0) {
        break;
      }
      pageBuffer.loadPage(child);
    }
    return pageBuffer.pageNo;
  }

  /**
   * The rows found under page: the entries of a leaf, or the sum over the children of an index
   * block. The page is loaded again before returning.
   */
  private int coverCount(int page) {
    pageBuffer.loadPage(page);
    int count = 0;
    if (pageBuffer.compact) {
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      while (pageBuffer.cursor.advance()) {
        count++;
      }
    }  else  {
      int first = pageBuffer.getFirstChild();
      int[] children = new int[pageBuffer.capacity / 7 + 1];
      int n = 0;
      pageBuffer.cursor.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
      while (pageBuffer.cursor.advance() && n < children.length) {
        children[n++] = pageBuffer.cursor.readCurrentRaw();
      }
      if (first != 0) {
        count += coverCount(first);
      }
      for (int i = 0; i < n; i++) {
        if (children[i] != 0) {
          count += coverCount(children[i]);
        }
      }
    }
    pageBuffer.loadPage(page);
    return count;
  }

  /** The rows under the left child of the current index block (0 for a leaf). */
  private int leftChildCoverCount() {
    int page = pageBuffer.pageNo;
    int first = pageBuffer.getFirstChild();
    int count = first == 0 ? 0 : coverCount(first);
    pageBuffer.loadPage(page);
    return count;
  }

  /** The values of the current entry, for the DATA dump. */
  private String keyString(boolean leaf) {
    StringBuilder text = new StringBuilder();
    RowVariant[] values = cursor.variants;
    if (values != null) {
      super.cursor.readRow(values);
      for (int i = 0; i < values.length; i++) {
        text.append(i == 0 ? "" : " ").append(String.valueOf(values[i]));
      }
    }
    return text.toString();
  }

  void dumpNode() {
    atLineStart = true;
    // Dump the offset
    print(DATA, "Node off ".concat(String.valueOf(pageBuffer.cursor.position)));
    // Index entries have a count and a child block
    if (! (pageBuffer.compact)) {
      print(DATA, " count ".concat(String.valueOf(pageBuffer.cursor.readCurrent())));
      print(DATA, " block ".concat(String.valueOf(pageBuffer.cursor.readCurrentRaw())));
    }
    print(DATA, " keyValue ");
    // Dump keyValue or keyRow
    println(DATA, keyString(pageBuffer.compact).replace('\n', ' '));
  }

  final void verifyBlockHeader(BlockLayout page, int expecting_node) {

    blockReads++;
    page.loadPage(expecting_node);
    // mode byte of the block header
    byte mode = page.data[9];

    if (page.usedEnd <= page.contentStart) {
      // An empty root is allowed only when the stream has no rows.
      if (expecting_node != rowHandle || getRecordCount() != 0) {
        BlockLog.dump("dump NodeBlock:", page.data);
        reportError("Block is empty or has invalid size:  " +
                    page.usedEnd + ".  Expecting size > " + page.contentStart);
      }
    }
    if ( (mode & 4) != 0) {
      if (expecting_node != rowHandle) {
        reportError("Multiple root blocks:  " + expecting_node + " and " +
                    rowHandle);
      }
    }  else  {
      // Make sure the new file slot is stamped correctly
      if (page.headerA != getFileSlot()) {
        BlockLog.dump("Wrong fileSlot", page.data);
        reportError("File slot mismatch for block:  " +
                    page.pageNo + "  Found:  " +
                    getFileSlot() + " expected:  " + properties.streamSlot);
      }
      if (page.headerB != getFileRevision()) {
        reportError("File revision mismatch for block:  " +
                    expecting_node + ".  Found:  " +
                    getFileRevision() + " expected:  " + page.headerB);
      }
    }
  }

  final int getFileSlot() {
    // The file slot is stored at offset 11 and the revision at offset 15 of the block data.
    return Packer.unpackInt(pageBuffer.data, 11);
  }

  final int getFileRevision() {
    return Packer.unpackShort(pageBuffer.data, 15);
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
    block.loadPage(block.pageNo);
  } catch (DataSetException e) {
    // ignored
  }
}

  public static final String typeName(short typeNo) {
    String s = "";
    switch (typeNo) {
      case FileStreamTable.FILE_STREAM:
        s = "FILE_STREAM";
        break;
      case TableData.INSERT_INDEX:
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
      case TableData.TABLE:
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
