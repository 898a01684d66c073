/*
 * Reads the entries of one index block held in pageData. Uncompressed blocks hold fixed entries of
 * headerSize bytes: a link int, a count int, then the key at offset 8, with offset 31 kept for the
 * header word. Compressed blocks hold a two-byte length, in leaf blocks a one-byte shared-prefix
 * length, and then the suffix bytes. The shared prefix is rebuilt in rowBuffer, so a full key is
 * rowBuffer[0, rowLength) followed by the suffix at dataOffset. The inherited recordCount is the
 * offset of the next record. attach or initAt must come before advance, seek or scanRecords.
 * readAt, writeAt and search treat the split key as one byte sequence. Int writes are logged to
 * the store's transaction, when there is one, before the page changes.
 */
package com.borland.datastore;

class SearchKey extends NodeReader{
   BlockLayout descriptor;
   /**
    * Fixed stride of uncompressed entries: pageSize key bytes after two four-byte ints.
    */
   int headerSize;
   byte[] pageData;
   int position;
   private boolean isCompressed;
   private int pageSize;
   private int bufferSize;
   /**
    * Holds the shared prefix from earlier records. gatherRow, writeAt and search append the
    * current suffix after it, so it must fit the longest full key.
    */
   private byte[] rowBuffer;
   private int prevPosition;
   private int pageIndex;
   int dataOffset;
   int dataLength;
   int prefixLength;
   int recordsRead;
   private int limit;
   private int rowLength;

   /**
    * Returns recordCount, which advance uses as the offset of the next record.
    */
   final int getLength(){
      return super.recordCount;
   }

   final void writeTo(RowCursor cursor){
      cursor.setLink(0);
      cursor.setKey(this.isCompressed, this.gatherRow(), 0, this.size());
   }

   final void writeWithHeader(RowCursor cursor){
      cursor.setLink(this.readCurrentRaw());
      cursor.entryCount = this.readCurrent();
      cursor.setKey(this.isCompressed, this.gatherRow(), 0, this.size());
   }

   final void writeRecord(RowCursor cursor){
      this.writeSlice(cursor, this.readCurrentRaw(), this.readCurrent());
   }

   /**
    * Passes only the suffix in the page, not the prefix held in rowBuffer.
    */
   final void writeSlice(RowCursor cursor, int link, int childLink){
      cursor.setLink(link);
      cursor.entryCount = childLink;
      cursor.setKey(this.isCompressed, this.pageData, this.dataOffset, this.dataLength);
   }

   final int size(){
      return this.rowLength + this.dataLength;
   }

   final byte[] gatherRow(){
      System.arraycopy(this.pageData, this.dataOffset, this.rowBuffer, this.rowLength, this.dataLength);
      return this.rowBuffer;
   }

   // Looks for a zero-byte terminator from start, first in the row buffer and then in the page data.
   final int search(int start, boolean single){
      if(start < this.rowLength){
         super.data = this.rowBuffer;
         byte[] row = this.rowBuffer;
         super.offset = start;
         int index = start;

         while(true){
            ++index;
            if(index >= this.rowLength){
               break;
            }

            if(row[index] == 0){
               ++index;
               if(index < this.rowLength){
                  if(row[index] == 0){
                     if(single){
                        return index - 1 - start;
                     }

                     ++index;
                     if(index < this.rowLength){
                        if(row[index] == 0){
                           return index - 3 - start;
                        }
                     } else if(this.pageData[this.dataOffset] == 0){
                        return index - 3 - start;
                     }
                  }
               } else if(this.pageData[this.dataOffset] == 0){
                  if(single){
                     return index - 1 - start;
                  }

                  if(this.pageData[this.dataOffset + 1] == 0){
                     return index - 2 - start;
                  }
               }
            }
         }

         int rowIndex = this.rowLength - 1;
         int dataIndex = this.dataOffset - 1;

         while(true){
            byte value = this.pageData[++dataIndex];
            row[++rowIndex] = value;
            if(value == 0 && this.pageData[dataIndex + 1] == 0){
               if(single){
                  return rowIndex - start;
               }

               value = this.pageData[++dataIndex];
               row[++rowIndex] = value;
               if(value == 0 && this.pageData[dataIndex + 1] == 0){
                  return rowIndex - 2 - start;
               }
            }
         }
      } else{
         super.data = this.pageData;
         super.offset = this.dataOffset + (start - this.rowLength);
         return this.scanLength(single);
      }
   }

