/*
 * Lays out index entry bytes. writeEntry puts a link and a child number as big-endian ints,
 * followed by entrySize key bytes, into a caller's array, which is why dataStart is entrySize + 8.
 * appendChunk appends prefix-compressed entries to the object's own buffer at writePos and returns
 * the next free position. reset and setWritePos let a caller swap or rewind that buffer. The
 * template constructor copies entry size, prefix size and flag onto a new buffer.
 */
package com.borland.datastore;

class RecordHeaderBuffer{
   boolean flagged;
   private int prefixSize;
   private int writePos;
   private byte[] buffer;
   private int entrySize;
   int dataStart;

   final void writeEntry(byte[] key, int link, int child, byte[] target, int pos){
      target[pos] = (byte)(link >> 24);
      target[++pos] = (byte)(link >> 16);
      target[++pos] = (byte)(link >> 8);
      target[++pos] = (byte)link;
      target[++pos] = (byte)(child >> 24);
      target[++pos] = (byte)(child >> 16);
      target[++pos] = (byte)(child >> 8);
      target[++pos] = (byte)child;
      int keyIndex = -1;

      for(int count = this.entrySize + 1; --count > 0; target[++pos] = key[++keyIndex]){
         ;
      }

   }

   /**
    * Big-endian two-byte length, then length bytes from source's start; nothing is copied for 0.
    */
   static final void writeShortPrefixed(byte[] source, int length, byte[] target, int pos){
      target[pos] = (byte)(length >> 8);
      target[++pos] = (byte)length;
      if(length > 0){
         System.arraycopy(source, 0, target, ++pos, length);
      }

   }

   // Writes an entry as suffix length (2 bytes), shared prefix length (1 byte) and the suffix bytes.
   final int appendChunk(byte[] source, int start, int length, int prefixLength){
      int startPos = this.writePos;

      --this.writePos;
      if(prefixLength > 255){
         prefixLength = 255;
      }

      if(this.prefixSize != 0){
         int reserved = (source[start + length - 1] & 31) + this.prefixSize;
         if(prefixLength > length - reserved){
            prefixLength = length - reserved;
         }
      } else if(prefixLength > length){
         prefixLength = length;
      }

      int remaining = length - prefixLength;
      this.buffer[++this.writePos] = (byte)(remaining >> 8);
      this.buffer[++this.writePos] = (byte)remaining;
      this.buffer[++this.writePos] = (byte)prefixLength;
      if(length > 0){
         ++remaining;

         for(int sourceIndex = start + (prefixLength - 1); --remaining > 0; this.buffer[++this.writePos] = source[++sourceIndex]){
            ;
         }
      }

      return ++this.writePos;
   }

   int getWritePos(){
      return this.writePos;
   }

   byte[] getBuffer(){
      return this.buffer;
   }

   final void reset(byte[] buffer, int writePos){
      this.buffer = buffer;
      this.writePos = writePos;
   }

   final void setWritePos(int writePos){
      this.writePos = writePos;
   }

   RecordHeaderBuffer(byte[] buffer, RecordHeaderBuffer template){
      this.init(buffer, template.entrySize, template.prefixSize,
            template.flagged);
   }

   /**
    * The buffer holds (capacity + 3) * 2 bytes.
    */
   RecordHeaderBuffer(int entrySize, int capacity, boolean prefixed, boolean wide, boolean flagged){
      this(new byte[(capacity + 3) * 2], entrySize, prefixed, wide, flagged);
   }

   /**
    * prefixSize is 0 unless prefixed, 2 when prefixed, and 6 when also wide.
    */
   private RecordHeaderBuffer(byte[] buffer, int entrySize, boolean prefixed, boolean wide, boolean flagged){
      if(prefixed){
         this.prefixSize = 2;
         if(wide){
            this.prefixSize += 4;
         }
      }

      this.init(buffer, entrySize, this.prefixSize, flagged);
   }

   private void init(byte[] buffer, int entrySize, int prefixSize, boolean flagged){
      this.buffer = buffer;
      this.setWritePos(0);
      this.dataStart = entrySize + 8;
      this.entrySize = entrySize;
      this.flagged = flagged;
      this.prefixSize = prefixSize;
   }
}
