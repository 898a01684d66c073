/*
 * Holds transaction-manager settings and log header values, with setters that normalize input and
 * set modified only on a real change. Each setter treats its field's unset marker specially: an
 * unset old value always accepts the new one, while an unset new value is ignored. The marker is
 * null for strings, -1 for flags and 0 for sizes.
 */
package com.borland.datastore;

import java.sql.Timestamp;

class TxState implements Cloneable {
  String aLogDir;
  String ownerName;
  long startTime;
  long endTime;
  int flagM;
  int flagD;
  long createdAt;
  long committedAt;
  int checkFrequency;
  int logBlockSize;
  int maxOpenLogs;
  int maxLogSize;
  boolean readOnly;
  boolean closed;
  boolean modified;
  int flagB;
  long lastAccess;
  long checkedAt;
  /** 1 disables the transaction manager; 0 (or any other value) enables it. */
  int enabledState;
  /** 1 when commits are not forced to disk. */
  int softCommit;
  /** 1 when the status log (StreamErrorListener) is kept. */
  int recordStatus;

  // The log header view read and written by TxBlockStore.readHeader/writeHeader.
  int mode;
  long logId;
  long position;
  long endPosition;
  long initialPosition;
  int firstIndex;
  int lastIndex;
  int activeIndex;
  int count;
  int primaryState;
  int mirrorState;
  boolean hasNames;
  String primaryName;
  String mirrorName;

  final boolean isRecordStatus() {
    return recordStatus == 1;
  }

  private static final String formatTime(long value) {
    return new Timestamp(value).toString();
  }

  final String getStartTime() {
    return formatTime(startTime);
  }

  final String getEndTime() {
    return formatTime(endTime);
  }

  final void setOwnerName(String value) {
    // A case-insensitive difference is also required, so replacing "Log" with "LOG" changes
    // nothing.
    if (isStringChanged(ownerName, value) && (ownerName == null || !ownerName.equalsIgnoreCase(value))) {
      ownerName = value;
      modified = true;
    }
  }

  final void setALogDir(String value) {
    if (isStringChanged(aLogDir, value) && (aLogDir == null || !aLogDir.equalsIgnoreCase(value))) {
      aLogDir = value;
      modified = true;
    }
  }

  private final boolean isStringChanged(String oldValue, String newValue) {
    if (oldValue == null)
      return true;
    if (newValue == null)
      return false;
    // Reference inequality; equal text in distinct objects passes here and is caught by the
    // caller's case-insensitive check.
    return oldValue != newValue;
  }

  final void setFlagM(int value) {
    if (isChangedFromUnset(flagM, value)) {
      // Any nonzero value is stored as 1, whereas setFlagD and setFlagB store only 1 as 1 and
      // anything else as 0.
      flagM = value == 0 ? 0 : 1;
      modified = true;
    }
  }

  final boolean isFlagDSet() {
    return flagD == 1;
  }

  final void setFlagD(int value) {
    if (isChangedFromUnset(flagD, value)) {
      flagD = value == 1 ? 1 : 0;
      modified = true;
    }
  }

  final void setFlagB(int value) {
    if (isChangedFromUnset(flagB, value)) {
      flagB = value == 1 ? 1 : 0;
      modified = true;
    }
  }

  private final boolean isChangedFromUnset(int oldValue, int newValue) {
    if (oldValue == -1)
      return true;
    if (newValue == -1)
      return false;
    return oldValue != newValue;
  }

  final void setCheckFrequency(int value) {
    if (isChangedFromZero(checkFrequency, value)) {
      if (value < TxManager.MIN_CHECK_FREQUENCY || value > Integer.MAX_VALUE)
        value = TxManager.DEFAULT_CHECK_FREQUENCY;
      checkFrequency = value;
      modified = true;
    }
  }

  final void setLogBlockSize(int value) {
    if (isChangedFromZero(logBlockSize, value)) {
      // Sizes outside 4096..16384 fall back to 4096, e.g. 2048 becomes 4096.
      if (!isValidLogBlockSize(value))
        value = 4096;
      logBlockSize = value;
      modified = true;
    }
  }

  static final boolean isValidLogBlockSize(int value) {
    return value >= 4096 && value <= 16384;
  }

  final void setMaxOpenLogs(int value) {
    if (isChangedFromZero(maxOpenLogs, value)) {
      if (value < TxManager.MIN_OPEN_LOGS || value > TxManager.MAX_OPEN_LOGS)
        value = TxManager.DEFAULT_OPEN_LOGS;
      maxOpenLogs = value;
      modified = true;
    }
  }

  final void setMaxLogSize(int value) {
    if (isChangedFromZero(maxLogSize, value)) {
      // Only a lower bound is checked; larger sizes are kept.
      if (value < TxManager.MIN_LOG_SIZE)
        value = TxManager.DEFAULT_LOG_SIZE;
      maxLogSize = value;
      modified = true;
    }
  }

  private final boolean isChangedFromZero(int oldValue, int newValue) {
    if (oldValue == 0)
      return true;
    if (newValue == 0)
      return false;
    return oldValue != newValue;
  }

  final long getLatestTime() {
    // The more recent of creation and commit time.
    return committedAt > createdAt ? committedAt : createdAt;
  }

  final TxState copy() {
    try {
      // Shallow field copy; the class implements Cloneable, so the null path is not reached.
      return (TxState)clone();
    }
    catch (CloneNotSupportedException ignored) {
      return null;
    }
  }

  TxState() {
    // flagM starts at 0 rather than -1, so setFlagM(0) leaves modified false, while flagD and
    // flagB start unset and accept any first value.
    flagM = 0;
    flagD = -1;
    flagB = -1;
  }
}