   /**
    * Steps back from end by the low five bits of the last byte plus 5; a last byte with low bits 3
    * gives end - 9.
    */
   static final int recordStart(byte[] data, int end){
      --end;
      end -= (data[end] & 31) + 1 + 4;
      return end;
   }

   final void onStart(){
      super.data = this.pageData;
      super.offset = recordStart(this.pageData, super.recordCount);
   }

   final void onEnd(){
      super.data = this.pageData;
      super.offset = super.recordCount;
   }

   final int getOverhead(){
      super.data = this.pageData;
      super.offset = this.dataOffset;
      return 1 + (super.data[super.offset] & 31);
   }

   /**
    * When start falls in rowBuffer, the page bytes that the range covers beyond rowLength are
    * copied after the prefix so data and offset see contiguous bytes. With rowLength 5, start 2
    * and length 10, seven page bytes land at rowBuffer 5 to 11.
    */
   final void writeAt(int start, int length){
      if(start < this.rowLength){
         super.data = this.rowBuffer;
         super.offset = start;
         byte[] source = this.pageData;
         byte[] target = this.rowBuffer;
         length = length - (this.rowLength - start) + 1;
         int sourceIndex = this.dataOffset - 1;

         for(int targetIndex = this.rowLength - 1; --length > 0; target[targetIndex] = source[sourceIndex]){
            ++targetIndex;
            ++sourceIndex;
         }
      } else{
         super.data = this.pageData;
         super.offset = this.dataOffset + start - this.rowLength;
      }

   }

   final int readAt(int index){
      return index < this.rowLength ? this.rowBuffer[index] & 255 : this.pageData[this.dataOffset + (index - this.rowLength)] & 255;
   }

   /**
    * The first entry has no previous one and gives 0.
    */
   final int readPrevious(){
      return this.position <= this.descriptor.contentStart ? 0 : this.readIntUnchecked(this.position - this.headerSize);
   }

   final int readCurrentRaw(){
      return this.readIntUnchecked(this.position);
   }

   final int readCurrent(){
      return this.readInt(this.position);
   }

   /**
    * Every offset except 31 is moved up by 4 onto the entry's count int. The delta is logged
    * before it is added, and the sum wraps as int arithmetic.
    */
   final void addToInt(int offset, int delta){
      if(offset != 31){
         offset += 4;
      }

      TxSessionHandle session = this.descriptor.store.tx;
      if(session != null){
         session.handle.logAdd(this.descriptor.block, offset, delta);
      }

      delta += (this.pageData[offset] & 255) << 24 | (this.pageData[offset + 1] & 255) << 16 | (this.pageData[offset + 2] & 255) << 8 | this.pageData[offset + 3] & 255;
      this.pageData[offset] = (byte)(delta >> 24);
      this.pageData[offset + 1] = (byte)(delta >> 16);
      this.pageData[offset + 2] = (byte)(delta >> 8);
      this.pageData[offset + 3] = (byte)delta;
   }

   final int getPosition(){
      return this.position;
   }

   final int readNext(){
      return this.readInt(this.computeNextOffset());
   }

   /**
    * From the first entry this gives 31, the header word, and otherwise the entry one stride
    * lower.
    */
   final int computeNextOffset(){
      return this.position == this.descriptor.contentStart ? 31 : this.position - this.headerSize;
   }

