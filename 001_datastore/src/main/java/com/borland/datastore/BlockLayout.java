/*
 * Lays out and edits one index page at a time inside a byte array. Each page has a header: flags
 * at offset 9, two header fields at 11 and 15, the used-end short at 17, and the previous and next
 * page numbers at 19 and 23. Non-compact pages add a first child page at 27 and its count at 31.
 * Entries follow from contentStart to usedEnd. loadPage switches the object to another page and
 * rereads its flags, so the page-specific fields (data, usedEnd, compact, contentStart) describe
 * only the page last loaded while methods hop between pages. search positions the SearchKey cursor
 * and returns a bit-coded result that addEntry, placeEntry and moveRun act on; a full page is
 * split by splitEntry, and a page left below halfSize tries tryMoveFromOther, which merges,
 * redistributes or rebalances with a neighbour. When store.tx is non-null, changes are reported to
 * store.tx.handle as int, byte, insert, delete or before/after records.
 */
package com.borland.datastore;

class BlockLayout {

  /**
   * Session of the loaded page; data is its byte array, and isPage and loadPage compare block.id
   * against pageNo to tell whether the buffer still matches.
   */
  Session block;
  /**
   * Starts at -1 in the constructor, so the first loadPage always fetches a buffer.
   */
  int pageNo;
  private StoreSession tracker;
  RowIndex store;
  SearchKey cursor;
  int capacity; // capacity of page in bytes
  /**
   * Taken from bit 0x40 of byte 9 by loadPage; compact pages hold length-prefixed keys, the others
   * fixed-width entries carrying a child page and a count.
   */
  boolean compact;
  RecordHeaderBuffer compressor;
  /**
   * Set to -1 after each structural change and to pageNo while a source page's Session is held in
   * a local swap during a copy between pages.
   */
  int cachedPos;
  /**
   * pageSize / 2; splitEntry aims its split point at this offset, and removals that leave usedEnd
   * below it try to pull entries from a neighbour.
   */
  int halfSize;
  int contentStart; // size of headers
  boolean dirty;

  /**
   * Values for the dir and type arguments: SEEK_EXACT skips the neighbour step entirely,
   * SEEK_BEFORE excludes the previous page and SEEK_END excludes the next page in
   * tryMoveFromOther.
   */
  final static int SEEK_END = 3;
  final static int SEEK_AFTER = 2;
  final static int SEEK_BEFORE = 1;
  final static int SEEK_EXACT = 0;

  /**
   * Copied from the properties; writeFlags ORs it into byte 9 of pages it formats, and bit 0x10
   * makes placeEntry log the old row through logRecord before replacing it.
   */
  int pageFlags;
  /**
   * Written by writeHeader at offset 11 as an int and at 15 as a short; set through
   * setHeaderFields.
   */
  int headerA;
  int headerB;
  StreamProperties properties;
  /**
   * Offset just past the last entry; setUsedEnd keeps it equal to the short at offset 17.
   */
  int usedEnd;

  byte[] data;

  CursorState hooks;

  int minFree;

  /**
   * Countdown of entries consumed by countUpTo.
   */
  int remaining;

  final int getPageNo() {
    return pageNo;
  }

  /**
   * Reads the stored short rather than the field; loadPage uses it to refresh usedEnd when it
   * switches buffers.
   */
  final int getUsedSize() {
    return Packer.unpackShort(data, 17);
  }

  final int getNextPageNo() {
    return Packer.unpackInt(data, 23);
  }

  final int getPrevPageNo() {
    return Packer.unpackInt(data, 19);
  }

  /**
   * Offset 31 is used by the non-compact code as the entry count of the child page at offset 27,
   * as countEntries and countBefore add it first.
   */
  final void setLastChild(int k) {
    if (store.tx != null) {
      store.tx.handle.logInt(block, 31, k);
    }
    Packer.packInt(data, 31, k);
  }

  final int getLastChild() {
    // Compact pages have no fields at 27 and 31, whose bytes are entry data there, so 0 is
    // returned instead.
    if (compact) return 0;
    return Packer.unpackInt(data, 31);
  }

  final void setFirstChild(int k) {
    if (store.tx != null) {
      store.tx.handle.logInt(block, 27, k);
    }
    Packer.packInt(data, 27, k);
  }

  final int getFirstChild() {
    if (compact) return 0;
    return Packer.unpackInt(data, 27);
  }

  final int getCursorKey() {
    return cursor.readCurrentRaw();
  }

  final int getFirstLeaf() {
    // Child page of the entry before the cursor; a 0 result means the cursor is at the first
    // entry, whose left child sits at offset 27.
    int v = cursor.readPrevious();
    if (v == 0) {
      return getFirstChild();
    }
    return v;
  }

  /**
   * Same log-then-pack order as the header setters, but for a page other than the loaded one.
   */
  private final void writeInt(Session bg, int base, int k) {
    if (store.tx != null) {
      store.tx.handle.logInt(bg, base, k);
    }
    Packer.packInt(bg.data, base, k);
  }

  /**
   * mergeIntoSibling calls this while this page still holds its old prev and next links, before
   * initPage zeroes them; page v inherited those links through the header copy.
   */
  private final void relinkNeighbors(int v) {
    // point the siblings at the new page
    int prev = getPrevPageNo();
    if (prev != 0) {
      Session old = store.newRowLock(prev);
      writeInt(old, 23, v);
    }
    int next = getNextPageNo();
    if (next != 0) {
      Session old = store.newRowLock(next);
      writeInt(old, 19, v);
    }
    cachedPos = -1;
  }

  final void compactInto(int v) {
    // sz is always 49 here, so v gets the wider header; example: contentStart 35 and usedEnd 200
    // move 165 content bytes to offset 49 and give v a used size of 200 - (35 - 49) = 214.
    int sz = computeHeaderSize(compact, true);
    Session bg = store.newRowLock(v);
    byte[] bx = bg.data;
    if (store.tx != null) {
      //
      // Log everything up to the end
      //
      int logable = Packer.unpackShort(bx, 17) - 9;
      store.tx.handle.logBefore(bg, 9, logable);
    }
    System.arraycopy(data, 9, bx, 9, contentStart - 9);
    System.arraycopy(data, contentStart, bx, sz, usedEnd - contentStart);
    int unc = (usedEnd - (contentStart - sz));
    Packer.packShort(bx, 17, unc);
    // Bit 4 marks the 49-byte header, so loadPage will compute contentStart 49 for v.
    bx[9] |= 4;
    if (store.tx != null) {
      //
      // Log whats left
      //
      store.tx.handle.logAfter(bg, 9, unc - 9);
    }
    cachedPos = -1;
  }

