package com.borland.datastore;

class PageBlobStream extends BlobStream {

  private CursorState node;
  long offset;
  int length;
  // the row store generation and page offset the stream was bound at (CursorState.writeKey)
  int generation;
  int pageOffset;

  final boolean loadBlock(int page) {
    // A miss on the first page falls back to the overlay state, which then stays the owner for all
    // later reads.
    if (node.writeKey(this, page))
      return true;
    // If this is the first page and there is an overlay
    if (page == 0 && node.overflow != null) {
      node = node.overflow;
      storeHandle = node;
      return node.writeKey(this, page);
    }
    return false;
  }

  void open(CursorState s, long offset, int length, int position) {
    super.attachOwner(s, position);
    this.offset = offset;
    this.length = length;
    node = s;
  }
}
