package com.borland.datastore.sql;

/**
 *  An interned string kept in a shared char buffer;
 *  range lookups are upper-case normalized
 *
 */
class InternedString {

  /** Special Cases */
  static final InternedString starType;

  static final InternedString booleanType;
  static final InternedString byteType;
  static final InternedString shortType;
  static final InternedString longType;
  static final InternedString bigIntType;
  static final InternedString bigDecimalType;
  static final InternedString inputStreamType;
  static final InternedString stringType;
  static final InternedString objectType;
  static final InternedString caseInsensitive;

  static final InternedString internalRow;

  /** Shared storage for the characters of all interned strings */
  static char[] chars;
  private static int charCount;

  /** Cached string value */
  String text;

  /** Starting offset of our string in 'chars' */
  int offset;

  /** Our length in chars */
  int length;

  /** 'next' link to next InternedString in bucket chain */
  InternedString next;

  private static final int INITIAL_CAPACITY = 65536;

  private static final int HASH_MASK = 16383;
  private static final int BUCKET_COUNT = HASH_MASK + 1;

  /** Scratch buffer for internRange() */
  static char[] scratch;

  private static InternedString buckets[];

  /**
   * Multiple-thread shared lock for both read-only and write-capable operations
   */
  static final InternedString lock = new InternedString();

  // -------------------------------------------------------------------------

  static {
    // Offsets into this buffer double as hash codes, so strings are appended and never moved
    // relative to one another.
    chars = new char[INITIAL_CAPACITY];
    // Grown in toUpperInto to twice the input count, since each char can yield at most two
    // upper-case chars.
    scratch = new char[20];
    buckets = new InternedString[BUCKET_COUNT];
    charCount = 0;

    // Every constant below is interned once here, so later lookups of the same spelling return
    // these instances.
    starType = intern("*");

    booleanType = intern("BOOLEAN");
    byteType = intern("BYTE");
    shortType = intern("SHORT");
    longType = intern("LONG");
    bigIntType = intern("BIGINT");
    bigDecimalType = intern("BIGDECIMAL");
    inputStreamType = intern("INPUTSTREAM");
    stringType = intern("STRING");
    objectType = intern("OBJECT");
    caseInsensitive = intern("CASEINSENSITIVE");

    internalRow = intern("INTERNALROW");
  }

  /**
   * Equal only to an object whose string form is
   * our cached text instance.
   */
  public boolean equals(Object o) {
    // Compares by identity: an interned string's toString() returns the one cached text, so equal
    // spellings share it.
    return (o != null && o.toString() == text);
  }

  public int hashCode() {
    // Each interned string has its own offset into 'chars', so the offset is a unique hash code.
    return offset;
  }

  public String toString() {
    // Strings added by range lookups have no text until first asked; it is built once and cached.
    if (text == null) {
      text = new String(chars, offset, length);
    }
    return text;
  }

  final char[] copyChars() {
    char[] dst = new char[length]; {
      copyCharsTo(dst, 0);
    }
    return dst;
  }

  final void copyCharsTo(char[] dst, int offset) {
    System.arraycopy(chars, this.offset, dst, offset, length);
  }

  /**
   * Writes the upper-cased range into 'scratch' and returns the new length, which may exceed
   * 'count' when a sharp s expands to "SS".
   */
  private static int toUpperInto(char[] chars, int offset, int count, boolean turkish) {

    //  Pre-condition is that the caller holds 'lock'
    if (count + count > scratch.length) {
      // Two slots per input char cover the worst case of every char expanding to two.
      scratch = new char[count + count];
    }

    char c;
    int len = -1;
    int i = offset - 1;
    int iEnd = i + count;

    if (turkish) {
      while (i < iEnd) {
        c = chars[++i];
        // In this mode 'i' maps to the dotted capital and dotless i to plain 'I', rather than what
        // Character.toUpperCase gives.
        if (turkish && (c == 'i')) {
          scratch[++len] = '\u0130'; // capital-dotted-i
        } else
        if (turkish && (c == '\u0131')) {
          scratch[++len] = 'I';
        } else
        if (c == '\u00DF') {
          //german double s conversion
          scratch[++len] = 'S';
          scratch[++len] = 'S';
        } else {
          scratch[++len] = Character.toUpperCase(c);
        }
      }
    }
    else {
      while (i < iEnd) {
        c = chars[++i];

        if (c == '\u00DF') {
          //german double s conversion
          scratch[++len] = 'S';
          scratch[++len] = 'S';
        } else {
          scratch[++len] = Character.toUpperCase(c);
        }
      }

    }
    return ++len;
  }

  /**
   * Interns the characters of 'str' unchanged and
   * caches 'str' as the text.
   */
  static InternedString intern(String str) {
    InternedString i = internChars(str.toCharArray());
    i.text = str;
    return i;
  }

  /**
   * Interns the upper-cased form of the given range.
   */
  static InternedString internRange(char[] src, int off, int len, boolean turkish, boolean create) {

    // Holding the lock across both calls keeps another thread from reusing 'scratch' between
    // upper-casing and lookup.
    synchronized (InternedString.lock) {
      len = toUpperInto(src, off, len, turkish);

      // 'scratch' is copied into 'chars' when added, so reusing it on the next call leaves the
      // stored string intact.
      return lookupOrAdd(scratch, 0, len, create);
    }
  }

  private static InternedString internChars(char[] buf) {
    return lookupOrAdd(buf, 0, buf.length, true);
  }

  /**
   * Finds the interned string for the given range,
   * adding it when 'create' is set.
   */
  static InternedString lookupOrAdd(char s[], int off, int len, boolean create) {

    synchronized (lock) {

      // The mask keeps the index in 0..16383 even when the hash overflows to a negative value.
      int bucketIndex = hashChars(s, off, len) & HASH_MASK;

      InternedString match = buckets[bucketIndex];

      // Length is checked first so sameChars never reads past the end of a shorter stored string.
      while (match != null && ( (match.length != len) || !sameChars(match.offset, s, off, len))) {
        match = match.next;
      }

      if (match == null && create) {
        match = new InternedString();
        match.offset = charCount;
        match.length = len;
        // New entries go to the head of the bucket chain.
        match.next = buckets[bucketIndex];
        buckets[bucketIndex] = match;

        // Grow the shared char buffer
        while ( (charCount + len) > chars.length) {
          char newChars[] = new char[chars.length * 2];
          System.arraycopy(chars, 0, newChars, 0, chars.length);
          chars = newChars;
        }

        System.arraycopy(s, off, chars, charCount, len);
        charCount += len;
        if (len == 0) {
          // Keep offsets, and so hash codes, distinct
          charCount++;
        }
      }

      return match;
    }
  }

  private static boolean sameChars(int thisOffset, char[] chars, int offset, int count) {
    int i = 0;
    while (i < count && InternedString.chars[thisOffset + i] == chars[offset + i]) {
      i++;
    }
    return i == count;
  }

  private int hash() {
    return hashChars(chars, offset, length);
  }

  private static int hashChars(char[] buf, int offset, int len) {

    int h = 0;
    int i = 0;

    while (i < len) {
      // Multiply-and-add hash; int overflow wraps silently and the result is masked by the caller.
      h = ( (h * 1664525) + buf[offset + i]);
      i++;
    }

    return h;
  }

}