  // moves the page contents to a new page and reinitialises this page
  // with a single entry referring to it
  final void mergeIntoSibling(RowCursor ds, int pos) {
    // The new page v takes the header bytes up to sz and the content moved to sz; bit 4 is cleared
    // because sz comes from computeHeaderSize(compact, false).
    int v = store.session.allocatePage(store, store.tx);
    int sz = computeHeaderSize(compact, false);
    Session bg = store.newRowLock(v);
    byte[] bx = bg.data;
    System.arraycopy(data, 9, bx, 9, sz - 9);
    System.arraycopy(data, contentStart, bx, sz, usedEnd - contentStart);
    int unc = (usedEnd - (contentStart - sz));
    Packer.packShort(bx, 17, unc);
    bx[9] &= ~4;
    if (store.tx != null) {
      store.tx.handle.logAfter(bg, 9, unc - 9);
    }
    writeHeader(bg);

    store.markModified();

    if (store.tx != null) {
      //
      // Reinit the page
      //
      store.tx.handle.logBefore(block, 9, usedEnd - 9);
    }
    // Drops the compact (0x40) and leaf (0x02) bits and sets bit 4; initPage below rewrites byte 9
    // again through writeFlags.
    int transFlags = (data[9] & ~0x42) | 4;
    if (store.tx != null) {
      //
      // Reinit the page
      //
      store.tx.handle.logByte(block, 9, (byte)transFlags);
    }
    data[9] = (byte)transFlags;

    // Must run before initPage, which clears this page's prev and next links.
    relinkNeighbors(v);
    bg.release();
    cachedPos = -1;

    // The page keeps its number but becomes a non-compact page with a 49-byte header and the
    // single entry ds; offset 27 then points at v and offset 31 holds pos as its count.
    initPage(pageNo, false, true);
    addEntry(ds, null, false);

    setFirstChild(v);
    setLastChild(pos);
  }

  void skipRange(int lo, int hi) {
    // Walks the cursor through every entry of page lo, then leaves the object on page hi.
    loadPage(lo);
    while (cursor.advance()) {
    }
    loadPage(hi);
  }

  // splits a page in two to accommodate a new entry
  private final void splitEntry(RowCursor ds, RowCursor del, int pos, int splitPoint, boolean movePart, boolean appending) {
    // An entry that goes after the last one of a leaf is split off as an append, alone on the new
    // page: moving the last entry along would not fit when both are near page size.
    appending |= compact && pos == usedEnd;
    // The new page v is spliced into the chain between this page and its old successor.
    int v = tracker.allocatePage(store, store.tx);
    int oldNext = getNextPageNo();
    if (oldNext != 0) { // point old successor to new page
      Session successor = store.newRowLock(oldNext);
      writeInt(successor, 19, v);
    }
    int k = this.pageNo;

    int sz = computeHeaderSize(compact, false);

    Session newPage = store.newRowLock(v);
    // v's flags follow this page's compact setting and cursor.leaf; its prev and next ints are
    // packed without logInt because the after-image of v logged below covers them.
    writeFlags(newPage, false);

    // set prev
    Packer.packInt(newPage.data, 19, this.pageNo);
    // set next
    Packer.packInt(newPage.data, 23, oldNext);

    writeInt(block, 23, v);

    boolean notStored = true;

    // During the scan cursor.position is the start and cursor.recordCount the end offset of the
    // current entry.
    cursor.initAt(contentStart, usedEnd);

    boolean intoNewPage;
    int bisectPos;
    if (!compact || !appending) {
      // Entries ending at or before halfSize stay. Example with halfSize 2048 and splitPoint 60:
      // at an entry starting at 2000, pos 1500 gives 2000 + 60 > 2048, so the split falls at 2000
      // and the new entry stays; an entry starting at 2060 splits there and sends the new entry
      // over when pos >= 2060.
      while (true) {
        if (!cursor.advance()) {
          intoNewPage = true;
        }
        else if (cursor.recordCount == usedEnd) {
          if (pos >= cursor.position) {
            // before the last entry of a leaf, the new entry stays and the last one moves alone
            intoNewPage = !compact || pos > cursor.position;
          }
          else {
            // The new entry lies before the last one: rescan to the entry ending where the last
            // begins, so the split falls one entry earlier and the new entry stays on this page.
            int start = cursor.position;
            cursor.initAt(contentStart, usedEnd);
            // scan till where we need
            while (cursor.advance() && cursor.recordCount != start) {
            }
            intoNewPage = false;
          }
        }
        else {
          if (cursor.recordCount <= halfSize) {
            continue;
          }
          if (cursor.position > halfSize) {
            intoNewPage = pos >= cursor.position;
          }
          else {
            if (pos > cursor.position || cursor.position + splitPoint <= halfSize) {
              continue;
            }
            intoNewPage = false;
          }
        }
        bisectPos = cursor.position;
        break;
      }
    }
    else {
      // Nothing is moved; the new entry goes alone onto v.
      intoNewPage = true;
      bisectPos = usedEnd;
    }

    int compressedLen = 0;
    int move;
    if (usedEnd > contentStart) {
      int su = cursor.position;
      if (!compact) {
        int c;
        int pn;
        // The new entry itself becomes the head child of v, so it is not added again below.
        if (bisectPos == pos) {
          // the new entry becomes the head of the new page
          c = ds.childPage();
          pn = ds.entryCount;
          notStored = false;
        }
        else {
          // Otherwise the entry at the split point becomes v's head child at 27 and 31; su skips
          // past it so its bytes are not copied.
          c = cursor.readCurrentRaw();
          pn = cursor.readCurrent();
          if (!cursor.advance()) {
            su = usedEnd;
          }
          else {
            su = cursor.position;
          }
        }
        Packer.packInt(newPage.data, 27, c);

        Packer.packInt(newPage.data, 31, pn);
      }
      if (appending) {
        move = 0;
        compressedLen = 0;
      }
      else if (compact && compressor.flagged) {
        compressor.setWritePos(0);
        compressedLen = compressor.appendChunk(cursor.gatherRow(), 0, cursor.size(), 0);
        System.arraycopy(compressor.getBuffer(), 0, newPage.data, sz, compressor.getWritePos());
        if (cursor.advance()) {
          move = usedEnd - cursor.position;
        }
        else {
          move = 0;
        }
      }
      else {
        move = usedEnd - su;
        compressedLen = 0;
      }
    }
    else {
      move = usedEnd - cursor.position;
    }
    //
    // Copy the moved entries
    //
    System.arraycopy(data, cursor.position, newPage.data, sz + compressedLen, move);
    int newUsed = sz + move + compressedLen;
    Packer.packShort(newPage.data, 17, newUsed);
    if (store.tx != null) {
      //
      // Log new page data
      //
      store.tx.handle.logAfter(newPage, 9, newUsed - 9);
      //
      // Log old page data
      //
      if (usedEnd != bisectPos) {
        store.tx.handle.logDelete(block, bisectPos, usedEnd - bisectPos);
      }
    }
    // This page is cut at the split point before the new entry is stored; after loadPage(v) the
    // object is left on page v.
    setUsedEnd(bisectPos);

    // store the new entry
    if (notStored) {
      if (intoNewPage) {
        loadPage(v);
        addEntry(ds, null, false);
      }
      else {
        addEntry(ds, null, false);
      }
    }
    // del is left holding a link to v together with v's entry count.
    linkEntry(del, v);
    newPage.release();
    cachedPos = -1;
  }

