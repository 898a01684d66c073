/*
 * Stores blob contents as rows keyed by a long id, a short column number and an int segment
 * number, with the bytes in a fourth stream column. createProperties derives that column's
 * capacity from the block size. Values are split into segments numbered from 0: writeChunks cuts
 * up a byte array, writeStreamChunks drains an InputStream, and writeOutput with writeRecord let
 * OutBuffer hand over one segment at a time. An id reference in a record is built by
 * encodeBlobRef, and its rows are stored under column -1 with an id from nextId. All keys are set
 * through the one rowVariants array that attach creates, so the writers that fill it are
 * synchronized, and writeStreamChunks watches updateCount for a refill between reads.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

import java.io.InputStream;

class CursorState extends IndexRef{
   static final int NO_ID = -1;
   private static final int KEY_PARAM_COUNT = 3;
   private static final int DATA_PARAM_COUNT = 3;
   private static final int LENGTH_PARAM_INDEX = 2;
   static final int SEGMENT_TYPE = 1;
   private static final int NULL_TYPE = 0;
   private boolean directSegments;
   /**
    * Starts at -1, so the first id that nextId hands out from this counter is 0.
    */
   private long nextBlobId = -1L;
   /**
    * Bumped by writeKey. writeStreamChunks compares it across a setValues call to see whether the
    * shared key variants were overwritten meanwhile.
    */
   private int updateCount;
   Object value;
   /**
    * When set, writeBlobRef makes sure the blob rows also exist here, and updateBlob leaves the
    * header alone.
    */
   CursorState nextBlob;
   CursorState overflow;
   RowIndex store;

   final void setValue(Object value){
      this.value = value;
   }

   final void setStore(RowIndex store){
      this.store = store;
   }

   /**
    * Closes the segment that writeOutput keyed, with size bytes; skipRead is true when there is no
    * store.
    */
   final synchronized void writeRecord(int size){
      super.auxCursor.setSize(size);
      super.rowStore.beginEdit(super.rowStore.auxCursor, this.store == null ? true : this.store.skipRead);
   }

   /**
    * Keys the auxiliary cursor with the buffer's blob id, its length hint cut to a short, and the
    * segment number, and attaches the buffer as output. OutBuffer calls this after each
    * writeRecord to open the next segment.
    */
   final synchronized void writeOutput(OutBuffer output, int segment){
      if(!super.initialized){
         this.ensureOpen();
      }

      super.rowVariants[0].setLong(output.blobId);
      super.rowVariants[1].setShort((short)output.lengthHint);
      super.rowVariants[2].setInt(segment);
      super.auxCursor.setValues(super.rowVariants, 0, KEY_PARAM_COUNT);
      super.auxCursor.setOutput(output);
   }

   /**
    * Returns false unless readValue answers 513. On success it binds the stream to column 3 and
    * records the store generation and page number on the stream.
    */
   final synchronized boolean writeKey(PageBlobStream stream, int segment){
      if(!super.initialized){
         this.ensureOpen();
      }

      ++this.updateCount;
      super.rowVariants[0].setLong(stream.offset);
      super.rowVariants[1].setShort((short)stream.length);
      super.rowVariants[2].setInt(segment);
      super.mainCursor.setValues(super.rowVariants, 0, KEY_PARAM_COUNT);
      if(super.rowStore.readValue(super.mainCursor) != 513){
         return false;
      } else{
         super.mainCursor.bindStream(3, stream, segment);
         stream.generation = super.rowStore.generation;
         stream.pageOffset = super.rowStore.pageBuffer.pageNo;
         return true;
      }
   }

   /**
    * Cuts data into segments of at most capacity bytes, numbered from 0, all with column 3 first
    * set to assigned null. For example, with capacity 100 and length 250 it writes segments 0, 1
    * and 2 with 100, 100 and 50 bytes. A false from readValue or writeColumn returns at once, and
    * segments already written stay written.
    */
   final synchronized boolean writeChunks(FieldType column, byte[] data, int start, int length, long rowId,
         int columnId, boolean flag){
      if(!super.initialized){
         this.ensureOpen();
      }

      super.rowVariants[0].setLong(rowId);
      super.rowVariants[1].setShort((short)columnId);
      super.rowVariants[3].setAssignedNull();
      int segment = -1;

      // Each pass moves start on by the clamped length of the segment just written, and ends when
      // it reaches end.
      for(int end = length + start; end > start; start += length){
         super.rowVariants[2].setInt(++segment);
         super.auxCursor.setValues(super.rowVariants, 0, KEY_PARAM_COUNT);
         if(super.rowStore.readValue(super.auxCursor) != 513){
            return false;
         }

         super.auxCursor.newGen();
         length = end - start;
         if(length > super.capacity){
            length = super.capacity;
         }

         if(!super.auxCursor.writeColumn(column, 3, data, start, length, flag)){
            return false;
         }
      }

      return true;
   }

   /**
    * Keys only the first two columns and fetches rows with two key values, telling fetchRows
    * whether length is over the inline threshold.
    */
   private final void setBlobHeader(long rowId, int columnId, int length){
      super.rowVariants[0].setLong(rowId);
      super.rowVariants[1].setShort((short)columnId);
      super.rowStore.fetchRows(super.rowVariants, 2, length > super.owner.settings.getInlineThreshold());
   }

   final void updateBlob(long rowId, int columnId, int length){
      if(!super.initialized){
         this.ensureOpen();
      }

      if(this.nextBlob == null){
         this.setBlobHeader(rowId, columnId, length);
      }

   }

   /**
    * A blob counts as present when its segment 0 can be read with answer 513.
    */
   private final boolean checkBlobRef(long rowId, int columnId){
      if(!super.initialized){
         this.ensureOpen();
      }

      super.rowVariants[0].setLong(rowId);
      super.rowVariants[1].setShort((short)columnId);
      super.rowVariants[2].setInt(0);
      super.auxCursor.setValues(super.rowVariants, 0, KEY_PARAM_COUNT);
      return super.rowStore.readValue(super.auxCursor) == 513;
   }

   /**
    * The header's first byte is overwritten with 12, the marker that copyBlob and writeBlobRef
    * test to tell an id reference apart. The id is packed after the 5 header bytes, and the return
    * is 5 plus the packed id size.
    */
   final int encodeBlobRef(byte[] data, int pos, long id, int length){
      Packer.putBlobHeader(data, pos, length);
      data[pos] = 12;
      return 5 + Packer.packAsciiLong(data, pos + 5, id, true);
   }

   /**
    * Stores the stream under a fresh id and column -1, then encodes a reference carrying the byte
    * count that writeStreamChunks reports.
    */
   final int encodeStream(byte[] data, int pos, InputStream stream){
      long id = this.nextId();
      int length = this.writeStreamChunks(id, -1, stream);
      return this.encodeBlobRef(data, pos, id, length);
   }

   /**
    * Writes a value that found no page of its own as blob rows under a new id, and puts the id
    * reference at pos; returns the bytes the reference takes.
    */
   final int writeSmallBlob(byte[] data, int pos, byte[] value, int length){
      return this.encodeStream(data, pos, new java.io.ByteArrayInputStream(value, 0, length));
   }

   /**
    * Without a store, ids come from the local counter; with one, the store allocates them.
    */
   final long nextId(){
      long id;
      if(this.store == null){
         id = ++this.nextBlobId;
      } else{
         id = this.store.allocateId();
      }

      return id;
   }

   /**
    * A source value marked 12 is read back by its packed id under column -1. Any other value is
    * read under the row id from column 0 of the column's cursor and the column's position. Either
    * way the bytes are stored again under a new id.
    */
   final int copyBlob(CursorState source, FieldType column, byte[] sourceData, int sourcePos,
         byte[] data, int pos){
      if(!super.initialized){
         this.ensureOpen();
      }

      byte type = sourceData[sourcePos];
      int blobLength = Packer.getBlobLength(sourceData, sourcePos);
      PageBlobStream stream = this.newSegment();
      if(type == 12){
         stream.open(source, Packer.readBlobId(sourceData, sourcePos), -1, blobLength);
      } else{
         stream.open(source, column.cursor.readLong(0), column.position, blobLength);
      }

      return this.encodeStream(data, pos, stream);
   }

   /**
    * An id reference (first byte 12) is looked up under its packed id and column -1. If nextBlob
    * lacks segment 0, this state's rows are streamed into nextBlob under the same key, and then
    * the header is written here.
    */
   final void writeBlobRef(byte[] data, int pos, long rowId, int columnId, int length){
      if(!super.initialized){
         this.ensureOpen();
      }

      if(this.nextBlob != null){
         if(data[pos] == 12){
            rowId = Packer.readBlobId(data, pos);
            columnId = -1;
         }

         if(!this.nextBlob.checkBlobRef(rowId, columnId)){
            PageBlobStream stream = this.newSegment();
            stream.open(this, rowId, columnId, length);
            this.nextBlob.writeStreamChunks(rowId, columnId, stream);
         }
      }

      this.setBlobHeader(rowId, columnId, length);
   }

   /**
    * A plain stream is used when there is no transaction context or directSegments is set;
    * otherwise a LockedBlobStream is tied to the context.
    */
   final PageBlobStream newSegment(){
      return super.txContext == null || this.directSegments ? new PageBlobStream() : new LockedBlobStream(
            super.txContext);
   }

   /**
    * Each pass sets all four variants on the auxiliary cursor, and the stream column pulls the
    * next piece of the stream, counted in blobCodec.readCount. A pass reading nothing ends the
    * loop, clears the stream from the variant and returns the byte total. An empty stream
    * therefore returns 0 with no row written.
    */
   final synchronized int writeStreamChunks(long rowId, int columnId, InputStream stream){
      if(!super.initialized){
         this.ensureOpen();
      }

      int total = 0;
      super.rowVariants[0].setLong(rowId);
      super.rowVariants[1].setShort((short)columnId);
      super.rowVariants[3].setInputStream(stream);
      int capacityTotal = 0;
      int segment = -1;

      while(true){
         super.rowVariants[2].setInt(++segment);
         int count = this.updateCount;
         super.auxCursor.setValues(super.rowVariants, 0, super.rowVariants.length);
         // Reading the stream may have reused the shared variants for another key write.
         if(count != this.updateCount){
            super.rowVariants[0].setLong(rowId);
            super.rowVariants[1].setShort((short)columnId);
            super.rowVariants[3].setInputStream(stream);
         }

         if(super.blobCodec.readCount < 1){
            super.rowVariants[3].setInputStream(null);
            return total;
         }

         total += super.blobCodec.readCount;
         capacityTotal += super.capacity;
         super.rowStore.beginEdit(super.auxCursor, this.store == null ? true : this.store.skipRead);
      }
   }

   /**
    * One variant per column: three key variants with type codes, and an untyped one for the data
    * stream.
    */
   void attach(StoreSession session){
      super.rowVariants = new RowVariant[4];
      super.rowVariants[0] = new RowVariant(5);
      super.rowVariants[1] = new RowVariant(3);
      super.rowVariants[2] = new RowVariant(4);
      super.rowVariants[3] = new RowVariant();
   }

   /**
    * The loop has an empty body; its update clause subtracts the maximum sizes of columns 0, 1 and
    * 2 from the block's maximum row size. What is left becomes the stream column's size and the
    * stored capacity. Flag 8 is always added to the given flags.
    */
   static StreamProperties createProperties(StoreSession session, int flags, String name,
         int id, int start, int end, int options){
      StreamProperties properties = new StreamProperties(session, name, -16383,
            flags | 8, id, 0, null, -1, start, end, null, 0L, options);
      FieldType[] columns = new FieldType[4];
      columns[0] = new LongColumnCodec();
      columns[1] = new FlagColumn();
      columns[2] = new IntFieldCodec();
      int size = DataStore.maxRowSize(session.getBlockSize(), true);

      for(int index = -1; ++index < columns.length - 1; size -= columns[index].getMaxSize()){
         ;
      }

      columns[columns.length - 1] = new StreamFieldCodec(size);
      properties.fieldTypes = columns;
      properties.keyCount = KEY_PARAM_COUNT;
      properties.capacity = size;
      return properties;
   }

   CursorState(StreamProperties properties, TxSessionHandle session, boolean directSegments){
      super(properties, session);
      this.directSegments = directSegments;
   }
}
