/*
 * Defines the store engine's numeric error codes and a set of package-private helpers, each of
 * which formats a message and throws a DataStoreException with the matching code. Every helper
 * goes through throwCode, so each one raises this same type and no helper builds its own
 * exception. Callers use a helper in place of a throw statement. The helpers return void, so the
 * compiler does not treat such a call as ending the method, and a caller that needs a value
 * afterwards still has to write its own return or throw.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

/**
 * The exception type of the store engine. The store block is <b><em>5xxx</em></b> numbers; each
 * static method below always throws.
 */
public class DataStoreException
    extends DataSetException {

  /**
   * The codes run from 5000 to 5027 with no gaps. Each one is passed unchanged to DataSetException
   * as the error code that handlers compare against.
   */
  public static final int NOT_OPEN = 5000;
  public static final int TABLE_NOT_FOUND = 5001;
  public static final int TABLE_EXISTS = 5002;
  public static final int FILE_EXISTS = 5003;
  public static final int STREAM_IN_USE = 5004;
  public static final int ACCESS_DENIED = 5005;
  public static final int BAD_BLOCK_READ = 5006;
  public static final int BAD_BLOCK_WRITE = 5007;
  public static final int BLOCK_SIZE_MISMATCH = 5008;
  public static final int INVALID_PATTERN = 5009;
  public static final int DUPLICATES = 5010;
  public static final int INSERT_FAILED = 5011;
  public static final int ROW_NOT_FOUND = 5012;
  public static final int ROW_TOO_LARGE = 5013;
  public static final int OPERATION_IN_PROGRESS = 5014;
  public static final int RESTRUCTURE_CONFLICT = 5015;
  public static final int LOAD_CANCELED = 5016;
  public static final int LOAD_FAILED = 5017;
  public static final int TYPE_MISMATCH = 5018;
  public static final int NARROWING_CONVERSION = 5019;
  public static final int UNMAPPED_COLUMN = 5020;
  public static final int VERIFY_FAILED = 5021;
  public static final int FILE_NOT_FOUND = 5022;
  public static final int INVALID_STORE_FILE = 5023;
  public static final int INVALID_BLOCK_SIZE = 5024;
  public static final int READ_ONLY = 5025;
  public static final int STREAM_NOT_FOUND = 5026;
  public static final int CONNECTION_OPEN = 5027;

  /**
   * The only constructor, and the only public way in: the code and message are handed to
   * DataSetException as given.
   */
  public DataStoreException(int errorCode, String message) {
    super(errorCode, message);
  }

  /**
   * Every helper below ends here, so the type of the thrown exception is decided in this one
   * place.
   */
  static final void throwCode(int errorCode, String message) {
    throw new DataStoreException(errorCode, message);
  }

  static final void throwNotOpen() {
    throwCode(NOT_OPEN, "The store connection is not open");
  }
  static final void connectionOpen() {
    throwCode(CONNECTION_OPEN, "The setting cannot change while the connection is open");
  }
  /**
   * Names are joined into the message as given, so a null name prints as "null", as in "Table null
   * not found".
   */
  static final void tableNotFound(String name) {
    throwCode(TABLE_NOT_FOUND, "Table " + name + " not found");
  }
  static final void tableExists(String name) {
    throwCode(TABLE_EXISTS, "Table " + name + " already exists");
  }
  static final void fileExists(String name) {
    throwCode(FILE_EXISTS, "File stream " + name + " already exists");
  }
  static final void streamNotFound(String name) {
    throwCode(STREAM_NOT_FOUND, "File stream " + name + " not found");
  }
  static final void streamInUse(String name) {
    throwCode(STREAM_IN_USE, "Stream " + name + " is in use");
  }
  /**
   * kind is 89 for reading, 90 for writing, 91 for deleting.
   */
  static final void accessDenied(int kind, String name) {
    // Any kind other than 89, 90 or 91 falls through to "access". For example, accessDenied(0,
    // "x") throws "No right to access x".
    String what = kind == 89 ? "read" : kind == 90 ? "write" : kind == 91 ? "delete" : "access";
    throwCode(ACCESS_DENIED, "No right to " + what + " " + name);
  }
  static final void badBlockRead(String fileName) {
    throwCode(BAD_BLOCK_READ, "A block of " + fileName + " could not be read");
  }
  static final void badBlockWrite(String fileName) {
    throwCode(BAD_BLOCK_WRITE, "A block of " + fileName + " could not be written");
  }
  static final void blockSizeMismatch(String fileName, String otherName) {
    throwCode(BLOCK_SIZE_MISMATCH, "The block sizes of " + fileName + " and " + otherName + " differ");
  }
  static final void invalidPattern(String pattern, int position) {
    // For example, invalidPattern("a[b", 1) throws "Invalid pattern a[b at position 1".
    throwCode(INVALID_PATTERN, "Invalid pattern " + pattern + " at position " + position);
  }
  static final void throwDuplicates() {
    throwCode(DUPLICATES, "Duplicate key in a unique index");
  }
  /**
   * This reports the same cause as throwDuplicates, but under INSERT_FAILED (5011) rather than
   * DUPLICATES (5010), so a handler can tell a failed insert apart from other duplicate-key
   * errors.
   */
  static final void insertFailed() {
    throwCode(INSERT_FAILED, "The row could not be inserted: duplicate key in a unique index");
  }
  static final void rowNotFound(long row) {
    throwCode(ROW_NOT_FOUND, "Row " + row + " not found");
  }
  static final void rowTooLarge() {
    throwCode(ROW_TOO_LARGE, "The row is too large for the block size");
  }
  static final void operationInProgress() {
    throwCode(OPERATION_IN_PROGRESS, "Another operation is in progress");
  }
  static final void restructureConflict() {
    throwCode(RESTRUCTURE_CONFLICT, "The table is being restructured by another data set");
  }
  static final void loadCanceled() {
    throwCode(LOAD_CANCELED, "The load was canceled");
  }
  /**
   * Unlike the fixed-text helpers, loadFailed, typeMismatch and narrowingConversion throw the
   * caller's message unchanged.
   */
  static final void loadFailed(String message) {
    throwCode(LOAD_FAILED, message);
  }
  static final void typeMismatch(String message) {
    throwCode(TYPE_MISMATCH, message);
  }
  static final void narrowingConversion(String message) {
    throwCode(NARROWING_CONVERSION, message);
  }
  static final void unmappedColumn(Column column) {
    // A null column is checked before getColumnName is called, so it gives "Column null has no
    // counterpart in the table" instead of a NullPointerException.
    throwCode(UNMAPPED_COLUMN, "Column " + (column == null ? null : column.getColumnName())
              + " has no counterpart in the table");
  }
  static final void throwVerifyFailed() {
    throwCode(VERIFY_FAILED, "The store failed verification");
  }
  static final void fileNotFound(String fileName) {
    throwCode(FILE_NOT_FOUND, "The store file " + fileName + " does not exist");
  }
  static final void invalidStoreFile(String fileName) {
    throwCode(INVALID_STORE_FILE, fileName + " is not a store file");
  }
  static final void invalidBlockSize(String fileName, int blockSize) {
    // The block size is printed in decimal beside the file name. For example,
    // invalidBlockSize("s.jds", 3) throws "Invalid block size 3 in s.jds".
    throwCode(INVALID_BLOCK_SIZE, "Invalid block size " + blockSize + " in " + fileName);
  }
}