  /**
   * Merges insertNode into targetNode; the parameter usedEnd is insertNode's used end and
   * insertNodeCapacity the target's used end before tryAppend ran, as tryShift passes them.
   */
  boolean insertEntry(RowCursor ds, int targetNode, int insertNode, int insertNodeCapacity, int usedEnd) {
    if ((!compact)) {
      boolean append = tryAppend(ds, insertNode, targetNode);
      if (!append) {
        return false;
      }
    }

    loadPage(targetNode);
    int targetUsed = this.usedEnd - contentStart;
    // total is header size + size of used end
    int sum = targetUsed + (usedEnd - contentStart) + 49;

    if (sum <= capacity || this.usedEnd == contentStart || usedEnd == contentStart) { // target can hold it
      loadPage(insertNode);
      int lastChain = getNextPageNo();

      if (this.usedEnd > contentStart) {
        cursor.initAt(contentStart, this.usedEnd);
        cursor.advance();
        if (compact) {
          // as tryAppend's linkEntry does above a leaf: ds becomes insertNode's first entry, so all
          // of insertNode moves and the parent drops the entry of that key
          cursor.writeTo(ds);
        }
        cursor.seek(ds);
        // on an inner page ds is insertNode's head (tryAppend): the moved entries start with the first
        int bk = compact ? cursor.recordCount : cursor.position;

        // swap keeps insertNode's buffer while loadPage moves the object to the target.
        Session swap = block;
        cachedPos = pageNo;

        store.markModified();
        loadPage(targetNode);
        store.markModified();

        addEntry(ds, null, false);

        // cp is the byte count of insertNode past bk, which is appended to the target as raw
        // bytes.
        int cp = usedEnd - bk;
        if (store.tx != null && cp > 0) {
          store.tx.handle.logDelete(swap, bk, cp);
        }
        // insertNode is cut back to bk; it is freed below anyway.
        Packer.packShort(swap.data, 17, bk);
        System.arraycopy(swap.data, bk, data, this.usedEnd, cp);
        if (store.tx != null && cp > 0) {
          store.tx.handle.logInsert(block, this.usedEnd, cp);
        }
        cachedPos = -1;
        setUsedEnd(this.usedEnd + cp);
      }
      else {
        loadPage(targetNode);
        store.markModified();
      }

      ds.targetCount = countEntriesFrom(targetNode);
      ds.targetPage = targetNode;
      // The target inherits insertNode's next link, and that successor's prev link is pointed back
      // at the target.
      setNextPage(lastChain); // set next

      if (lastChain != 0) {
        Session old = store.newRowLock(lastChain);
        writeInt(old, 19, targetNode);
        cachedPos = -1;
      }
      // the emptied page is released
      tracker.freePage(insertNode, store);
      return true;
    }
    // Insufficient room on page to hold data
    else {
      // Undoes the entry tryAppend added by cutting the target back to its earlier used end.
      if (this.usedEnd > insertNodeCapacity) {
        if (store.tx != null) {
          store.markModified();
          store.tx.handle.logDelete(block, insertNodeCapacity, this.usedEnd - insertNodeCapacity);
        }
        setUsedEnd(insertNodeCapacity);
      }
      return false;
    }

  }

  /**
   * On a non-compact level, ds is turned into a link to insertNode's first child and added to
   * targetNode if entrySize fits in the free bytes.
   */
  boolean tryAppend(RowCursor ds, int insertNode, int targetNode) {
    loadPage(insertNode);
    linkEntry(ds, getFirstChild());
    loadPage(targetNode);

    if (entrySize(ds) > (this.capacity - this.usedEnd)) {
      // too large to work
      return false;
    }
    addEntry(ds, null, false);
    return true;
  }