   final void writeInt(int offset, int value){
      if(offset != 31){
         offset += 4;
      }

      TxSessionHandle session = this.descriptor.store.tx;
      if(session != null){
         session.handle.logSet(this.descriptor.block, offset, value);
      }

      this.pageData[offset] = (byte)(value >> 24);
      this.pageData[offset + 1] = (byte)(value >> 16);
      this.pageData[offset + 2] = (byte)(value >> 8);
      this.pageData[offset + 3] = (byte)value;
   }

   final int readLink(){
      return this.readInt(31);
   }

   final int readEndInt(){
      return this.readInt(this.limit - this.headerSize);
   }

   /**
    * Compressed blocks carry no ints, so this returns 0 there.
    */
   final int readInt(int offset){
      if(this.isCompressed){
         return 0;
      } else{
         if(offset != 31){
            offset += 4;
         }

         return (this.pageData[offset] & 255) << 24 | (this.pageData[offset + 1] & 255) << 16 | (this.pageData[offset + 2] & 255) << 8 | this.pageData[offset + 3] & 255;
      }
   }

   private final int readIntUnchecked(int offset){
      if(this.isCompressed){
         return 0;
      } else{
         return (this.pageData[offset] & 255) << 24 | (
               this.pageData[offset + 1] & 255) << 16 | (this.pageData[offset + 2] & 255) << 8 | this.pageData[offset + 3] & 255;
      }
   }

   private final String describe(){
      return null;
   }

   /**
    * Returns false at limit. In a compressed leaf block, a prefix no longer than the previous one
    * truncates rowLength; a longer one copies the extra bytes from the start of the previous
    * suffix. With prefix 3, suffix "defg" and new prefix 5, "de" is appended. Uncompressed entries
    * just step by headerSize.
    */
   final boolean advance(){
      if(super.recordCount >= this.limit){
         return false;
      } else if(this.isCompressed){
         this.prevPosition = this.position;
         this.position = super.recordCount;
         this.dataLength = (this.pageData[super.recordCount++] & 255) << 8 | this.pageData[super.recordCount++] & 255;
         int previousPrefix;
         int source;
         if(super.leaf){
            previousPrefix = this.prefixLength;
            this.prefixLength = this.pageData[super.recordCount++] & 255;
            source = this.dataOffset;
            if(previousPrefix >= this.prefixLength){
               this.rowLength = this.prefixLength;
            } else{
               byte[] data = this.pageData;
               byte[] row = this.rowBuffer;

               for(int count = this.prefixLength - previousPrefix + 1; --count > 0; row[this.rowLength++] = data[source++]){
                  ;
               }
            }
         }

         this.dataOffset = super.recordCount;
         super.recordCount += this.dataLength;
         ++this.recordsRead;
         return true;
      } else{
         this.position = super.recordCount;
         this.dataOffset = super.recordCount + 8;
         super.recordCount += this.headerSize;
         return true;
      }
   }

   /**
    * Repeats the compressed decoding of advance, so a change to the record format must touch both.
    * Records sharing more prefix than the search key matched are not compared (still after it). Stops on the
    * first result other than 2, and returns 2 when the block runs out.
    */
   final int scanRecords(RowCursor cursor){
      byte[] data = this.pageData;
      int pos = super.recordCount;
      int result = 2;

      while(this.limit > pos){
         this.prevPosition = this.position;
         this.position = pos;
         this.dataLength = (data[pos++] & 255) << 8 | data[pos++] & 255;
         int previousPrefix;
         int source;
         if(super.leaf){
            previousPrefix = this.prefixLength;
            this.prefixLength = data[pos++] & 255;
            source = this.dataOffset;
            if(previousPrefix >= this.prefixLength){
               this.rowLength = this.prefixLength;
            } else{
               byte[] row = this.rowBuffer;

               for(int count = this.prefixLength - previousPrefix + 1; --count > 0; row[this.rowLength++] = data[source++]){
                  ;
               }
            }
         }

         this.dataOffset = pos;
         pos += this.dataLength;
         ++this.recordsRead;
         // Only records sharing no more prefix than the cursor matched are compared; compareKey
         // answers 2 to mean keep going.
         if(cursor.matchedPrefix >= this.prefixLength){
            result = cursor.compareKey(this.prefixLength, data, this.dataOffset, this.dataLength);
            if(result != 2){
               super.recordCount = pos;
               return result;
            }
         }
      }

      super.recordCount = pos;
      return result;
   }

