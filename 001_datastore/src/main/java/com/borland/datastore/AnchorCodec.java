/*
 * Lays the anchor's fields out at fixed offsets 1 to 49 of a block and stores a checksum of those
 * bytes at offset 50; decoding reads fields back only when the marker and checksum both match.
 * Byte 0 is neither written nor checked.
 */
package com.borland.datastore;

/**
 * Encodes the anchor record (LogAnchor) into an anchor block and back. A block without the marker
 * decodes as damaged.
 */
class AnchorCodec {
  private static final int MAGIC = 0x54784131;

  static final void encodeAnchor(byte[] buffer, LogAnchor anchor) {
    Packer.packInt(buffer, 1, MAGIC);
    Packer.packInt(buffer, 5, anchor.version);
    Packer.packInt(buffer, 9, anchor.sequence);
    Packer.packInt(buffer, 13, anchor.logBlockSize);
    Packer.packLong(buffer, 17, anchor.fileId);
    Packer.packInt(buffer, 25, anchor.firstLog);
    Packer.packInt(buffer, 29, anchor.lastLog);
    Packer.packLong(buffer, 33, anchor.checkpoint);
    Packer.packLong(buffer, 41, anchor.endPosition);
    buffer[49] = (byte) (anchor.clean ? 1 : 0);
    // The checksum must come last because it covers bytes 1 to 49, including the clean flag.
    Packer.packInt(buffer, 50, checksum(buffer));
  }

  static final void decodeAnchor(byte[] buffer, LogAnchor anchor) {
    // On a mismatch, the anchor's fields keep their previous values and only damaged is set.
    if (Packer.unpackInt(buffer, 1) != MAGIC || Packer.unpackInt(buffer, 50) != checksum(buffer)) {
      anchor.damaged = true;
      return;
    }
    anchor.version = Packer.unpackInt(buffer, 5);
    anchor.sequence = Packer.unpackInt(buffer, 9);
    anchor.logBlockSize = Packer.unpackInt(buffer, 13);
    anchor.fileId = Packer.unpackLong(buffer, 17);
    anchor.firstLog = Packer.unpackInt(buffer, 25);
    anchor.lastLog = Packer.unpackInt(buffer, 29);
    anchor.checkpoint = Packer.unpackLong(buffer, 33);
    anchor.endPosition = Packer.unpackLong(buffer, 41);
    anchor.clean = buffer[49] != 0;
  }

  private static final int checksum(byte[] buffer) {
    int sum = 17;
    // Bytes are added as signed values, and int overflow simply wraps.
    for (int i = 1; i < 50; ++i) {
      sum = sum * 31 + buffer[i];
    }
    return sum;
  }
}
