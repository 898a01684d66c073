package com.borland.datastore;

class PageBlobStream extends BlobStream {

  private CursorState node;
  long offset;
  int length;

  final boolean loadBlock(int page) {
    // A miss on the first page falls back to the overlay state, which then stays the owner for all
    // later reads.
    if (node.readBlock(this, page))
      return true;
    // If this is the first page and there is an overlay
    if (page == 0 && node.overlay != null) {
      node = node.overlay;
      storeHandle = node;
      return node.readBlock(this, page);
    }
    return false;
  }

  void open(CursorState s, long offset, int length, int position) {
    super.attach(s, position);
    this.offset = offset;
    this.length = length;
    node = s;
  }
}
