/*
 * Appends rows to the index behind a RowCursor through a RowBuffer. Each row is built in the
 * buffer between rowStart and rowEnd. add commits it, and resetCursor then points rowData at the
 * next free slot. appendFrom copies a reader's full key as one row. close flushes the buffer
 * before closing the cursor.
 */
package com.borland.datastore;

class TableAppender extends Cursor{
   private RowCursor store;
   private RowBuffer rowWriter;
   int rowStart;

   final int currentRow(){
      return this.store.currentRow();
   }

   final void appendFrom(RowCursor cursor){
      int length = cursor.searchKey.size();
      // Makes the whole key, prefix and suffix, contiguous at searchKey data and offset.
      cursor.searchKey.writeAt(0, length);
      this.copyRow(this.rowStart, cursor.searchKey.data, cursor.searchKey.offset, length);
      this.add();
   }

   public final void close(){
      this.rowWriter.flush();
      this.store.close();
   }

   public void add(){
      this.rowWriter.commit(this.rowEnd - this.rowStart);
      this.resetCursor();
   }

   /**
    * The buffer array can change after a commit, so rowData, rowStart and rowEnd are all
    * refreshed.
    */
   private final void resetCursor(){
      this.rowWriter.nextRow();
      this.rowData = this.rowWriter.buffer;
      this.rowStart = this.rowWriter.start;
      this.rowEnd = this.rowStart;
   }

   public void allocateRow(int size){
      this.allocate(this.store.index.allocateId(), this.rowStart, size);
   }

   TableAppender(RowCursor cursor){
      this.init(cursor, cursor.searchKey);
      this.store = cursor;
      this.rowWriter = new RowBuffer();
      this.rowWriter.open(cursor.index, cursor.index.rowHandle);
      this.resetCursor();
   }
}