   /**
    * Compressed records can only be walked forward, so this reads every record to land on the last
    * one; uncompressed blocks jump one stride below usedEnd.
    */
   final void rewind(){
      if(this.isCompressed){
         this.initAt(this.descriptor.contentStart, this.descriptor.usedEnd);

         while(this.advance()){
            ;
         }
      } else{
         this.prefixLength = 0;
         this.rowLength = 0;
         this.limit = this.descriptor.usedEnd;
         super.recordCount = this.limit;
         this.position = super.recordCount - this.headerSize;
         this.dataOffset = this.position + 8;
         this.dataLength = this.pageSize;
      }

   }

   final int getPreviousOffset(){
      return this.isCompressed ? this.prevPosition : this.position - this.headerSize;
   }

   /**
    * Only the uncompressed layout can be entered at an arbitrary entry this way.
    */
   final void seekTo(int start){
      this.prefixLength = 0;
      this.rowLength = 0;
      super.recordCount = start + this.headerSize;
      this.position = start;
      this.dataOffset = start + 8;
      this.dataLength = this.pageSize;
   }

   final void initAt(int start, int end){
      this.limit = end;
      super.recordCount = start;
      this.position = start;
      this.prefixLength = 0;
      if(this.isCompressed){
         this.prevPosition = 0;
         this.dataLength = 0;
         this.dataOffset = 0;
         this.recordsRead = 0;
      } else{
         this.dataLength = this.pageSize;
         this.dataOffset = 0;
      }

      this.rowLength = 0;
   }

   final void attach(BlockLayout layout, int start){
      this.pageData = layout.data;
      this.isCompressed = layout.compact;
      this.descriptor = layout;
      this.initAt(start, layout.usedEnd);
   }

   /**
    * From the entry the reader is on, moves forward past the entries whose keys are below the key
    * of cursor, and stays on the first entry that is not (or on the last one).
    */
   final void seek(RowCursor cursor){
      // prepare runs before any comparison. The current entry is compared before moving, so a
      // reader already on a match does not move.
      cursor.prepare();
      while(true){
         int result = 2;
         if(cursor.matchedPrefix >= this.prefixLength){
            result = cursor.compareKey(this.prefixLength, this.pageData, this.dataOffset, this.dataLength);
         }
         if(result != 2 || super.recordCount >= this.limit){
            return;
         }
         this.advance();
      }
   }

   /**
    * Writes the child count of the record at offset (offset 31 is the header's count word), shifted
    * to the count word like addToInt.
    */
   final void writeChild(int offset, int value){
      if(offset != 31){
         offset += 4;
      }
      TxSessionHandle session = this.descriptor.store.tx;
      if(session != null){
         session.handle.logSet(this.descriptor.block, offset, value);
      }
      Packer.packInt(this.pageData, offset, value);
   }

   /**
    * Makes cursor the entry a parent page keeps for the child page holding count rows whose first
    * record the reader is on: that record's key, the page as link and count as its row count.
    */
   final void encodeLink(RowCursor cursor, int page, int count){
      cursor.setKey(this.isCompressed, this.gatherRow(), 0, this.size());
      cursor.setLink(page);
      cursor.childLink = count;
      cursor.entryCount = count;
      cursor.slotCount = count;
   }

   /**
    * The uncompressed key length is pageSize, and bufferSize bounds the rebuilt full key.
    */
   SearchKey(int pageSize, int bufferSize, boolean leaf){
      this.pageSize = pageSize;
      this.headerSize = pageSize + 8;
      this.bufferSize = bufferSize;
      super.leaf = leaf;
      this.rowBuffer = new byte[bufferSize];
   }
}