  /**
   * Moves entries from the fuller targetNode (tryShift's next page) to the end of insertNode; udp
   * and insertNodeCapacity are the two pages' used ends.
   */
  boolean tryRedistribute(RowCursor ds, RowCursor del, int insertNode, int targetNode, int udp, int insertNodeCapacity) {
    if (!compact) {
      boolean append = tryAppend(ds, targetNode, insertNode);
      if (!append) {
        return false;
      }
      else {
        loadPage(targetNode);
      }
    }
    cursor.initAt(contentStart, this.usedEnd);
    int count = 0;
    while (cursor.advance()) {
      count++;
    }
    // count is two less than the target's entry count; with fewer than three entries nothing is
    // moved.
    count -= 2;
    // fast exit if we cannot get fair distribution
    if (count < 1) {
      if (!compact) {
        // Undoes the tryAppend entry on insertNode by cutting it back to udp.
        loadPage(insertNode);
        if (store.tx != null) {
          store.tx.handle.logDelete(block, udp, usedEnd - udp);
        }
        setUsedEnd(udp);
      }
      return false;
    }
    else {
      cursor.initAt(contentStart, this.usedEnd);

      store.markModified();

      cursor.initAt(contentStart, this.usedEnd);
      cursor.advance();
      if (compact) {
        // as in insertEntry: ds becomes the target's first entry, the first one that moves
        cursor.writeTo(ds);
      }
      cursor.seek(ds);
      // on an inner page ds is the target's head (tryAppend): the moved entries start with the first
      int cpsz = compact ? cursor.recordCount : cursor.position;
      moveCursorTo(insertNode);
      addEntry(ds, null, false);
      // Example: target used end 3000, cpsz 60 and insertNode content 1000 give pn 2940, el 1940,
      // avail 970 and size 1030, so target entries ending at or before offset 1030 move.
      int pn = (insertNodeCapacity - cpsz);
      int el = pn - (this.usedEnd - contentStart);
      int avail = el / 2;
      int size = (avail >= 0) ? cpsz + avail : cpsz + 1;
      loadPage(targetNode);
      cursor.initAt(contentStart, this.usedEnd);
      // count-- stops the scan before the target's last entry, so the target keeps entries.
      while (cursor.advance() && cursor.recordCount <= size && count-- > 0) {
      }
      int bisectPos = cursor.position;

      Session swap = block;
      cachedPos = pageNo;
      if (!compact) {
        // On a non-compact level the entry at the split point becomes the target's head child at
        // 27 and 31 instead of staying as an entry.
        int child = cursor.readCurrentRaw();
        int childCount = cursor.readCurrent();

        setFirstChild(child);
        setLastChild(childCount);
        cursor.advance();
      }
      // del receives the entry at the cursor and dn is its end offset; that entry is re-added as
      // the target's new first entry.
      cursor.writeWithHeader(del);
      int dn = cursor.recordCount;
      loadPage(insertNode);
      if (store.tx != null) {
        store.tx.handle.logDelete(swap, contentStart, dn - contentStart);
      }
      // Bytes from cpsz up to the split point are appended raw to insertNode.
      int moved = bisectPos - cpsz;
      if (moved > 0) {
        System.arraycopy(swap.data, cpsz, data, this.usedEnd, moved);
        if (store.tx != null) {
          store.tx.handle.logInsert(block, this.usedEnd, moved);
        }
        setUsedEnd(this.usedEnd + moved);
      }

      cachedPos = -1; // end copy

      ds.targetCount = countEntriesFrom(insertNode);
      ds.targetPage = insertNode;

      loadPage(targetNode);
      int sl = this.usedEnd;
      // The target is rebuilt: reset to empty, del re-encoded first, then the bytes after dn
      // copied behind it; System.arraycopy handles the overlap within data.
      setUsedEnd(contentStart);
      addEntry(del, null, false);
      System.arraycopy(data, dn, data, this.usedEnd, sl - (dn));
      setUsedEnd(this.usedEnd + (sl - (dn)));
      // del becomes a link to the target carrying its new first key and count.
      linkEntry(del, targetNode);
      return true;
    }
  }

  // rebalance pages
  boolean tryRebalance(RowCursor ds, RowCursor del, int insertNode, int targetNode, int udp, int insertNodeCapacity) {
    if (compact) {
      cursor.initAt(contentStart, usedEnd);
      cursor.advance();
      cursor.seek(ds);
    }
    else {
      boolean append = tryAppend(ds, targetNode, targetNode);
      if (!append) {
        return false;
      }
    }
    loadPage(insertNode);
    cursor.initAt(contentStart, usedEnd);
    int shift = 0;
    // Counts the entries before the last one and leaves the cursor on the last entry.
    while (cursor.advance()) {
      if (cursor.recordCount == usedEnd) {
        break;
      }
      shift++;
    }

    // A compact page with fewer than three entries gives nothing up.
    if (compact && shift < 2) {
      ds.cancel();
      return false; // cannot
    }

    store.markModified();

    if (store.tx != null) {
      store.tx.handle.logDelete(block, cursor.position, usedEnd - cursor.position);
    }

    if (compact) {
      // del takes the last entry, which is then added to the target through addEntry so it is
      // encoded for its new position.
      cursor.writeWithHeader(del); // copy the last entry
      setUsedEnd(cursor.position);
      ds.targetCount = countEntriesFrom(insertNode);
      ds.targetPage = insertNode;
      moveCursorTo(targetNode);
      addEntry(del, null, false);
      del.setPage(targetNode);
      del.entryCount = countEntriesFrom(targetNode);
    }
    else {
      // On a non-compact level the last entry's child and count become the target's head at 27 and
      // 31.
      int last = cursor.readCurrentRaw();
      int lastCount = cursor.readCurrent();
      // set end of page
      setUsedEnd(cursor.position);
      ds.targetCount = countEntriesFrom(insertNode);
      ds.targetPage = insertNode;
      moveCursorTo(targetNode);

      setFirstChild(last);
      setLastChild(lastCount);
      linkEntry(del, targetNode);
    }

    return true;
  }

  /**
   * Balances pages p and z, p being the earlier one; a 0 page number means there is no neighbour
   * on that side.
   */
  private boolean tryShift(RowCursor ds, RowCursor del, int p, int z) {
    // cannot do
    if (p == 0 || z == 0) {
      return false;
    }
    loadPage(p);
    int usedEnd = this.usedEnd;
    loadPage(z);
    int sn = this.usedEnd;
    // Merging is tried only when both used ends minus one header fit below capacity.
    if ((usedEnd + sn - (this.contentStart) < this.capacity)) {
      if (insertEntry(ds, p, z, usedEnd, sn)) {
        return true;
      }
    }
    if (this.pageNo != z)
    {
      loadPage(z);
    }
    // Entries move from the fuller page towards the emptier one; equal used ends give false.
    if (sn > usedEnd) {
      return tryRedistribute(ds, del, p, z, usedEnd, sn);
    }
    else if (sn < usedEnd) {
      return tryRebalance(ds, del, p, z, usedEnd, sn);
    }
    return false;
  }

