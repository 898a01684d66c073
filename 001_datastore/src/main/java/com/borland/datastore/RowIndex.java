/*
 * Keeps rows in a paged tree rooted at page rowHandle. The root page's header stores the row count
 * (an int at 35), the row id base for stores with row ids (a long at 39) and the number of
 * interior levels (a short at 47). Reads find a row by position (seekRow), by row id (seekTo,
 * seekPosition) or by key (seek, locateRow, scanRows). They cache the leaf page, its first row
 * number and the current row, and that cache holds only while savedGeneration equals generation,
 * so nearby seeks walk forward instead of descending again. Writers call beginOp, reload the
 * header, descend through writeRowFields or walkRows adjusting interior slot counts, and then fix
 * the root counts; flushCursor saves while needsFlush is set.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class RowIndex extends Block {
    int blockSize;
    /**
     * False only for the /SYS/USERS and /SYS/USERS.NEW tables; isVisibleAt returns it.
     */
    private boolean isUserTable;
    /**
     * Set by the write paths and by markModified. flushCursor calls session.save only while this
     * flag or the row store's flag is set, then clears it.
     */
    private boolean needsFlush;
    /**
     * Set by startEdit and cleared by beginEdit and beginInsert. While it is set, walkRows does
     * not descend below the last interior level.
     */
    private boolean isInlineMode;
    /**
     * True when DataStore.hasRowIds holds for the store type; only then does the header carry the
     * row id base at offset 39.
     */
    private boolean isLongFormat;
    boolean isReadOnly;
    /**
     * True only while processRows runs advance. It makes writeRowFields take its last-level path
     * and report the removal through pendingShift, instead of advance lowering the count itself.
     */
    private boolean inLocking;
    boolean isCompressed;
    /**
     * Count step for a walk: alignRow and walkRows add it to each interior slot on the path, and
     * commitEdit adds it to the row count. It is 1 for beginEdit and beginInsert, and the caller's
     * delta for startEdit and setRowPosition.
     */
    private int direction;
    int storeType;
    BlockLayout pageBuffer;
    /**
     * Row number, in index order, of the cached position. Together with segmentPage, segmentStart,
     * savedSegment and savedKey it is trusted only while savedGeneration equals generation.
     */
    int currentRow;
    /**
     * Leaf page that holds currentRow.
     */
    int segmentPage;
    /**
     * Row number of segmentPage's first row, so currentRow - segmentStart is the offset within
     * that leaf.
     */
    int segmentStart;
    SearchKey reader;
    IndexSet columnSet;
    RecordHeaderBuffer keyIndex;
    RowCursor mainCursor;
    RowCursor auxCursor;
    /**
     * Raised by each change to the tree and by resetCursor. Writing generation - 1 into
     * savedGeneration is how the code drops the cached position.
     */
    int generation;
    int lastLevel;
    StoreSession session;
    /**
     * When set, canAdvance invalidates the cached position and answers true unless the buffer
     * carries flag 0x10.
     */
    boolean forceAdvance;
    /**
     * Set only during the second loop of fetchRows. It lets writeRowFields retry the child chosen
     * for 513 when the first child was left unchanged.
     */
    private boolean inReplay;
    private boolean firstPass;
    /**
     * Rows removed by the last inLocking pass (0 or 1). writeRowFields takes it off each parent
     * slot, processRows takes it off the row count, and fetchRows repeats while it is nonzero.
     */
    private int pendingShift;
    /**
     * Guard for a running operation: beginOp sets it and reports operationInProgress when it is
     * already set; write paths clear it when they finish.
     */
    private boolean navigating;
    /**
     * reader.recordCount at the time the position was cached; seekRow and seekIfChanged re-seek
     * when it differs.
     */
    private int savedSegment;
    /**
     * Number of interior levels above the leaves, as read from the header. 0 means the root page
     * is itself a leaf; finishInsert adds a level and advance can remove one.
     */
    int depth;
    BufferCache cache;
    int stepCount;
    /**
     * Together with pendingCount this gives the next row id. allocateId and insertRow raise
     * pendingCount, and adjustRecordCount folds it into baseKey and the header.
     */
    private long baseKey;
    private int pendingCount;
    private int rowCount;
    int rowHandle;
    /**
     * When set, walkRows takes the entry that rewind gives on each interior page instead of
     * searching for the cursor's key; beginInsert sets it, and beginEdit takes it from append.
     */
    boolean skipRead;
    /**
     * Row id at currentRow: 0 on an empty index and -1 after resetCursor.
     */
    long savedKey;
    int cachedCount;
    int lastIndex;
    /**
     * Starts at -1 while generation starts at 0, so no position counts as cached before the first
     * seek.
     */
    private int savedGeneration = -1;

    /** Set when a second SQL cursor reads this index too. */
    boolean shared;

    /**
     * Finds the search values mainCursor.putKeyValue kept, compared with the key places of the
     * rows in index order: with mainCursor.seekAfter the last row not above them, else the first
     * row not below them. Leaves currentRow there (the row count when there is none) and returns
     * 0x200 when that row holds the values, else 0.
     */
    final int seek(boolean full) {
        RowCursor c = mainCursor;
        int n = c.keyValueCount;
        boolean after = c.seekAfter;
        int count = getRecordCount();
        int lo = 0, hi = count;
        // Binary search: rows below lo compare lower than the search values (or equal, when
        // seekAfter is set), and rows from hi on do not. For keys 1,3,3,5 and value 3, lo ends at
        // 1, or at 3 with seekAfter.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int cmp = compareKeyAt(mid, c, n);
            if (cmp < 0 || (after && cmp == 0)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // With seekAfter, lo is the first row above the values, so a match can only be the row
        // just before it; in the example above that is row 2.
        if (after && lo > 0 && compareKeyAt(lo - 1, c, n) == 0) {
            seekRow(lo - 1);
            return 0x200;
        }
        if (lo < count) {
            int cmp = compareKeyAt(lo, c, n);
            seekRow(lo);
            return !after && cmp == 0 ? 0x200 : 0;
        }
        // No row qualifies, so currentRow is left one past the end and the cache is invalidated,
        // because seekRow never stored this position.
        currentRow = count;
        savedGeneration = generation - 1;
        return 0;
    }

    /** Compares the first n key places of the row at position pos with c's search values. */
    private int compareKeyAt(int pos, RowCursor c, int n) {
        // Each probe goes through seekRow, so close probes reuse its cached leaf, and the search
        // leaves currentRow at the last row compared.
        seekRow(pos);
        com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant();
        for (int i = 0; i < n; i++) {
            // Fields are read in c.order and the first unequal one decides; the row's value is
            // compared against the search value, so a negative result means the row sorts below.
            c.readField(c.order[i], v);
            int cmp = v.compareTo(c.keyValues[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Returns the cached row number, or -1 when a write since the last seek has invalidated it.
     */
    final int validRowIndex() {
        return generation == savedGeneration ? currentRow : -1;
    }

    final Column[] getColumns() {
        return columnSet.getColumns();
    }

    final boolean hasChanges() {
        // Reports changes while an operation is running here; otherwise it defers to the row store
        // behind auxCursor's index reference, and answers false when there is none.
        if (navigating) {
            return true;
        }
        IndexRef indexRef = auxCursor.indexRef;
        if (indexRef != null && indexRef.rowStore != null) {
            return indexRef.rowStore.hasChanges();
        }
        return false;
    }

    final int getRowHandle() {
        return rowHandle;
    }

    final int getPageCount() {
        return pageBuffer.headerB;
    }

    final CursorState getCursorState() {
        return auxCursor.indexRef;
    }

    private final void ensurePositioned() {
        // Reloads the root page unless the buffer already holds it; the pageNo = -1 set by beginOp
        // forces this reload.
        if (pageBuffer.pageNo != rowHandle || pageBuffer.block.id != rowHandle) {
            pageBuffer.loadPage(rowHandle);
        }
    }

    // The index depth is kept as a short at offset 47 of the root page.
    private final void adjustDepth(int delta) {
        // The new value is logged before the page is touched. When the short's last byte stays in
        // 1..254, only byte 48 is rewritten: depth 3 with delta 1 writes 4 there. A result of 255
        // plus 1, or any result of 0 such as deleteRow's -depth, repacks the whole short.
        ensurePositioned();
        if (this.tx != null) {
            this.tx.handle.logShort(pageBuffer.block, 47, (short) (depth + delta));
        }
        int lowByte = (depth & 0xFF) + delta;
        depth += delta;
        if (lowByte < 255 && lowByte > 0) {
            pageBuffer.data[48] = (byte) lowByte;
        } else {
            Packer.packShort(pageBuffer.data, 47, depth);
        }
    }

    final void setRowStatus(long key, int status) {
        // Acts only when the index has rows. seekPosition finds the row by id and reports
        // rowNotFound if it is absent; auxCursor then writes the status into the loaded page.
        if (rowCount > 0) {
            beginOp();
            seekPosition(key);
            markModified();
            auxCursor.setStatus(this.tx, pageBuffer.block, (short) status);
            navigating = false;
        }
    }

    final long allocateId() {
        // Hands out the next row id without touching the header; for stores with row ids, the next
        // adjustRecordCount writes the advanced base.
        return baseKey + pendingCount++;
    }

    final long insertRow(RowVariant[] rows, short status) {
        // The header is read again, in the table's lock (LockedMatrixData.enterLock), before the id is taken:
        // another connection's copy of this table may have added rows since this one read it.
        ensurePositioned();
        loadHeader(pageBuffer.data);
        // The id is taken first: encoding a blob value allocates the next id (CursorState.nextId).
        long id = baseKey + pendingCount++;
        auxCursor.insertValues(id, status, rows);
        return id;
    }

    private final void adjustRecordCount(int delta) {
        markModified();
        byte[] data = pageBuffer.data;
        int lowByte = (rowCount & 0xFF) + delta;
        // The change is logged before the page changes: a step of 1 uses the increment record, and
        // any other step logs the old and new count.
        if (tx != null) {
            if (delta == 1) {
                tx.handle.logIncrement(pageBuffer.block);
            } else {
                tx.handle.logIntChange(pageBuffer.block, 35, rowCount, rowCount + delta);
            }
        }
        rowCount += delta;
        // Count 10 plus 1 rewrites only byte 38, the int's last byte, with 11. Count 255 plus 1,
        // or 256 minus 1, falls outside 1..254 and repacks the whole int.
        if (lowByte < 255 && lowByte > 0) {
            data[38] = (byte) lowByte;
        } else {
            Packer.packInt(data, 35, rowCount);
        }
        // Row ids handed out since the last write are folded into the header base here. With base
        // 16 and 2 pending, byte 46 becomes 18; a last byte of 0, or one within pendingCount of
        // 255, repacks the long.
        if (isLongFormat && pendingCount > 0) {
            if (tx != null) {
                if (pendingCount == 1) {
                    tx.handle.logRowIdIncrement(pageBuffer.block);
                } else {
                    tx.handle.logLong(pageBuffer.block, 39, baseKey + pendingCount);
                }
            }
            int baseLow = (int) baseKey & 0xFF;
            if (baseLow < 255 - pendingCount && baseLow > 0) {
                data[46] = (byte) (baseLow + pendingCount);
            } else {
                Packer.packLong(data, 39, baseKey + pendingCount);
            }
            baseKey += pendingCount;
            pendingCount = 0;
        }
    }

    private final void shiftRecordCount(int delta) {
        // Writes the count the same way as adjustRecordCount, but first makes sure the root page
        // is loaded; it neither marks the block modified nor folds pending row ids.
        ensurePositioned();
        if (tx != null) {
            if (delta == 1) {
                tx.handle.logIncrement(pageBuffer.block);
            } else {
                tx.handle.logIntChange(pageBuffer.block, 35, rowCount, rowCount + delta);
            }
        }
        int lowByte = (rowCount & 0xFF) + delta;
        rowCount += delta;
        if (lowByte < 255 && lowByte > 0) {
            pageBuffer.data[38] = (byte) lowByte;
        } else {
            Packer.packInt(pageBuffer.data, 35, rowCount);
        }
    }

    final void setRowCount(int count) {
        // Turns the absolute count into a step: count 7 with rowCount 10 shifts by -3.
        shiftRecordCount(count - rowCount);
    }

    final int getRecordCount() {
        return rowCount;
    }

    private final void processRows() {
        ++modCount;
        stepCount = 0;
        pendingShift = 0;
        // advance leaves the row count alone under inLocking. The finally block resets the flag
        // even if advance fails, and the drop recorded in pendingShift is applied afterwards.
        inLocking = true;
        try {
            advance();
        } finally {
            inLocking = false;
        }
        shiftRecordCount(-pendingShift);
    }

    final void fetchRows(RowVariant[] rows, int count, boolean visible) {
        // With visible set, processRows runs again after each pass that removed a row, stopping at
        // the first pass that removes nothing.
        if (visible) {
            do {
                auxCursor.setValues(rows, 0, count);
                firstPass = false;
                processRows();
            } while (pendingShift != 0);

        }

        try {
            // Then advance runs outside inLocking with inReplay set, repeating as long as it
            // leaves pageBuffer.dirty set; the flag is reset even on failure.
            inReplay = true;
            do {
                auxCursor.setValues(rows, 0, count);
                advance();
            } while (pageBuffer.dirty);
        } finally {
            inReplay = false;
        }
    }

    final void closeCursor() {
        // The row store's cursor is closed first; then the root page goes back to the session and
        // releaseStore drops the buffers.
        IndexRef indexRef = auxCursor.indexRef;
        if (indexRef != null) {
            indexRef.ensureOpen();
            indexRef.rowStore.closeCursor();
        }
        session.freePage(rowHandle, this);
        releaseStore();
    }

    final boolean deleteRow() {
        boolean deleted = false;
        ++modCount;
        // The tree is cleared in place, whatever its depth: the pages below the root are freed,
        // the root is reinitialised and both depth and row count go to zero.
        beginOp();
        // The root is loaded explicitly because beginOp emptied the buffer, and its used range
        // from offset 9 is logged before anything is cleared.
        pageBuffer.loadPage(rowHandle);
        markModified();
        if (tx != null) {
            tx.handle.logRange(pageBuffer.block, 9, pageBuffer.usedEnd - 9);
        }
        // freeChildren reads child numbers from the root just loaded, so it must run before
        // initPage rewrites that page.
        if (depth > 0) {
            freeChildren(depth);
        }
        pageBuffer.initPage(rowHandle, true, true);
        // adjustDepth(-depth) lands on 0 and so repacks the short; the row id base is left as it
        // was.
        adjustDepth(-depth);
        shiftRecordCount(-rowCount);
        navigating = false;
        // With a row store behind the index, its deleteRow result is returned; otherwise the
        // result is true.
        if (auxCursor.indexRef != null) {
            IndexRef indexRef = auxCursor.indexRef;
            indexRef.ensureOpen();
            deleted = indexRef.rowStore.deleteRow();
        } else {
            deleted = true;
        }
        return deleted;
    }

    /** Frees the children of the interior page loaded and, levels deep, the pages below them. */
    private void freeChildren(int levels) {
        // All child numbers are gathered before recursing, because the recursive call reloads
        // pageBuffer and moves the reader off this page. Each child's own subtree is freed before
        // the child page itself.
        int[] children = new int[pageBuffer.usedEnd];
        int n = 0;
        children[n++] = pageBuffer.getFirstLeaf();
        while (reader.advance()) {
            children[n++] = reader.readCurrentRaw();
        }
        for (int k = 0; k < n; k++) {
            if (levels > 1) {
                pageBuffer.loadPage(children[k]);
                freeChildren(levels - 1);
            }
            session.freePage(children[k], this);
        }
    }

    final int locateRow(boolean flag) {
        ++modCount;
        // Searches by auxCursor's key from the root through resolveRow, which adds the rows it
        // passes to currentRow.
        if (rowCount > 0) {
            currentRow = 0;
            int result = resolveRow(rowHandle);
            // The reached row's id and segment are cached as the valid position only for result
            // 513, for results with both 768 bits, and, with flag set, for results with both 257
            // bits. Other results leave savedGeneration untouched.
            if (result == 513 || (result & 768) == 768 || flag && (result & 257) == 257) {
                savedKey = auxCursor.rowIdAt(currentRow);
                savedSegment = reader.recordCount;
                savedGeneration = generation;
            }
            return result;
        } else {
            // On an empty index the position is 0, the id is 0 and the result is 0.
            savedKey = 0L;
            currentRow = 0;
            return 0;
        }
    }

    final boolean isAt(long key) {
        // True only if the cached position is on row id key and no write has happened since.
        return savedKey == key && generation == savedGeneration;
    }

    private void seekInSegment(int page, RowCursor rowCursor, long key) {
        pageBuffer.loadPage(page);
        // Interior pages pass the descent to the child picked by countUpTo, with
        // pageBuffer.remaining counting the rows still before the target.
        if (pageBuffer.compact) {
            segmentPage = page;
            // At the leaf, segmentStart becomes the leaf's first row. back starts one above
            // remaining and drops with each entry read, so the entry under the reader is row
            // currentRow - back. Ids are checked only from back 2 down to -2, two rows either side
            // of the target. For currentRow 10 on a leaf starting at row 5, rows 5 to 12 are read
            // and rows 8 to 12 are checked.
            segmentStart = currentRow - pageBuffer.remaining;
            int back = pageBuffer.remaining + 1;
            boolean first = isLongFormat;
            while (reader.advance() && --back > -3) {
                // In long format the first row read, the leaf's first, is a quick test. If its id
                // is above key, or more than 2 * back below it, the scan ends on that row with
                // savedKey set to its id.
                if (first) {
                    first = false;
                    long firstId = rowCursor.rowIdAt(currentRow - back);
                    if (firstId > key || firstId + back * 2 < key) {
                        savedSegment = reader.recordCount;
                        savedKey = firstId;
                        currentRow -= back;
                        return;
                    }
                }
                if (back < 3) {
                    long id = rowCursor.rowIdAt(currentRow - back);
                    savedSegment = reader.recordCount;
                    if (id == key) {
                        savedKey = id;
                        currentRow -= back;
                        return;
                    } else if (back == 0) {
                        savedKey = id;
                    }
                }
            }
        } else {
            seekInSegment(childPage(pageBuffer.countUpTo(rowCursor), pageBuffer, false), rowCursor, key);
        }
    }

    final void seekTo(long key, int i) {
        // i is only a hint; the row sought is the one with id key.
        if (rowCount < 1) {
            currentRow = 0;
            savedKey = 0L;
            return;
        }
        ++modCount;
        int page;
        // With a valid cache, a hint after the cached leaf's first row and less than 3 past
        // currentRow starts from that leaf. For example, segmentStart 100, currentRow 105 and hint
        // 106 start at segmentPage with 6 rows to skip. Any other hint, including one equal to
        // segmentStart, starts at the root.
        if (generation == savedGeneration) {
            if (key == savedKey) {
                return;
            }
            if (i > rowCount) {
                i = rowCount;
            }
            if (i > segmentStart && i < currentRow + 3) {
                pageBuffer.remaining = i - segmentStart;
                page = segmentPage;
            } else {
                pageBuffer.remaining = i;
                page = this.rowHandle;
            }
        } else {
            pageBuffer.remaining = i;
            page = this.rowHandle;
        }
        currentRow = i;
        ++auxCursor.segGen;
        seekInSegment(page, auxCursor, key);
        // The window scan only sees rows near the hint. In long format a miss falls back to a full
        // search by row id; if that misses too, the position goes to the hint row.
        if (isLongFormat && savedKey != key) {
            auxCursor.setRowId(key, 0);
            locateRow(false);
            if (savedKey != key) {
                seekRow(i);
            }
        }
        savedGeneration = generation;
    }

    final void seekRow(int i) {
        ++modCount;
        if (rowCount < 1) {
            savedKey = 0L;
            currentRow = 0;
            return;
        }
        if (generation == savedGeneration) {
            if (i == currentRow) {
                return;
            }
            // Rows before the cached leaf, or 32 or more rows ahead of currentRow, are reached by
            // descending from the root; nearer rows are walked to entry by entry. With
            // segmentStart 40 and currentRow 45, row 80 descends, row 50 walks 5 entries forward,
            // and row 42 reloads the leaf and walks from row 40.
            if (i < segmentStart || i >= currentRow + 32) {
                currentRow = i;
                pageBuffer.remaining = i;
                seekInPage(rowHandle, auxCursor);
                savedSegment = reader.recordCount;
                savedKey = auxCursor.rowIdAt(currentRow);
                savedGeneration = generation;
                return;
            }
            // When going backwards, or when the reader or buffer no longer matches the cached
            // segment, the walk restarts just before the leaf's first row.
            if (currentRow > i || savedSegment != reader.recordCount || !pageBuffer.isPage(segmentPage)) {
                pageBuffer.loadPage(segmentPage);
                currentRow = segmentStart - 1;
            } else if (currentRow == i) {
                return;
            }
            // When pageBuffer.advance lands on another page, the segment fields follow it, so the
            // cache keeps naming the page that holds currentRow.
            while (pageBuffer.advance() && ++currentRow < i) {
                if (pageBuffer.pageNo != segmentPage) {
                    segmentPage = pageBuffer.pageNo;
                    segmentStart = currentRow;
                }
            }
            savedSegment = reader.recordCount;
            savedKey = auxCursor.rowIdAt(currentRow);
            return;
        }
        currentRow = i;
        pageBuffer.remaining = i;
        seekInPage(rowHandle, auxCursor);
        savedSegment = reader.recordCount;
        savedKey = auxCursor.rowIdAt(currentRow);
        savedGeneration = generation;
    }

    final void seekIfChanged(int i) {
        // Also re-seeks the current row when the buffer lost its leaf or the reader's record count
        // changed. Lowering savedGeneration makes seekRow descend from the root instead of
        // trusting the cache.
        if (i != currentRow) {
            seekRow(i);
        } else if (!pageBuffer.isPage(segmentPage) || reader.recordCount != savedSegment) {
            --savedGeneration;
            seekRow(i);
        }

    }

    final void seekPosition(long key) {
        // When currentRow is a real row it serves as the hint for seekTo.
        if (rowCount > currentRow) {
            seekTo(key, currentRow);
        }
        // The result is checked against the buffer and the row id under the reader. On any
        // mismatch the row is searched for by id, and rowNotFound is reported if it is absent.
        if (savedKey != key || !pageBuffer.isPage(segmentPage) || key != auxCursor.rowIdAt(currentRow)) {
            auxCursor.setRowId(key, 0);
            locateRow(false);
            if (savedKey != key) {
                DataStoreException.rowNotFound(key);
            }
        }
    }

    int getIndexFlag(int i) {
        return -1;
    }

    int scanRows(RowCursor rowCursor, int pos, int options, BTreeIndex btreeIndex) {
        // Returns the matching row number, or -1 when the index is empty or nothing matches.
        if (rowCount < 1) {
            return -1;
        }
        seekRow(pos);
        // With these flag bits the scan goes backwards from row pos, keeping the last match. A
        // compare result of -2 ends the scan.
        if ((options & 68) != 0) {
            int match = -1;
            // The leaf holding pos is read from its first row up to pos, so match ends as the last
            // matching row at or before pos. The cache is invalidated because the reader moves
            // away from the cached row.
            pageBuffer.loadPage(segmentPage);
            int at = segmentStart - 1;
            savedGeneration = generation - 1;
            boolean more = true;
            while (reader.advance() && ++at <= pos) {
                int cmp = btreeIndex.compare(reader);
                if (cmp == 0) {
                    match = at;
                } else if (cmp == -2) {
                    more = false;
                }
            }
            if (match != -1) {
                return match;
            } else if (!more) {
                return -1;
            } else if (!pageBuffer.hasPrevPage()) {
                return -1;
            } else {
                // pageEnd is the row just before the page being read, and count is the number of
                // rows read from that page, so a match at count c is row pageEnd - (count - c). On
                // a page of 20 rows ending at row 99, c = 15 gives row 94.
                int pageEnd = segmentStart - 1;
                int count = 0;
                do {
                    if (!reader.advance()) {
                        if (match != -1) {
                            if (match != -1) {
                                return pageEnd - (count - match);
                            } else {
                                return -1;
                            }
                        }
                        if (!more || !pageBuffer.hasPrevPage()) {
                            return -1;
                        }
                        // The page ran out without a match, so pageEnd moves back past its count
                        // rows and then ends just before that page.
                        pageEnd -= count;
                        count = 0;
                        continue;
                    }
                    ++count;
                    int cmp = btreeIndex.compare(reader);
                    if (cmp == 0) {
                        match = count;
                    } else if (cmp == -2) {
                        more = false;
                    }
                } while (true);
            }
        }
        // Forward scan: seekIfChanged makes sure the reader is on row pos before the first
        // compare.
        seekIfChanged(currentRow);
        while (true) {
            int cmp = btreeIndex.compare(reader);
            if (cmp == 0) {
                currentRow = pos;
                savedKey = rowCursor.rowIdAt(pos);
                savedSegment = reader.recordCount;
                return pos;
            }
            // A result of -2 ends the scan with no match; the cache is invalidated because the
            // reader has moved past the cached row.
            if (cmp == -2) {
                savedGeneration = generation - 1;
                return -1;
            }
            ++pos;
            // At the end of a page the scan continues on the next one, keeping segmentPage and
            // segmentStart in step so that a later match is cached with the right segment.
            if (!reader.advance()) {
                ++modCount;
                if (pageBuffer.hasNextPage()) {
                    segmentPage = pageBuffer.pageNo;
                    segmentStart = pos;
                    if (!reader.advance()) {
                        savedGeneration = generation - 1;
                        return -1;
                    }
                } else {
                    savedGeneration = generation - 1;
                    return -1;
                }
            }
        }
    }

    final int readFieldAt(long key) {
        // Positions by row id, then decodes the record under the reader through mainCursor.
        seekPosition(key);
        return mainCursor.readField(pageBuffer.data, reader.dataOffset, reader.recordCount);
    }

    final boolean advanceToEnd() {
        ++modCount;
        // The buffer is stepped without updating currentRow, so the cached position is dropped.
        savedGeneration = generation - 1;
        return pageBuffer.advance();
    }

    final int refresh() {
        ++modCount;
        // auxCursor starts a new generation, and the cached position is dropped before the buffer
        // reads on.
        auxCursor.newGen();
        savedGeneration = generation - 1;
        return pageBuffer.readNext(auxCursor);
    }

    private void seekInPage(int page, RowCursor rowCursor) {
        pageBuffer.loadPage(page);
        // Purely positional: interior pages pass the descent to the child countUpTo picks, and at
        // the leaf the reader advances until remaining reaches 0. For a leaf starting at row 8 and
        // target 10, three entries are read and the reader ends on row 10. If the leaf runs out
        // first, currentRow is lowered by the rows left over.
        if (pageBuffer.compact) {
            segmentPage = pageBuffer.pageNo;
            segmentStart = currentRow - pageBuffer.remaining;
            while (reader.advance() && pageBuffer.remaining > 0) {
                pageBuffer.remaining--;
            }
            savedSegment = reader.recordCount;
            currentRow -= pageBuffer.remaining;
        } else {
            seekInPage(childPage(pageBuffer.countUpTo(rowCursor), pageBuffer, false), rowCursor);
        }
    }

    private final int resolveRow(int page) {
        pageBuffer.loadPage(page);
        int result = pageBuffer.search(auxCursor);
        // At a leaf, a result of 2 moves on to the next leaf, adding this leaf's countBefore plus
        // one, unless there is no next leaf. Any other result fixes the segment on this leaf.
        // Interior pages add the rows of the children passed and descend, honouring searchLast.
        if (pageBuffer.compact) {
            if (result == 2) {
                int nextPage = pageBuffer.getNextPageNo();
                currentRow += pageBuffer.countBefore(result, auxCursor);
                if (nextPage == 0) {
                    return result;
                } else {
                    ++currentRow;
                    return resolveRow(nextPage);
                }
            } else {
                segmentPage = page;
                segmentStart = currentRow;
                savedSegment = reader.recordCount;
                currentRow += pageBuffer.countBefore(result, auxCursor);
                return result;
            }
        } else {
            currentRow += pageBuffer.countBefore(result, auxCursor);
            return resolveRow(childPage(result, pageBuffer, auxCursor.searchLast));
        }
    }

    private int readRecord(int page, RowCursor rowCursor) {
        pageBuffer.loadPage(page);
        int result = pageBuffer.search(rowCursor);
        if (pageBuffer.compact) {
            return result;
        }
        // Same descent as resolveRow, without counting rows. When the child's result is neither
        // 513 nor has both 768 bits, while this page's result had both, the page is searched again
        // and the child chosen for 513 is tried.
        int childResult = readRecord(childPage(result, pageBuffer, false), rowCursor);
        if (childResult != 513 && (childResult & 768) != 768 && (result & 768) == 768) {
            pageBuffer.loadPage(page);
            pageBuffer.search(rowCursor);
            return readRecord(childPage(513, pageBuffer, false), rowCursor);
        } else {
            return childResult;
        }
    }

    final int readValue(RowCursor rowCursor) {
        ++modCount;
        return readRecord(rowHandle, rowCursor);
    }

    private void writeSlot(int offset, int delta) {
        pageBuffer.cursor.addToInt(offset, delta);
    }

    /**
     * Picks the interior count to change with the same flag tests as childPage. That is offset 31
     * (the first child's count, which forEachRow also reads) for both 260 bits, the previous entry
     * for 256, and otherwise the entry under the reader. It applies delta and returns the offset
     * so callers can amend it after descending.
     */
    private int selectSlot(int flags, int delta) {
        int slot;
        if ((flags & 260) == 260) {
            slot = 31;
        } else if ((flags & 256) == 256) {
            slot = reader.getPreviousOffset();
        } else {
            slot = reader.position;
        }
        reader.addToInt(slot, delta);
        return slot;
    }

    private final int childSeekType(int flags) {
        // SEEK_BEFORE when both 0x104 bits are set. Otherwise SEEK_END while the cursor's length
        // does not pass usedEnd, else SEEK_AFTER.
        if ((flags & 0x104) == 0x104) {
            return BlockLayout.SEEK_BEFORE;
        }

        if (pageBuffer.cursor.getLength() <= pageBuffer.usedEnd) {
            return BlockLayout.SEEK_END;
        }
        return BlockLayout.SEEK_AFTER;
    }

    static int childPage(int flags, BlockLayout blockLayout, boolean searchLast) {
        if ((flags & 260) == 260) {
            return blockLayout.getFirstChild();
        }
        // With searchLast set, a result carrying both 768 bits goes to the cursor key page instead of
        // the first leaf.
        if ((flags & 256) == 256 && (!searchLast || (flags & 768) != 768)) {
            return blockLayout.getFirstLeaf();
        }
        return blockLayout.getCursorKey();
    }

    private void writeRowFields(int seekType, int level) {
        // Carries auxCursor's change down to a leaf, where placeEntry makes it and sets
        // pageBuffer.dirty if the page changed; each interior level keeps its child's slot count
        // in step on the way back up.
        if (pageBuffer.compact) {
            pageBuffer.placeEntry(auxCursor, mainCursor, seekType);
        } else {
            markModified();
            if (!inLocking || level != depth - 1) {
                // page is kept because the recursive call reloads pageBuffer with the pages below.
                int page = pageBuffer.pageNo;
                int searchFlags = pageBuffer.search(auxCursor);
                int childType = childSeekType(searchFlags);
                int slot;
                if (inLocking) {
                    slot = selectSlot(searchFlags, 0);
                } else {
                    // Outside inLocking the parent slot count is lowered before descending. It is
                    // restored with writeSlot(slot, 1) wherever the child turns out unchanged.
                    slot = selectSlot(searchFlags, -1);
                }
                pageBuffer.loadPage(childPage(searchFlags, pageBuffer, false));
                writeRowFields(childType, level + 1);
                // In replay, a child left unchanged after a search with both 768 bits gets a
                // second try. The parent is searched again, the first slot's count is restored,
                // and the slot for the child chosen by 513 is lowered and that child written
                // instead.
                if (!pageBuffer.dirty && inReplay && (searchFlags & 768) == 768) {
                    pageBuffer.loadPage(page);
                    markModified();
                    pageBuffer.search(auxCursor);
                    int retryPage = childPage(513, pageBuffer, false);
                    if (retryPage > 0) {
                        writeSlot(slot, 1);
                        slot = selectSlot(513, -1);
                        int retryType = childSeekType(513);
                        pageBuffer.loadPage(retryPage);
                        writeRowFields(retryType, level + 1);
                    }
                }
                if (inLocking && pendingShift != 0) {
                    pageBuffer.loadPage(page);
                    markModified();
                    writeSlot(slot, -pendingShift);
                }
                // A changed child that reports overflow makes the parent rewrite its entries. The
                // slot count is restored outside inLocking, the target entry's count is updated,
                // and overflow rows are merged into a sibling. The cursor's entry is then placed,
                // and mainCursor's entry is added too when it overflows as well. Without overflow,
                // the lowered count stands.
                if (pageBuffer.dirty) {
                    if (auxCursor.hasOverflow()) {
                        pageBuffer.loadPage(page);
                        markModified();
                        if (!inLocking) {
                            writeSlot(slot, 1);
                        }
                        if (auxCursor.targetPage != 0) {
                            pageBuffer.updateEntry(auxCursor.targetPage, auxCursor.targetCount);
                        }
                        if (auxCursor.overflowCount > 0) {
                            pageBuffer.mergeIntoSibling(auxCursor.overflowData, auxCursor.overflowCount);
                            auxCursor.overflowCount = 0;
                        }
                        if (mainCursor.hasOverflow()) {
                            pageBuffer.placeEntry(auxCursor, null, BlockLayout.SEEK_EXACT);
                            pageBuffer.loadPage(page);
                            markModified();
                            pageBuffer.addEntry(mainCursor, mainCursor, false);
                        } else {
                            pageBuffer.placeEntry(auxCursor, mainCursor, seekType);
                        }
                    }
                } else if (!inLocking) {
                    pageBuffer.loadPage(page);
                    markModified();
                    writeSlot(slot, 1);
                }
            } else {
                // Returns the shift that processRows later subtracts from the row count.
                // The leaf below this last interior level is changed here; a removed row is taken
                // off this level's slot count, and the caller takes it off its own.
                int page = pageBuffer.pageNo;
                int searchFlags = pageBuffer.search(auxCursor);
                int slot = selectSlot(searchFlags, 0);
                pageBuffer.loadPage(childPage(searchFlags, pageBuffer, false));
                pageBuffer.placeEntry(auxCursor, mainCursor, childSeekType(searchFlags));
                pendingShift = pageBuffer.dirty ? 1 : 0;
                if (pendingShift != 0) {
                    pageBuffer.loadPage(page);
                    markModified();
                    writeSlot(slot, -pendingShift);
                }
            }
        }

    }

    final void advance() {
        skipRead = false;
        // Each call invalidates the cached position and starts an operation through beginOp, so it
        // cannot run inside another one.
        ++generation;
        ++modCount;
        mainCursor.clear();
        auxCursor.overflowCount = 0;
        beginOp();
        pageBuffer.loadPage(rowHandle);
        // the count and depth as the table's last writer left them (insertRow)
        loadHeader(pageBuffer.data);
        // dirty is cleared so that after writeRowFields it shows whether any page changed.
        pageBuffer.dirty = false;
        writeRowFields(BlockLayout.SEEK_EXACT, 0);
        // Outside inLocking, a changed tree means one row fewer; under inLocking, processRows
        // applies the count instead.
        if (!inLocking && pageBuffer.dirty) {
            shiftRecordCount(-1);
        }
        pageBuffer.loadPage(rowHandle);
        // An interior root left without entries is replaced by its first child: the child's used
        // range is logged, its content is copied into the root page, the child is freed and depth
        // drops by one.
        if (pageBuffer.usedEnd == pageBuffer.contentStart && !pageBuffer.compact) {
            pageBuffer.loadPage(pageBuffer.getFirstChild());
            if (tx != null) {
                tx.handle.logRange(pageBuffer.block, 9, pageBuffer.usedEnd - 9);
            }
            pageBuffer.compactInto(rowHandle);
            session.freePage(pageBuffer.pageNo, this);
            adjustDepth(-1);
        }
        needsFlush = true;
        navigating = false;
    }

    final void restoreRow(int i) {
        // advance acts on auxCursor, so the copy made at row i decides which entry is changed.
        seekRow(i);
        auxCursor.copyFrom(auxCursor, true);
        advance();
    }

    final void seekKey(long key) {
        // Puts key into auxCursor as its row id and runs advance for that row.
        auxCursor.setRowId(key, 0);
        advance();
    }

    private void forEachRow(int row, int firstRow, int to) {
        markModified();
        // On a leaf, each entry from row number firstRow on is passed to updateRow with its row
        // number.
        if (pageBuffer.compact) {
            reader.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
            do {
                if (!reader.advance()) {
                    break;
                }
                // Leaf rows before index firstRow are skipped.
                if (row >= firstRow) {
                    auxCursor.updateRow(this.tx, pageBuffer, true, row, to);
                }
                ++row;
            } while (true);
            return;
        }
        // On an interior page, page is kept because the recursive calls reload pageBuffer.
        int page = pageBuffer.pageNo;
        int k = Packer.unpackInt(pageBuffer.data, 31);
        int j = k;
        pageBuffer.loadPage(pageBuffer.getFirstChild());
        // The int at offset 31 holds the count for the first child; that subtree is visited only
        // if it reaches past row firstRow.
        if (j > firstRow) {
            forEachRow(row, firstRow, to);
        }
        pageBuffer.loadPage(page);
        markModified();
        // Each interior entry is passed to updateRow with the row number at which its subtree
        // starts.
        for (auxCursor.resetScan(), reader.initAt(pageBuffer.contentStart, pageBuffer.usedEnd); reader.advance(); ) {
            markModified();
            int l = reader.readCurrent();
            auxCursor.updateRow(this.tx, pageBuffer, false, k, to);
            k += l;
            // k runs as a cumulative row number. A subtree is entered once its range passes firstRow,
            // and the scan ends when its slot was the last on the page.
            if (k > firstRow) {
                // The recursive call moves the buffer and the reader, so this page and the reader
                // position are saved and restored before the scan goes on. With firstRow 50 and a
                // first-child count of 30, the first subtree is skipped, and subtrees are entered
                // once the running count passes 50.
                int resumePage = pageBuffer.pageNo;
                int resumePos = reader.position;
                pageBuffer.loadPage(pageBuffer.getCursorKey());
                forEachRow(k - l, firstRow, to);
                pageBuffer.loadPage(resumePage);
                if (resumePos == pageBuffer.usedEnd) {
                    break;
                }
                reader.seekTo(resumePos);
            }
        }

    }

    final void appendRows(int firstRow, int to) {
        // Invalidates the cached position and runs forEachRow over the whole tree from row 0,
        // updating rows from firstRow on with to.
        generation++;
        ++modCount;
        beginOp();
        pageBuffer.loadPage(this.rowHandle);
        forEachRow(0, firstRow, to);
        navigating = false;
    }

    private void alignRow() {
        // Follows auxCursor's key from the loaded page down to a leaf, adding direction to each
        // interior slot count on the path; the leaf itself is not changed.
        if (!pageBuffer.compact) {
            markModified();
            int flags = pageBuffer.search(auxCursor);
            int child = childPage(flags, pageBuffer, false);
            selectSlot(flags, direction);
            pageBuffer.loadPage(child);
            alignRow();
        }
    }

    final void setRowPosition(int delta) {
        ++generation;
        ++modCount;
        direction = delta;
        // The key is read from the first entry of the page loaded when the call is made, before
        // beginOp empties the buffer; the walk then starts again from the root.
        reader.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
        reader.advance();
        auxCursor.loadKey(true, pageBuffer.data, reader.dataOffset, reader.dataLength);
        beginOp();
        pageBuffer.loadPage(rowHandle);
        alignRow();
        navigating = false;
        // The row count moves by the same delta as the slot counts on the path.
        shiftRecordCount(delta);
    }

    private void walkRows(RowCursor rowCursor, RowCursor aux, int level) {
        if (pageBuffer.compact) {
            // On a buffer with flag 0x10, a writable store logs operation 17 with the row bytes
            // before the entry is added.
            if (tx != null && (pageBuffer.pageFlags & 0x10) != 0 && !isReadOnly) {
                tx.handle.logOperation(17, rowHandle, rowCursor.rowBytes, rowCursor.rowLength);
            }
            pageBuffer.addEntry(rowCursor, aux, skipRead);
        } else {
            markModified();
            int page = pageBuffer.getPageNo();
            int flags;
            // With skipRead set, the interior entry comes from rewind instead of a key search.
            if (skipRead) {
                flags = pageBuffer.rewind();
            } else {
                flags = pageBuffer.search(rowCursor);
            }
            int k = childPage(flags, pageBuffer, false);
            // The slot count is raised by direction before descending, and taken back below if
            // nothing changed.
            int slot = selectSlot(flags, direction);
            pageBuffer.loadPage(k);
            // In inline mode the descent stops at the last interior level, leaving the page below
            // loaded but unwritten.
            if (!isInlineMode || level < depth - 1) {
                walkRows(rowCursor, aux, level + 1);
            }
            // A child overflow takes aux.slotCount off this slot and adds aux's entry to this
            // page; an unchanged child has the raised count taken back.
            if (aux.hasOverflow()) {
                pageBuffer.loadPage(page);
                markModified();
                writeSlot(slot, -aux.slotCount);
                pageBuffer.addEntry(aux, aux, false);
            } else if (!pageBuffer.dirty) {
                pageBuffer.loadPage(page);
                markModified();
                writeSlot(slot, -direction);
            }
        }

    }

    final int findIndex() {
        // Returns a leaf page number: the root when it is a leaf, otherwise the page reached by
        // following, at each level, the entry that rewind lands on.
        ++modCount;
        pageBuffer.loadPage(rowHandle);
        int page;
        if (pageBuffer.compact) {
            page = rowHandle;
        } else {
            do {
                pageBuffer.rewind();
                page = reader.readCurrentRaw();
                pageBuffer.loadPage(page);
            } while (!pageBuffer.compact);
        }
        return page;
    }

    private void finishInsert() {
        // Runs after mainCursor overflowed at the top. It counts the rows under the root (the
        // leaf's entries, or getLastChild plus each slot count), passes that count with mainCursor
        // to mergeIntoSibling and adds a level to depth.
        pageBuffer.loadPage(rowHandle);
        int count = 0;
        if (pageBuffer.compact) {
            while (reader.advance()) {
                count++;
            }
        } else {
            count = pageBuffer.getLastChild();

            while (reader.advance()) {
                count += reader.readCurrent();
            }
        }

        pageBuffer.mergeIntoSibling(mainCursor, count);
        adjustDepth(1);
    }

    private final boolean commitEdit(RowCursor rowCursor) {
        ++generation;
        ++modCount;
        auxCursor.prepareInsert();
        beginOp();
        pageBuffer.loadPage(rowHandle);
        // the count and depth as the table's last writer left them (insertRow)
        loadHeader(pageBuffer.data);
        pageBuffer.dirty = false;
        // The count is raised before the walk, which also folds pending row ids into the header;
        // the root page must be loaded, as it is just above.
        adjustRecordCount(direction);
        walkRows(rowCursor, mainCursor, 0);
        needsFlush = true;
        if (pageBuffer.dirty) {
            if (mainCursor.hasOverflow()) {
                finishInsert();
            }
            navigating = false;
            return true;
        } else {
            // No page changed, so the count step is taken back and false is returned.
            shiftRecordCount(-direction);
            navigating = false;
            return false;
        }

    }

    final void beginOp() {
        // navigating marks the operation, and pageNo -1 forces the next loadPage to read its page
        // again instead of trusting the buffer. Callers clear navigating when done, or markClean
        // does.
        if (navigating)
            DataStoreException.operationInProgress();
        pageBuffer.pageNo = -1;
        navigating = true;
    }

    final void startEdit(int start, int delta) {
        skipRead = false;
        direction = delta;
        isInlineMode = true;
        // The key comes from the first entry of the page loaded when the call is made and goes
        // into both cursors; mainCursor also takes start, and delta as its slot count.
        reader.initAt(pageBuffer.contentStart, pageBuffer.usedEnd);
        reader.advance();
        auxCursor.loadKey(true, pageBuffer.data, reader.dataOffset, reader.dataLength);
        mainCursor.loadKey(true, pageBuffer.data, reader.dataOffset, reader.dataLength);
        mainCursor.setStart(start);
        mainCursor.slotCount = delta;
        // navigating is cleared because commitEdit calls beginOp, which would otherwise report an
        // operation in progress.
        navigating = false;
        commitEdit(auxCursor);
    }

    final boolean beginEdit(RowCursor rowCursor, boolean append) {
        // beginEdit and beginInsert differ only in skipRead: beginInsert takes rewind entries,
        // while beginEdit does so only when append is set.
        skipRead = append;
        direction = 1;
        isInlineMode = false;
        mainCursor.clear();
        return commitEdit(rowCursor);
    }

    final boolean beginInsert(RowCursor rowCursor) {
        skipRead = true;
        direction = 1;
        isInlineMode = false;
        mainCursor.clear();
        return commitEdit(rowCursor);
    }

    final RowCursor getMainCursor() {
        return mainCursor;
    }

    final RowCursor getAuxCursor() {
        return auxCursor;
    }

    final boolean clearLock(Block master, Session session) {
        // When the released page is the one in the buffer, the buffer is marked empty so that the
        // page is read again; the answer is true in every case.
        if (pageBuffer != null && session.id == pageBuffer.pageNo) {
            pageBuffer.pageNo = -1;
        }
        return true;
    }

    final boolean canLock(Session session) {
        // Refused for sessions with either 0x48 bit set. Otherwise allowed while the buffer holds
        // neither this page nor the cached one, or while no operation runs.
        if ((session.state & 0x48) != 0) {
            return false;
        }
        return isReleasable(session) || !navigating;
    }

    final void markClean() {
        navigating = false;
    }

    boolean isNavigating() {
        return navigating;
    }

    final boolean isVisibleAt(int bitMap) {
        return isUserTable;
    }

    final boolean canAdvance(Session session) {
        // No buffer means yes, and a buffer with flag 0x10 means no. Otherwise forceAdvance
        // decides, and a yes also invalidates the cached position.
        if (pageBuffer == null) {
            return true;
        }
        if ((pageBuffer.pageFlags & 0x10) != 0) {
            return false;
        } else if (forceAdvance) {
            ++modCount;
            ++generation;
            return true;
        } else {
            return false;
        }
    }

    // True when the buffer is neither the current page nor the cached one.
    final boolean isReleasable(Session session) {
        BlockLayout pageBuffer = this.pageBuffer;
        int lockId = session.id;
        return pageBuffer == null || (lockId != pageBuffer.pageNo && lockId != pageBuffer.cachedPos);
    }

    final boolean isOpen() {
        return pageBuffer != null;
    }

    final Session newRowLock(int rowId) {
        // cachedPos is set first so that isReleasable treats this page as in use; the session
        // buffer for rowId is then touched and returned.
        needsFlush = true;
        pageBuffer.cachedPos = rowId;
        Session lock = session.getBuffer(rowId, this);
        lock.touch();
        return lock;
    }

    final void markModified() {
        // Marks the loaded block with the session's lockMask and notes that a save is due.
        needsFlush = true;
        pageBuffer.block.state |= this.session.lockMask;
    }

    final void flushCursor(boolean release) {
        if (!auxCursor.detached) {
            IndexRef indexRef = auxCursor.indexRef;
            if (indexRef != null && release) {
                indexRef.release(true);
            }
            // Saves only for a named store that is writable or a file stream, and only when this
            // index or its row store has unsaved changes; the save is logged first.
            if ((!isReadOnly || storeType == FileStreamTable.FILE_STREAM) && tableName != null && (needsFlush || (indexRef != null && indexRef.rowStore != null && indexRef.rowStore.needsFlush))) {
                if (this.tx != null) {
                    this.tx.handle.logSave();
                }
                session.save(this.tx, this);
                needsFlush = false;
            }
        }
    }

    final void releaseStore() {
        // pageBuffer is cleared before the flush, so isOpen already answers false, and stores with
        // openFlags bit 1 skip the flush. Afterwards the cursors and buffers are gone, so init or
        // reattach must run before further use.
        if (pageBuffer != null) {
            pageBuffer.pageNo = -1;
            pageBuffer = null;
            if ((auxCursor.openFlags & 1) == 0) {
                flushCursor(true);
            }
            ++modCount;
            auxCursor.indexRef = null;
            mainCursor.indexRef = null;
            mainCursor = auxCursor = null;
            reader = null;
            keyIndex = null;
            columnSet = null;
        }
    }

    final long getTotalKey() {
        return baseKey + pendingCount;
    }

    final void setBaseKey(long baseKey) {
        // Runs inside an operation that is already running, or opens and closes its own. The base
        // is written at offset 39 through the session buffer for the root and logged with a row id
        // reset; pending ids are dropped and cachedPos is cleared afterwards.
        boolean held = navigating;
        pendingCount = 0;
        if (!held) {
            beginOp();
        }
        Session session = newRowLock(rowHandle);
        if (this.tx != null) {
            tx.handle.logLong(session, 39, baseKey);
            tx.handle.logRowIdReset();
        }
        this.baseKey = baseKey;
        Packer.packLong(session.data, 39, baseKey);
        pageBuffer.cachedPos = -1;
        if (!held) {
            navigating = false;
        }
    }

    final int getFieldCount() {
        return auxCursor.getFieldCount();
    }

    protected void init(StreamProperties properties, TxSessionHandle tx) throws DataStoreException {
        this.tx = tx;
        ++modCount;
        session = properties.session;
        tableName = properties.tableName;
        refCount = properties.refCount;
        blockSize = properties.blockSize;
        storeType = properties.type;
        isLongFormat = DataStore.hasRowIds(storeType);
        rowHandle = properties.rootPage;
        isUserTable = true;
        if (tableName != null && (tableName.equals("/SYS/USERS") || tableName.equals("/SYS/USERS.NEW"))) {
            isUserTable = false;
        }
        FieldType[] fieldTypes = properties.fieldTypes;
        cache = session.getCache();
        int levelCount = session.getLevelCount();
        lastLevel = levelCount - 1;
        int keyBytes = 0;
        int j;
        // The first keyCount field types form the key: sizes 4, 8 and 10 with keyCount 2 give
        // keyBytes 12 and rowSize 22.
        for (j = 0; j < properties.keyCount; j++) {
            keyBytes += fieldTypes[j].getFieldSize();
        }
        int rowSize = keyBytes;
        for (; j < fieldTypes.length; j++) {
            rowSize += fieldTypes[j].getFieldSize();
        }
        // A store with row ids and no key fields (a table) is ordered by its row id, its last field,
        // which RowCursor keeps first in the record; that field is then the key of the inner pages.
        if (properties.keyCount == 0 && isLongFormat && fieldTypes.length > 0) {
            keyBytes = fieldTypes[fieldTypes.length - 1].getFieldSize();
        }
        isReadOnly = (properties.flags & 8) != 0;
        // Rows larger than DataStore.maxRowSize for the session's level count are reported as
        // rowTooLarge.
        if (rowSize > DataStore.maxRowSize(levelCount, isReadOnly)) {
            DataStoreException.rowTooLarge();
        }
        isCompressed = !isLongFormat && storeType != -16379 && (properties.flags & 40) == 0;
        // the reader gathers whole records, which hold an index's trailer beyond the field sizes (as RowCursor's keyBuffer)
        reader = new SearchKey(keyBytes, rowSize + 16, isCompressed);
        keyIndex = new RecordHeaderBuffer(keyBytes, rowSize, storeType == SortCursorBuilder.SORT_INDEX || storeType == TableData.INSERT_INDEX, properties.hasRowId(), isCompressed);
        pageBuffer = new BlockLayout(properties, this, reader, keyIndex, lastLevel);
        if (!isReadOnly && properties.listener != null) {
            properties.listener.register(this);
        }
        // For a sort index with a column source, each field except the last (and the row id when
        // present) is placed at its column's ordinal in that source; otherwise fields keep their
        // own order.
        if (storeType == SortCursorBuilder.SORT_INDEX && properties.columnSource != null) {
            int k = fieldTypes.length - 1;
            if (properties.hasRowId()) {
                --k;
            }
            for (int l = 0; l < k; l++) {
                int ordinal = properties.columnSource.getColumn(properties.columns[l].getColumnName()).getOrdinal();
                fieldTypes[l].setPosition(ordinal);
            }

        } else {
            for (int p = 0; p < fieldTypes.length; p++) {
                fieldTypes[p].setPosition(p);
            }
        }
        StringEncoder encoder = new StringEncoder();
        StringDecoder decoder = new StringDecoder(!isLongFormat);
        mainCursor = new RowCursor(this, keyBytes, properties.keyCount, fieldTypes, properties.options, reader, rowSize, properties.listener, encoder, decoder, storeType, properties.encoding);
        mainCursor.indexRef = mainCursor.blobState = properties.cursorState;
        if (properties.columns != null) {
            mainCursor.columns = properties.columns;
            mainCursor.variants = TableData.createVariants(properties.columns);
        }
        // auxCursor is built from mainCursor and its column map, and becomes the Block's cursor.
        auxCursor = new RowCursor(mainCursor, mainCursor.columnMap);
        cursor = auxCursor;
    }

    final void revertRow(int event) {
        // Reads the header back from the root page, drops the cached position and the pending
        // save, and passes the event to the row store.
        pageBuffer.loadPage(rowHandle);
        loadHeader(pageBuffer.data);
        resetCursor();
        needsFlush = false;
        IndexRef indexRef = auxCursor.indexRef;
        if (indexRef != null && indexRef.rowStore != null) {
            indexRef.rowStore.onStreamEvent(event);
        }
    }

    private final void loadHeader(byte[] data) {
        // Header offsets: the count is an int at 35, the row id base a long at 39 (stores with row
        // ids only), and the depth a short at 47.
        rowCount = Packer.unpackInt(data, 35);
        depth = Packer.unpackShort(data, 47);
        if (isLongFormat) {
            baseKey = Packer.unpackLong(data, 39);
        }
    }

    final void resetCursor() {
        // pageNo -1 forces the next loadPage to reread, the generation step drops the cached
        // position, and savedKey -1 matches no row.
        if (pageBuffer != null) {
            pageBuffer.pageNo = -1;
        }
        ++modCount;
        ++generation;
        savedKey = -1L;
    }

    void onStreamEvent(int event) {
        // Events 1 and 2 save without releasing the index reference. Events 3 and 4 revert, and
        // let the session revert the store unless the cursor is detached; other events are
        // ignored.
        switch (event) {
            case 1:
            case 2:
                if (pageBuffer != null) {
                    flushCursor(false);
                }
                break;

            case 3:
            case 4:
                revertRow(event);
                if (!auxCursor.detached) {
                    session.revert(tx, this);
                }
                break;
            default:
                break;
        }
    }

    void reattach(StreamProperties properties, TxSessionHandle tx) {
        // Rebuilds from properties, then reads the header from the root page and hands the int at
        // 0xb and the short at 0xf to setHeaderFields.
        needsFlush = false;
        init(properties, tx);
        pageBuffer.loadPage(properties.rootPage);
        loadHeader(pageBuffer.data);
        pageBuffer.setHeaderFields(Packer.unpackInt(pageBuffer.data, 0xb), Packer.unpackShort(pageBuffer.data, 0xf));
    }

    void resetWith(StreamProperties props, TxSessionHandle tx) {
        // Builds a fresh, empty index on the root page. Header fields come from props, the page is
        // reinitialised, and count and depth are written as 0 and logged; in long format the row
        // id base is also set to 0.
        baseKey = props.rowIdBase;
        needsFlush = true;
        init(props, tx);
        beginOp();
        pageBuffer.setHeaderFields(props.headerValue, props.headerFlags);
        pageBuffer.initPage(rowHandle, true, true);
        if (tx != null) {
            tx.handle.logInt(pageBuffer.block, 35, 0);
            tx.handle.logShort(pageBuffer.block, 47, (short) 0);
        }

        rowCount = depth = 0;
        Packer.packInt(pageBuffer.data, 35, 0);
        Packer.packShort(pageBuffer.data, 47, 0);
        if (isLongFormat) {
            if (tx != null) {
                tx.handle.logLong(pageBuffer.block, 39, 0L);
            }
            Packer.packLong(pageBuffer.data, 39, 0L);
            baseKey = 0L;
        }
        pageBuffer.block.markAllocated();
        pageBuffer.block.markWritten();
        // navigating is cleared to end the operation beginOp opened.
        navigating = false;
    }

    final void walkLocks(int bucket) {
        for (Session lock = cache.getHashBucket(bucket); lock != null; lock = lock.hashNext) {
        }
    }

    final void clearRowState() {
        // With rows present, zeroes the count and base in the root header, marks the block, and
        // sets the used end to 49, the first byte past the depth short. The index reference, when
        // there is one, is flushed either way.
        if (rowCount > 0) {
            pageBuffer.loadPage(rowHandle);
            rowCount = 0;
            baseKey = 0L;
            Packer.packInt(pageBuffer.data, 35, 0);
            Packer.packLong(pageBuffer.data, 39, 0L);
            pageBuffer.block.state |= session.lockMask;
            pageBuffer.setUsedEnd(49);
        }
        if (auxCursor.indexRef != null) {
            auxCursor.indexRef.flush();
        }
    }

    /**
     * Opens an existing index from its properties through reattach.
     */
    RowIndex(StreamProperties streamProperties, TxSessionHandle tx) {
        reattach(streamProperties, tx);
    }

    RowIndex() {
    }
}
