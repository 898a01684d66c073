package com.borland.datastore;

/**
 * A reference onto one cached block of a log file (TxBlockStore): the block number (block,
 * -1 when none), its page and data, the bytes used in it, the page id read from its header, the
 * log file that loaded it (store), and the next link of the store's list of locked blocks.
 */
class TxBlockLink {
  int pageId;
  /**
   * -1 means no block. A new Transaction starts its link at -1.
   */
  int block;
  TxBlockStore store;
  byte[] data;
  int usedLength;
  Session page;
  TxBlockLink next;
}
