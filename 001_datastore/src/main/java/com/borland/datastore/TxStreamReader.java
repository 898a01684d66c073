/*
 * Reads bytes from a transaction's buffer through the inherited data and offset fields; the length
 * is taken once at construction, so size() counts the bytes left after the current offset.
 */
package com.borland.datastore;

class TxStreamReader extends NodeReader {
   private FileMetrics cursor;
   private int length;

   int nextIndex() {
      return -1;
   }

   int size() {
      return this.getLength() - this.offset;
   }

   int search(int offset, boolean forward) {
      this.offset = offset;
      return this.scanLength(forward);
   }

   int readAt(int index) {
      this.offset = 0;
      // Masking with 255 returns the byte as 0 to 255 instead of a negative value.
      return this.data[index] & 255;
   }

   final void writeAt(int offset, int count) {
      this.offset = offset;
   }

   int getLength() {
      return this.length;
   }

   TxStreamReader(FileMetrics cursor, Transaction transaction) {
      this.cursor = cursor;
      this.data = transaction.buffer;
      this.length = this.data == null ? 0 : this.data.length;
   }
}
