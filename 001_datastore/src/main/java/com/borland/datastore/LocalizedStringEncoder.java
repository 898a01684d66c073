package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

class LocalizedStringEncoder extends BlobColumnCodec{
   Locale locale;

   /**
    * Returns the number of bytes consumed. Header bit 128 means a 1-byte value. Bits 120 equal to
    * 8 mean a string read directly from the page. Otherwise size encoded bytes are gathered into
    * one run and decoded.
    */
   int decodeEmpty(int pos, Variant variant){
      int start = pos;
      pos = this.readInto(pos, variant);
      if((this.header & 128) != 0){
         return 1;
      } else if((this.header & 120) == 8){
         variant.setString(this.readString(((NodeReader)this.page).data, ((NodeReader)this.page).offset));
         return pos - start;
      } else{
         this.page.writeAt(pos, super.size);
         ((Cursor)super.cursor).decoder.decode(((NodeReader)this.page).data, ((NodeReader)this.page).offset, super.size);
         variant.setString(((Cursor)super.cursor).decoder.getDecodedString());
         return super.size + (pos - start);
      }
   }

   /**
    * Decides by encoded length, not character count. Over valueLength the value goes to a blob;
    * otherwise byte 16 and a 2-byte length precede the bytes, for length + 3 in all.
    */
   private final int writeLongString(byte[] data, int pos){
      int length = ((Cursor)super.cursor).encoder._available();
      if(length > super.valueLength){
         // Buffered blobs keep the bytes in buffer, and only the 5-byte header is written here.
         if(((Cursor)super.cursor).bufferBlobs){
            super.buffer = ((Cursor)super.cursor).encoder.getBytes();
            super.start = 0;
            super.limit = super.buffer.length;
            Packer.putBlobHeader(data, pos, length);
            return 5;
         } else{
            return super.cursor.writeBlob(data, pos, super.position, ((Cursor)super.cursor).encoder);
         }
      } else{
         data[pos++] = 16;
         data[pos++] = (byte)(length >> 8);
         data[pos++] = (byte)length;
         ((Cursor)super.cursor).encoder._read(data, pos, length);
         return length + 3;
      }
   }

   int encodeEmpty(byte[] data, int pos, Variant variant){
      if(variant.isNull()){
         return this.writeNull(data, pos, variant);
      } else{
         // A nonzero special type is the whole value in one byte.
         data[pos] = (byte)Packer.specialType(variant);
         if(data[pos] != 0){
            return 1;
         } else{
            String string = variant.getString();
            int length = string.length();
            // Character count picks the first form. When encode returns true, the result goes to
            // writeLongString, which decides again by encoded length.
            if(length > super.valueLength){
               if(((Cursor)super.cursor).bufferBlobs){
                  if(((Cursor)super.cursor).encoder.encode(string, super.blobBuffer, 0, super.blobBuffer == null ? 0 : super.blobBuffer.length, false)){
                     super.blobBuffer = ((Cursor)super.cursor).encoder.getBytes();
                  }

                  length = ((Cursor)super.cursor).encoder._available();
                  super.buffer = super.blobBuffer;
                  super.limit = length;
                  super.start = 0;
                  Packer.putBlobHeader(data, pos, length);
                  return 5;
               } else{
                  ((Cursor)super.cursor).encoder.encode(string, null, 0, 0, false);
                  ((Cursor)super.cursor).encoder._available();
                  return super.cursor.writeBlob(data, pos, super.position, ((Cursor)super.cursor).encoder);
               }
            } else if(length > 31){
               if(((Cursor)super.cursor).encoder.encode(string, data, pos + 3, super.valueLength, false)){
                  return this.writeLongString(data, pos);
               } else{
                  length = ((Cursor)super.cursor).encoder._available();
                  data[pos++] = 16;
                  data[pos++] = (byte)(length >> 8);
                  data[pos++] = (byte)length;
                  return length + 3;
               }
            } else if(((Cursor)super.cursor).encoder.encode(string, data, pos + 1, 31, false)){
               return this.writeLongString(data, pos);
            } else{
               length = ((Cursor)super.cursor).encoder._available();
               // Up to 31 encoded bytes fit in the low five bits, so 10 bytes give the header 32 |
               // 10 = 42.
               data[pos] = (byte)(32 | length);
               return length + 1;
            }
         }
      }
   }

   Locale getLocale(){
      return this.locale;
   }

   boolean supportsLocale(){
      return true;
   }

   LocalizedStringEncoder(int size, Locale locale){
      super(size);
      this.locale = locale;
      if(!DataStore.isLocaleSupported(locale)){
         super.flags &= ~4;
      }

   }
}