  private final boolean tryMoveFromOther(RowCursor ds, RowCursor del, int dir) {
    // The pair with the next page is tried first, then the previous page with this one.
    int k = this.pageNo;

    boolean op = false;
    int p;
    if (dir != SEEK_BEFORE) {
      p = this.getPrevPageNo();
    }
    else {
      p = 0;
    }
    int z;
    if (dir != SEEK_END) {
      z = this.getNextPageNo();
    }
    else {
      z = 0;
    }
    op = this.tryShift(ds, del, k, z);
    if (!op) {
      op = this.tryShift(ds, del, p, k);
    }
    return op;
  }

  // removes the run of entries matching ds and releases their pages
  final int moveRun(RowCursor ds, RowCursor del, int dir, boolean keyCheck) {
    // A run is handled only when keyCheck is set or the search result has both 0x300 bits.
    int code = search(ds);

    if ((keyCheck || (code & 0x300) == 768)) {
      int count = 0;
      boolean merged = false;
      int mk = cursor.position;
      int firstLeaf = getFirstLeaf();
      int tail;
      int cp;
      // For each entry followed by a matching entry, its child page is freed and its count added;
      // the child of the last entry in the run is kept as tail.
      while (true) {
        tail = cursor.readCurrentRaw();
        int childCount = cursor.readCurrent();
        cp = cursor.position;
        if (!cursor.advance()) {
          break;
        }
        int match;
        if (keyCheck) {
          // 513 is treated as a match, so with keyCheck every following entry is taken.
          match = 513;
        }
        else {
          match = ds.compareKey(cursor.prefixLength, data, cursor.dataOffset, cursor.dataLength);
        }
        if (match != 513 && (match & 0x300) != 768) {
          break;
        }
        count += childCount;
        merged = true;
        tracker.freePage(tail, store);
      }
      if (merged) {
        if (store.tx != null) {
          store.tx.handle.logDelete(block, mk, cp - mk);
        }
        // Removes the entries from mk to cp, the ones whose child pages were freed.
        System.arraycopy(data, cp, data, mk, this.usedEnd - cp);
        setUsedEnd(this.usedEnd - (cp - mk));
        boolean op = false;
        if (this.usedEnd < this.halfSize && dir != SEEK_EXACT) {
          op = tryMoveFromOther(ds, del, dir);
        }
        if (!op) {
          ds.cancel();
        }
        dirty = true;
        // The page chain skips the freed pages: firstLeaf's next becomes tail and tail's prev
        // becomes firstLeaf.
        loadPage(firstLeaf);
        store.markModified();
        setNextPage(tail); // set up link to next page
        loadPage(tail);
        store.markModified();
        setPrevPage(firstLeaf); // set previous page pointer
        return count;
      }
      return 0;
    }
    else {
      return 0;
    }
  }

  // inserts or replaces the entry for ds on the current page
  void placeEntry(RowCursor ds, RowCursor del, int type) {
    int code = search(ds);
    boolean done = false;
    boolean eq = (code & 0x300) == 768;
    // Compact pages act only on a 513 result or an equal match; non-compact pages act on any
    // result.
    if (!compact || code == 513 || eq) {

      // A compact entry with a live journal is rewritten in place when its new length fits.
      if (compact && ds.journal != null) {
        if (ds.journal.discarded) {
          ds.journal.owner.discard();
        }
        else {
          ds.journal.owner.erase(); // erase the journal
          ds.refreshJournal();
          int csl = cursor.recordCount;
          int csp = csl - cursor.position;
          // how much the entry grows
          int growth = ds.journal.length - cursor.dataLength;
          if (growth <= 0 || (this.capacity - this.usedEnd) >= growth) {
            store.markModified();
            if (store.tx != null) {
              store.tx.handle.logDelete(block, cursor.position, csp);
            }
            if (growth != 0) {
              // The tail after the entry shifts by growth, which moves it left when growth is negative.
              System.arraycopy(data, csl, data, csl + growth, (usedEnd - csl));
              usedEnd += growth;
              setUsedEnd(usedEnd);
            }
            RecordHeaderBuffer.writeShortPrefixed(ds.journal.bytes, ds.journal.length, data, cursor.position);
            if (store.tx != null) {
              store.tx.handle.logInsert(block, cursor.position, csp + growth);
            }
            ds.journal.written = true;
            return;
          }
        }
      }
      // Logs the row being replaced when pageFlags bit 0x10 is set.
      if (store.tx != null && (pageFlags & 0x10) != 0) {
        store.tx.handle.logRecord(18, store.rowHandle, cursor.gatherRow(), cursor.size());
      }
      if (compact && hooks != null) {
        ds.dropJournal();
      }
      dirty = true;
      store.markModified();
      int oldEntryPos;
      int next;
      // A partial match without equality removes the previous entry. Otherwise the
      // entry at the cursor is removed.
      if (!eq && (code & 0x100) == 256) {
        next = cursor.position;
        oldEntryPos = cursor.getPreviousOffset();
      }
      else {
        next = cursor.recordCount;
        oldEntryPos = cursor.position;
        cursor.advance();
      }
      // Entries follow the removed one: the next entry is copied into del ds and re-added through
      // addEntry, so it is encoded against its new predecessor, then the rest is copied raw.
      if (next < usedEnd) {
        int end = usedEnd;
        int nextEnd = cursor.recordCount;
        if (store.tx != null) {
          store.tx.handle.logDelete(block, oldEntryPos, nextEnd - oldEntryPos);
        }
        cursor.writeWithHeader(ds);

        // delete and set new end
        setUsedEnd(oldEntryPos);
        addEntry(ds, null, false);

        if (nextEnd < end) {
          int tailLength = end - nextEnd;
          System.arraycopy(data, nextEnd, data, this.usedEnd, tailLength);
          setUsedEnd(this.usedEnd + tailLength);
        }
      }
      else {
        // deletion is towards tail
        if (store.tx != null) {
          store.tx.handle.logDelete(block, oldEntryPos, next - oldEntryPos);
        }
        // Only the last entry is removed, so the page is cut at the cursor; at the page head the
        // cursor is first placed by seek(ds).
        if (cursor.position == contentStart) {
          cursor.initAt(contentStart, this.usedEnd);
          cursor.advance();
          cursor.seek(ds);
          setUsedEnd(cursor.position);
        }
        else {
          setUsedEnd(cursor.position);
        }
      }

      // A page below halfSize tries a neighbour; otherwise, if the first entry changed, the page
      // is non-empty and type is not SEEK_BEFORE, del is relinked to this page so it carries the
      // new first key.
      if (del != null && type != SEEK_EXACT) {
        if (this.usedEnd < this.halfSize) {
          done = tryMoveFromOther(ds, del, type);
        }
        else if (oldEntryPos == contentStart && this.usedEnd > contentStart && type != SEEK_BEFORE) {
          linkEntry(del, pageNo);
          done = true;
        }
      }
      if (!done) {
        ds.cancel(); // cancel link
      }
    }
  }

