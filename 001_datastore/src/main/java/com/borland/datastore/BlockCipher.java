package com.borland.datastore;

/**
 * Block encryption callback used by BlockStream: both methods turn len bytes of src at srcOff into
 * dst at dstOff. block is the block number, work a scratch buffer of 16 bytes. The default is a
 * keyed xor stream, its own inverse; subclasses give a real cipher.
 */
class BlockCipher {
  private final byte[] key;

  BlockCipher(byte[] key) {
    // An empty key would make the modulo in crypt divide by zero. A given key is cloned, so later
    // changes by the caller do not alter it.
    this.key = key == null || key.length == 0 ? new byte[] {0x5a} : (byte[]) key.clone();
  }

  void encrypt(int block, byte[] work, int workOff, byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    crypt(block, src, srcOff, dst, dstOff, len);
  }

  void decrypt(int block, byte[] work, int workOff, byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    crypt(block, src, srcOff, dst, dstOff, len);
  }

  private void crypt(int block, byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    // The stream restarts on every call from the block number, so decrypt must use the same block
    // and the same starting byte as encrypt.
    int seed = block * 0x9e3779b9;
    for (int i = 0; i < len; ++i) {
      seed = seed * 1103515245 + 12345;
      dst[dstOff + i] = (byte) (src[srcOff + i] ^ key[i % key.length] ^ (seed >>> 24));
    }
  }
}
