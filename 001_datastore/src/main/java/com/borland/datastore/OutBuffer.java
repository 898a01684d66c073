/*
 * An OutputStream that keeps a value in pending while it fits in inlineLimit bytes and otherwise
 * streams it into blob segments through a CursorState. begin resets the state for each value; a
 * write that would take the byte count past inlineLimit switches to stream mode, which replays
 * pending into target. In stream mode target fills in chunks of chunkSize bytes, taken from the
 * writer's capacity by attach, and flushSegment closes each chunk with writeRecord and opens the
 * next with writeOutput. close writes any unflushed tail.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

class OutBuffer extends OutputStream{
   private Cursor cursor;
   private boolean flushed;
   byte[] pending;
   private int inlineLimit;
   private int chunkSize;
   private int pos;
   private byte[] target;
   private int limit;
   private int total;
   private int mark;
   private int segment;
   long blobId;
   int lengthHint;
   private CursorState blobWriter;

   /**
    * The first call only opens segment 0, since pos equals mark. After that, each call records the
    * pos - mark bytes of the open segment, adds them to total and opens the next one. For example,
    * 250 bytes with chunkSize 100 close segments of 100, 100, and 50 on close.
    */
   private void flushSegment() throws IOException{
      try{
         int count = this.pos - this.mark;

         this.total += count;
         if(count > 0){
            this.blobWriter.writeRecord(count);
         }

         this.blobWriter.writeOutput(this, ++this.segment);
         this.mark = this.pos;
         this.limit = this.pos + this.chunkSize;
      } catch(DataSetException ex){
         throw new IOException(ex.getMessage());
      }
   }

   void attach(byte[] target, int start){
      this.pos = start - 1;
      this.target = target;
      this.chunkSize = this.blobWriter.capacity;
   }

   /**
    * In stream mode this counts only bytes in closed segments; inline it counts pending bytes.
    */
   int size(){
      if(this.flushed){
         return this.total;
      }

      return this.pos + 1;
   }

   public void close() throws IOException{
      if(this.flushed && this.pos > this.mark){
         this.flushSegment();
      }

   }

   /**
    * Inline mode switches when pos + len reaches inlineLimit, that is when the count would exceed
    * it, so pending can fill exactly. In stream mode the loop fills each chunk to limit and
    * flushes before copying the rest.
    */
   public void write(byte[] data, int off, int len) throws IOException{
      if(this.flushed){
         int space = this.limit - this.pos;
         if(space == 0){
            this.flushSegment();
            space = this.limit - this.pos;
         }

         while(len > space){
            System.arraycopy(data, off, this.target, this.pos + 1, space);
            len -= space;
            off += space;
            this.pos = this.limit;
            this.flushSegment();
            space = this.limit - this.pos;
         }

         if(len < 20){
            --off;

            for(++len; --len > 0; this.target[++this.pos] = data[++off]){
               ;
            }
         } else{
            System.arraycopy(data, off, this.target, this.pos + 1, len);
            this.pos += len;
         }

      } else if(this.pos + len >= this.inlineLimit){
         this.switchToStream();
         this.write(data, off, len);
      } else{
         System.arraycopy(data, off, this.pending, this.pos + 1, len);
         this.pos += len;
      }
   }

   private void switchToStream() throws IOException{
      // count must be read before begin resets pos to -1. If nextId fails, nothing is written.
      int count = this.pos + 1;
      if(this.cursor.assignBlobIds){
         try{
            this.blobId = this.blobWriter.nextId();
         } catch(DataSetException ex){
            throw new IOException(ex.getMessage());
         }

         this.lengthHint = -1;
      }

      this.begin(this.cursor, this.blobWriter, this.blobId, this.lengthHint);
      this.flushed = true;
      this.write(this.pending, 0, count);
   }

   /**
    * Same rules as the array write: flush when target is at limit, switch when one more byte would
    * pass inlineLimit.
    */
   public void write(int value) throws IOException{
      if(this.flushed){
         if(this.pos >= this.limit){
            this.flushSegment();
         }

         this.target[++this.pos] = (byte)value;
      } else if(this.pos + 1 >= this.inlineLimit){
         this.switchToStream();
         this.write(value);
      } else{
         this.pending[++this.pos] = (byte)value;
      }
   }

   /**
    * An inlineLimit below 1 means no pending array exists, so the value starts in stream mode.
    */
   final void begin(Cursor cursor, CursorState blobWriter, long blobId, int lengthHint){
      this.cursor = cursor;
      this.blobWriter = blobWriter;
      this.blobId = blobId;
      this.lengthHint = lengthHint;
      this.segment = -1;
      this.pos = -1;
      this.limit = -1;
      this.mark = -1;
      this.total = 0;
      if(this.inlineLimit < 1){
         this.flushed = true;
      } else{
         this.flushed = false;
      }

   }

   OutBuffer(int inlineLimit){
      this.inlineLimit = inlineLimit;
      if(inlineLimit > 0){
         this.pending = new byte[inlineLimit];
      }

   }
}