  /**
   * Leaves the object on the first compact page reached from targetNode through first-child links,
   * and encodes that page's first key into ds as a link to targetNode.
   */
  private void linkEntry(RowCursor ds, int targetNode) {
    ds.entryCount = countEntriesFrom(targetNode);
    // loadPage rereads compact from the new page's flags, so this descends level by level until a
    // compact page.
    while (!compact) {
      loadPage(getFirstChild());
    }
    cursor.initAt(contentStart, usedEnd);
    cursor.advance();
    cursor.encodeLink(ds, targetNode, ds.entryCount); // encode self reference
  }

  private int countEntries() {
    // Relies on loadPage having just attached the cursor at contentStart; compact pages count
    // entries, the others add up child counts starting with offset 31.
    int v;
    if (compact) {
      v = 0;
      while (cursor.advance()) {
        v++;
      }
    }
    else {
      v = getLastChild();
      while (cursor.advance()) {
        v += cursor.readCurrent();
      }
    }
    return v;
  }

  int countEntriesFrom(int k) {
    loadPage(k);
    return countEntries();
  }

  /**
   * Compact entries take a 2-byte length plus the key, matching writeShortPrefixed and appendRaw;
   * non-compact entries have the fixed size compressor.dataStart.
   */
  private final int entrySize(RowCursor ds) {
    if (compact) {
      return 2 + ds.keyLength();
    }
    return compressor.dataStart;
  }

  // writes the entry to the page, splitting it when it does not fit
  final void addEntry(RowCursor ds, RowCursor del, boolean append) {
    int code;
    if (append) {
      // Appends on a compact non-leaf page are written raw at usedEnd when they fit; otherwise the
      // cursor rewinds and the normal insert path runs with code 2.
      if (compact && !cursor.leaf) {
        int sz = ds.keyLength();
        if ((usedEnd + sz + 2) < this.capacity) {
          appendRaw(ds, sz);
          return;
        }
        else {
          code = rewind();
        }
      }
      else {
        code = rewind();
      }
    }
    else {
      code = search(ds);
    }

    int insertPos;
    boolean lead = false;
    int nextPrefix;
    int prefix;
    // Head of page: the new key is stored with prefix 0 and the entry after it is re-encoded with
    // ds.matchedPrefix.
    if ((code & 0x104) == 260) {
      // insert at the head of the page
      insertPos = contentStart;
      prefix = 0;
      nextPrefix = ds.matchedPrefix;
    }
    else if (code == 513) {
      return;
    }
    else if ((code & 0x100) == 256) {
      // end of partial record
      insertPos = cursor.position;
      prefix = ds.partialPrefix;
      nextPrefix = ds.matchedPrefix;
    }
    else {
      // Otherwise the entry goes after the cursor's current entry, and nothing after it is
      // re-encoded.
      lead = true;

      insertPos = cursor.recordCount;
      prefix = ds.matchedPrefix;
      nextPrefix = 0;
    }
    store.markModified();

    dirty = true;
    if (compact && cursor.leaf) {
      // The new key is encoded into the compressor buffer; when not lead, the following entry,
      // which spans start bytes from insertPos, is re-encoded after it and rn is used as the
      // length of both.
      compressor.setWritePos(0);
      int rn = compressor.appendChunk(ds.keyBytes(), 0, ds.keyLength(), prefix);
      int growth;
      int start;
      if (lead) {
        start = 0;
        growth = rn;
      }
      else {
        start = cursor.recordCount - insertPos;
        rn = compressor.appendChunk(cursor.gatherRow(), 0, cursor.size(), nextPrefix);
        // growth is the net growth. For example, 20 re-encoded bytes replacing a 10-byte following
        // entry give 10.
        growth = rn - start; // only add diff
      }
      // A page without growth free bytes is split, with growth as the split size.
      if ((this.capacity - this.usedEnd) < growth) {
        splitEntry(ds, del, insertPos, growth, lead, append);
      }
      else {
        if (!lead) {
          if (store.tx != null) {
            store.tx.handle.logDelete(block, insertPos, start);
          }
          System.arraycopy(data, insertPos, data, insertPos + growth, usedEnd - insertPos);
        }
        System.arraycopy(compressor.getBuffer(), 0, data, insertPos, rn);
        if (store.tx != null) {
          store.tx.handle.logInsert(block, insertPos, rn);
        }
        setUsedEnd(usedEnd + growth);
        if (del != null) {
          del.cancel();
        }
      }
    }
    else {
      int sz = entrySize(ds);
      // Fixed-size entries: the tail moves by sz, then the entry is written at insertPos.
      if ((this.capacity - this.usedEnd) < sz) {
        splitEntry(ds, del, insertPos, sz, lead, append);
      }
      else {
        if (!lead) {
          System.arraycopy(data, insertPos, data, insertPos + sz, usedEnd - insertPos);
        }

        if (compact) {
          RecordHeaderBuffer.writeShortPrefixed(ds.keyBytes(), ds.keyLength(), data, insertPos);
        }
        else {
          compressor.writeEntry(ds.keyBytes(), ds.childPage(), ds.entryCount, data, insertPos);
        }

        if (store.tx != null) {
          store.tx.handle.logInsert(block, insertPos, sz);
        }
        setUsedEnd(usedEnd + sz);
        if (del != null) {
          del.cancel();
        }
      }
    }
  }

