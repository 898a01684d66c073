/*
 * Turns string Variants into row bytes and back, choosing a form by length. Nulls and special
 * values take one byte; up to 31 characters use a one-byte header of 32 or'd with the byte count;
 * longer strings that fit valueLength use 16 plus a two-byte length; anything longer becomes a
 * blob, either buffered on the codec or written through cursor.writeBlob. With FLAG_RAW set,
 * strings take the order-keeping key form. writeValue reads a stored value back into a Variant,
 * and the length methods recognise the key form by its first byte before deferring to
 * BlobColumnCodec. A true result from the cursor's encoder is taken to mean the bytes did not fit
 * in the room given.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

class LocalizedStringEncoder extends BlobColumnCodec{
   /**
    * Reported by getLocale. The constructor clears flag bit 4 when DataStore does not support this
    * locale.
    */
   Locale locale;

   /**
    * Reads the value at pos into variant and returns the bytes it takes. After readInto parses the
    * header: bit 128 means a one-byte value; header bits 120 equal to 8 read a string straight
    * from the page; any other header decodes size bytes with the cursor's decoder.
    */
   int writeValue(int pos, Variant variant){
      if(this.page.readAt(pos) == KEY_FORM){
         return this.readKey(pos, variant);
      }
      int start = pos;
      pos = this.readInto(pos, variant);
      if((this.header & 128) != 0){
         return 1;
      } else if((this.header & 120) == 8){
         variant.setString(this.readString(this.page.data, this.page.offset));
         return pos - start;
      } else{
         this.page.writeAt(pos, super.size);
         super.cursor.decoder.decode(this.page.data, this.page.offset, super.size);
         variant.setString(super.cursor.decoder.getDecodedString());
         return super.size + (pos - start);
      }
   }

   /**
    * Called when encode did not fit. If the encoder holds more than valueLength bytes, the value
    * goes out as a blob: buffered (5-byte header, the encoder's buffer kept) or through writeBlob.
    * Otherwise it is written inline, so 300 bytes become 16, 1, 44 and the bytes, returning 303.
    */
   private final int writeLongString(byte[] data, int pos){
      int length = super.cursor.encoder._available();
      if(length > super.valueLength){
         if(super.cursor.bufferBlobs){
            super.buffer = super.cursor.encoder.takeBuffer();
            super.start = 0;
            super.limit = super.buffer.length;
            Packer.putBlobHeader(data, pos, length);
            return 5;
         } else{
            return super.cursor.writeBlob(data, pos, super.position, super.cursor.encoder);
         }
      } else{
         data[pos++] = 16;
         data[pos++] = (byte)(length >> 8);
         data[pos++] = (byte)length;
         super.cursor.encoder._read(data, pos, length);
         return length + 3;
      }
   }

   /**
    * The length test counts characters, while the forms count encoded bytes, so a string that
    * passes a character test can still spill into writeLongString. For example, "abc" encoded as 3
    * bytes gets header 32 | 3 = 35 and returns 4.
    */
   int encodeVariant(byte[] data, int pos, Variant variant){
      if(variant.isNull()){
         return this.writeNull(data, pos, variant);
      } else{
         data[pos] = (byte)Packer.specialType(variant);
         if(data[pos] != 0){
            return 1;
         } else{
            String string = variant.getString();
            if((super.flags & FLAG_RAW) != 0){
               return this.writeKey(data, pos, string);
            }
            int length = string.length();
            if(length > super.valueLength){
               if(super.cursor.bufferBlobs){
                  // The old blobBuffer is offered for reuse; a true result means the encoder
                  // needed its own buffer, which is then kept as the new blobBuffer.
                  if(super.cursor.encoder.encode(string, super.blobBuffer, 0, super.blobBuffer == null ? 0 : super.blobBuffer.length, false)){
                     super.blobBuffer = super.cursor.encoder.takeBuffer();
                  }

                  length = super.cursor.encoder._available();
                  super.buffer = super.blobBuffer;
                  super.limit = length;
                  super.start = 0;
                  Packer.putBlobHeader(data, pos, length);
                  return 5;
               } else{
                  // With no target array, the whole encoding stays in the encoder for writeBlob to
                  // drain.
                  super.cursor.encoder.encode(string, null, 0, 0, false);
                  super.cursor.encoder._available();
                  return super.cursor.writeBlob(data, pos, super.position, super.cursor.encoder);
               }
            } else if(length > 31){
               if(super.cursor.encoder.encode(string, data, pos + 3, super.valueLength, false)){
                  return this.writeLongString(data, pos);
               } else{
                  length = super.cursor.encoder._available();
                  data[pos++] = 16;
                  data[pos++] = (byte)(length >> 8);
                  data[pos++] = (byte)length;
                  return length + 3;
               }
            } else if(super.cursor.encoder.encode(string, data, pos + 1, 31, false)){
               return this.writeLongString(data, pos);
            } else{
               length = super.cursor.encoder._available();
               data[pos] = (byte)(32 | length);
               return length + 1;
            }
         }
      }
   }

   /**
    * The key form (FLAG_RAW) keeps the bytewise order of the strings: KEY_FORM, the encoded
    * characters, then the null terminator of an indexed string (one 0, or 0 0 after the wide
    * marker 0xff), at most valueLength + 2 bytes in all: a longer string keeps as many of its
    * first characters as fit.
    */
   static final int KEY_FORM = 0x40;

   /**
    * Room is valueLength - 1 bytes but never below 2. If the encoding does not fit, it retries
    * with at most that many characters, and one fewer each time. For example, valueLength 10 and a
    * 20-character string retry with 9, then 8 and so on until the bytes fit.
    */
   private final int writeKey(byte[] data, int pos, String string){
      StringEncoder encoder = super.cursor.encoder;
      data[pos] = KEY_FORM;
      int max = Math.max(super.valueLength - 1, 2);
      if(encoder.encode(string, data, pos + 1, max, true)){
         return this.writeKey(data, pos, string.substring(0, Math.min(string.length() - 1, max)));
      }
      return encoder._available() + 1;
   }

   // the length of the key form at pos, read through get (the page or a byte array)
   private static int keyLength(java.util.function.IntUnaryOperator get, int pos){
      int i = pos + 1;
      boolean wide = false;
      while(true){
         int b = get.applyAsInt(i);
         if(!wide && b == 0xff){
            wide = true;
         } else if(!wide && b == 0){
            return i + 1 - pos;
         } else if(wide && b == 0 && get.applyAsInt(i + 1) == 0){
            return i + 2 - pos;
         } else if(wide){
            ++i;
         }
         ++i;
      }
   }

   /**
    * writeAt points page.data and page.offset at the bytes after the marker. Only length - 2 bytes
    * are decoded, leaving out the marker and the last terminator byte, and trailing zero
    * characters are trimmed off the string. Returns the full key length, marker included.
    */
   private final int readKey(int pos, Variant variant){
      int length = keyLength(this.page::readAt, pos);
      this.header = KEY_FORM;
      this.size = length - 1;
      this.page.writeAt(pos + 1, length - 1);
      StringDecoder decoder = super.cursor.decoder;
      decoder.initDecoder();
      decoder.decode(this.page.data, this.page.offset, length - 2);
      String value = decoder.getDecodedString();
      int end = value.length();
      while(end > 0 && value.charAt(end - 1) == 0){
         --end;
      }
      variant.setString(value.substring(0, end));
      return length;
   }

   int getLengthAt(int rowPos){
      if(this.page.readAt(rowPos) == KEY_FORM){
         return keyLength(this.page::readAt, rowPos);
      }
      return super.getLengthAt(rowPos);
   }

   int getEncodedLength(byte[] buff, int pos){
      if(buff[pos] == KEY_FORM){
         return keyLength(i -> buff[i] & 255, pos);
      }
      return super.getEncodedLength(buff, pos);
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
