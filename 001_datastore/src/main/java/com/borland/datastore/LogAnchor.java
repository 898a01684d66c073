package com.borland.datastore;

/**
 * The log anchor record (AnchorFile keeps two copies, AnchorCodec encodes it): where recovery starts and which
 * log files are in use.
 */
class LogAnchor {
  /** 0 opens the anchor file without reading it (AnchorFile). */
  int version;
  /** Raised on every write; the copy with the higher sequence is the current one. */
  int sequence;
  /** Size of one anchor copy (one block of the anchor file). */
  int pageSize;
  /** Set when one copy could not be read. */
  boolean damaged;
  /** Block size of the log files. */
  int logBlockSize;
  /** Stamp of the store file the log belongs to; written into every log block header. */
  long fileId;
  /** Number of the oldest log file still needed. */
  int firstLog;
  /** Number of the log file written to. */
  int lastLog;
  /** LSN recovery starts from (log file number << 32 | offset). */
  long checkpoint;
  /** LSN of the log end at the last anchor write. */
  long endPosition;
  /** True when the store was closed cleanly: nothing to recover. */
  boolean clean;

  /**
   * pageSize and damaged are not copied, so the target keeps its own block size and its
   * read-failure flag.
   */
  final void copyFrom(LogAnchor other) {
    version = other.version;
    sequence = other.sequence;
    logBlockSize = other.logBlockSize;
    fileId = other.fileId;
    firstLog = other.firstLog;
    lastLog = other.lastLog;
    checkpoint = other.checkpoint;
    endPosition = other.endPosition;
    clean = other.clean;
  }
}