  /**
   * Writes the key with its 2-byte length at usedEnd without searching; addEntry checks the room
   * first.
   */
  private final void appendRaw(RowCursor ds, int sz) {
    store.markModified();

    RecordHeaderBuffer.writeShortPrefixed(ds.keyBuffer, sz, data, usedEnd);

    dirty = true;
    if (store.tx != null) {
      store.tx.handle.logInsert(block, usedEnd, sz + 2);
    }
    setUsedEnd(usedEnd + sz + 2);

  }

  /**
   * Rewrites the count stored for child page place: offset 31 for the head child, otherwise the
   * matching entry.
   */
  final void updateEntry(int place, int newValue) {
    cursor.initAt(contentStart, usedEnd);
    if (getFirstChild() == place) {
      cursor.writeChild(31, newValue);
    }
    else {
      while (cursor.advance()) {
        if (cursor.readCurrentRaw() == place) {
          cursor.writeChild(cursor.position, newValue);
          break;
        }
      }
    }
  }

  final boolean hasPrevPage() {
    // Loads the previous page as a side effect when it exists; page 0 means none.
    int p = getPrevPageNo();
    if (p > 0) {
      loadPage(p);
      return true;
    }
    return false;
  }

  final boolean hasNextPage() {
    // Loads the next page as a side effect when it exists.
    int p = getNextPageNo();
    if (p > 0) {
      loadPage(p);
      return true;
    }
    return false;
  }

  // advances to the next entry, following the next page links
  final boolean advance() {
    if (cursor.advance()) {
      return true;
    }
    else if (hasNextPage()) {
      // Recurses once for each page crossed, so empty pages in the chain are skipped.
      return advance();
    }
    else {
      return false;
    }
  }

  // compares ds with the next entry
  int readNext(RowCursor ds) {
    // 0 when the chain has no further entry.
    if (advance()) {
      return ds.compareKey(cursor.prefixLength, data, cursor.dataOffset, cursor.dataLength);
    }
    else {
      return 0;
    }
  }

  // searches for values on a given page
  final int search(RowCursor ds) {
    int result;
    boolean findLast = ds.findLast;
    // findLast is read before prepare runs on ds.
    ds.prepare();

    if (!compact) {
      int op = 0;
      int searchNum = -1;
      // Binary search over fixed-width entries; example: contentStart 35, usedEnd 95 and width 12
      // give lastIndex 4, five entries, with keys compared at offset 43 + mid * 12.
      int width = cursor.headerSize;
      int sz = cursor.dataLength;
      int lastIndex = ((usedEnd - contentStart) / width) - 1;
      int lim = lastIndex;
      int pos = (contentStart + 8);
      if (lim < 0) {
        cursor.initAt(contentStart, usedEnd);
        // An empty page returns 2 with the cursor at its start.
        return 2;
      }
      int mid;
      int k;
      while (true) {
        mid = (op + lim) / 2;
        result = ds.compareKey(0, data, pos + mid * width, sz);
        // Results other than 513 narrow the range; with findLast a 768 result also goes to the
        // matching branches below.
        if (result != 513 && (!findLast || result != 768)) {
          if (result == 2) {
            if (op < lim) {
              op = mid + 1;
              continue;
            }
            k = mid;
            if (lim < lastIndex) {
              k++;
              result = searchNum;
            }
          }
          else {
            if (lim > op) {
              searchNum = result;
              lim = mid - 1;
              continue;
            }
            k = mid;
          }
        }
        else if (!findLast) {
          if (lim != mid) {
            lim = mid;
            continue;
          }
          k = mid;
        }
        else {
          // With findLast the lower bound moves up, and the last two candidates are checked
          // directly to settle on the last match.
          if (op != mid) {
            op = mid;
            continue;
          }
          if (op == lim) {
            k = mid;
          }
          else {
            result = ds.compareKey(0, data, pos + lim * width, sz);
            if (result == 513) {
              k = lim;
            }
            else {
              result = 513;
              k = mid;
            }
          }
        }
        // Positions the cursor on entry k.
        cursor.seekTo(contentStart + k * width);
        break;
      }
    }
    else {
      cursor.initAt(contentStart, usedEnd);
      // Compact pages are scanned sequentially from the first entry.
      result = cursor.scanRecords(ds);
      // with findLast set, move on to the last matching entry
      if (findLast && ((result == 513) || (result == 768))) {
        int prev = result;
        int pos = cursor.position;
        while (cursor.advance()) {
          // compareKey is called only when ds.matchedPrefix is at least the entry's prefix length;
          // otherwise the previous result carries over.
          if (ds.matchedPrefix >= cursor.prefixLength) {
            result = ds.compareKey(cursor.prefixLength, data, cursor.dataOffset, cursor.dataLength);
          }
          if (result != prev) {
            break;
          }
          pos = cursor.position;
        }
        result = prev;
        // check if we need a reset
        if (pos != cursor.position) {
          cursor.initAt(contentStart, usedEnd);
          while (cursor.advance() && cursor.position < pos) {
          }
        }
      }
    }
    // a partial result on the first entry is flagged as the page head
    if (cursor.position == contentStart && (result & 0x100) != 0 && (!findLast || compact || result != 768)) {
      result |= 0x104;
    }

    return result;
  }

  int rewind() {
    // 2 is the same code search returns for an empty page.
    cursor.rewind();
    return 2;
  }

  // returns the number of entries before the cursor position
  final int countBefore(int rs, RowCursor del) {
    // A page-head result has no entries before it.
    if ((rs & 0x104) == 260) {
      return 0;
    }
    // op means the result belongs with the previous entry, so counting stops there.
    boolean op = (rs & 0x100) == 256 && (!compact && !del.findLast || (rs & 0x300) != 768);
    if (compact) {
      // Compact pages count records read, less the current one.
      return cursor.recordsRead - 1;
    }
    int stopPos = op == true ? cursor.getPreviousOffset() : cursor.position;
    cursor.initAt(contentStart, usedEnd);
    // Starts from the head child's count at offset 31, then adds each entry's count before the
    // stop position.
    int count = getLastChild();
    while (cursor.advance() && cursor.position < stopPos) {
      count += cursor.readCurrent();
    }
    if (op) {
      cursor.advance();
    }
    return count;
  }

  // skips entries until the remaining count falls within one
  final int countUpTo(RowCursor del) {
    // Reads offset 31 directly, so it is meant for non-compact pages.
    del.prepare();
    cursor.initAt(contentStart, usedEnd);
    int count = Packer.unpackInt(data, 31);
    // Example: remaining 25, head count 10, entry counts 8 and 12: 25 becomes 15, then 7, and 12 >
    // 7 returns 2 with the cursor on the third child and remaining 7; a head count above remaining
    // returns 260.
    if (count > remaining) {
      return 260;
    }
    remaining -= count;
    while (cursor.advance()) {
      count = cursor.readCurrent();
      if (count > remaining) {
        return 2;
      }
      remaining -= count;
    }
    // All counts consumed; the cursor is past the last entry.
    remaining += 1;
    return 2;
  }

  void setNextPage(int v) {

    if (store.tx != null) {
      store.tx.handle.logInt(block, 23, v);
    }
    Packer.packInt(data, 23, v);
  }

  void setPrevPage(int v) {
    if (store.tx != null) {
      store.tx.handle.logInt(block, 19, v);
    }
    Packer.packInt(data, 19, v);
  }

  final void setUsedEnd(int v) {
    usedEnd = v;
    // Stores the high byte first and writes no log record; callers log the bytes they change.
    data[17] = (byte)(v >> 8);
    data[18] = (byte)(v & 0xff);

  }

  final void initPage(int targetNode, boolean compactPage, boolean bestSize) {
    // Formats page targetNode as empty and leaves the object on it.
    loadPage(targetNode);

    this.store.markModified();

    if (compactPage) {
      compact = true;
    }
    else {
      compact = false;
      // Non-compact pages start with no head child.
      setFirstChild(0);
    }

    // A non-compact page initialised with bestSize set gets contentStart 49, not 35.
    contentStart = computeHeaderSize(compactPage, bestSize);

    writeFlags(block, bestSize);


    if (this.store.tx != null) {
      this.store.tx.handle.logShort(block, 17, (short) contentStart);
    }
    // The page starts empty: used end equals the header size.
    setUsedEnd(contentStart);

    setPrevPage(0);
    setNextPage(0);
    loadPage(targetNode);
  }

  final boolean isPage(int k) {
    // True only when both the page number and the buffer's id match k.
    return pageNo == k && block.id == pageNo;
  }

  /**
   * Writes headerA and headerB into the given page, not necessarily the loaded one.
   */
  private final void writeHeader(Session session) {
    if (store.tx != null) {
      store.tx.handle.logInt(session, 11, headerA);
      store.tx.handle.logShort(session, 15, (short) headerB);
    }
    Packer.packInt(session.data, 11, headerA);
    Packer.packShort(session.data, 15, headerB);
  }

  private final void writeFlags(Session bg, boolean bestSize) {
    // Byte 9 gets pageFlags plus 0x40 for compact pages, 0x02 for leaves and 4 for the 49-byte
    // header.
    int flags;
    if (compact) {
      if (cursor.leaf) {
        flags = (byte)(pageFlags | 0x40 | 2);
      }
      else {
        flags = (byte)(pageFlags | 0x40);
      }
    }
    else {
      flags = (byte)(pageFlags);
    }
    if (bestSize) {
      flags = flags | 4;
    }
    if (store.tx != null) {
      store.tx.handle.logByte(bg, 9, (byte)flags);
    }
    bg.data[9] = (byte)flags;
    writeHeader(bg);
  }

  private final void moveCursorTo(int page) {
    // Loads the page and marks the store modified before entries are written to it.
    loadPage(page);
    store.markModified();
  }
  
  static final int computeHeaderSize(boolean compact, boolean bestSize) {
    // 27 bytes hold the header through the next-page link at 23; non-compact pages add the ints at
    // 27 and 31 for 35; bit 4 selects 49.
    if (bestSize) return 49;
    return compact ? 27 : 27 + 8;
  }

  void loadPage(int target) {
    // usedEnd is refreshed only when the buffer changes; flags, compact, contentStart and the
    // cursor attachment are redone on every call.
    if (pageNo != target || block.id != target) {
      pageNo = target;
      block = tracker.getBuffer(target, store);
      data = block.data;
      usedEnd = getUsedSize();
    }
    int flags = (data[9] & 0xff);
    this.compact = (flags & 0x40) != 0;
    this.contentStart = computeHeaderSize(compact, (flags & 0x04) != 0);
    cursor.attach(this, contentStart);
  }

  int getSize() {
    // The page size in bytes given to the constructor.
    return capacity;
  }

  final void setHeaderFields(int hd, int val) {
    headerA = hd;
    headerB = val;
  }

  /**
   * Derived sizes: a 4096-byte page gives halfSize 2048 and minFree 1024.
   */
  BlockLayout(StreamProperties prefs, RowIndex store, SearchKey cursor, RecordHeaderBuffer compressor, int pageSize) {
    pageFlags = prefs.pageFlags;
    hooks = prefs.cursorState;
    tracker = prefs.pageBuffer;
    this.store = store;
    this.cursor = cursor;
    this.compressor = compressor;
    pageNo = -1;
    cachedPos = -1;
    capacity = pageSize;
    halfSize = pageSize / 2;
    minFree = pageSize / 4;
    this.properties = prefs;
  }

}
