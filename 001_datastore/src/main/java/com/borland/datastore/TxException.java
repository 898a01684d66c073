package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * This is the exception type for the transactional persistence layer.
 * The transaction block is <b><em>6xxx</em></b> numbers.
 */
public class TxException
    extends DataSetException {
  /** First code of the transaction error block. */
  private static final int TX_ERROR_BASE = 6000;
  /**
   * Each code is passed as the DataSetException error code, so changing a value changes what
   * callers compare against; all codes stay in the 6xxx block.
   */
  public static final int LOG_EXISTS = 6000;
  public static final int NEED_A_LOGDIR=6003;
  public static final int LOGDIR_MISMATCH=6004;
  public static final int AMBIGUOUS_LOGDIR=6005;
  public static final int INVALID_ANCHOR_LENGTH=6006;
  public static final int INVALID_ANCHOR_FILE=6007;
  public static final int BIRTHSTAMP_MISMATCH=6008;
  public static final int ANCHOR_TOO_OLD=6009;
  public static final int TOO_MANY_OPEN_FILES=6010;
  public static final int INVALID_USER_NAME=6011;

  public static final int NOT_TRANSACTIONAL=6014;
  public static final int INVALID_LSN=6015;
  public static final int MISSING_LOG_FILE=6016;
  public static final int MISSING_CHECKPOINT_FILE=6017;
  public static final int TX_MANAGER_INUSE=6018;

  /**
   * Shared by throwTxRequired and throwTxRequiredState, which differ only in the bundle message
   * used.
   */
  public static final int TX_REQUIRED=6020;

  public static final int TX_NOT_ALLOWED=6021;

  public static final int RECOVERY_DENIED=6022;

  static final int BAD_TX_STATE=6023;

  /**
   * The exception code used to indicate a lock timeout.
   */
  public static final int LOCK_TIMEOUT = 6024;

  /**
   * The exception code used to indicate an attempt to open a log file older
   * than the current one.
   */
  public static final int OLD_LOG = 6025;

  /**
   * A lock timeout exception occurred on a row.
   */
  public static final int ROW_LOCK_TIMEOUT = 6026;

  /**
   * An XA transaction is active.
   */
  public static final int XA_ACTIVE = 6027;

  /**
   * A deadlock was detected.
   */
  public static final int DEADLOCK = 6028;

  /**
   * The transaction context passed along with a row lock timeout.
   */
  TxContext transaction;
  /**
   * The log ID passed along with a row lock timeout.
   */
  long lsn;

  /**
   * Message arguments go in the order file, first thread, second thread, message.
   */
  static final void throwDeadlock(String file, String thd1, String thd2, String msg) {
    throwCode(TxException.DEADLOCK,Res.bundle.format(73,new String[] {file,thd1,thd2,msg}));
  }

  static final void throwXaActive() {
    throwCode(TxException.XA_ACTIVE,Res.bundle.getString(111));
  }

  /**
   * Both IDs are shown in hex in the message.
   */
  static final void throwOldLog(String name, long suppliedId, long currId) {
    throwCode(TxException.OLD_LOG, Res.bundle.format(75, name, Long.toHexString(suppliedId), Long.toHexString(currId)));
  }

  /**
   * This is the only thrower that also fills the transaction and lsn fields; the log ID also
   * appears in decimal in the message.
   */
  static final void throwRowLockTimeout(String table, String op, String index, TxContext ctx, long logId) {
    throwWithContext(TxException.ROW_LOCK_TIMEOUT, Res.bundle.format(74, new String[] { table, op, index, Long.toString(logId) }), ctx, logId);
  }

  static final void throwLockTimeout(String txName, String file, String thd) {
    throwCode(TxException.LOCK_TIMEOUT, Res.bundle.format(72, txName, file, thd));
  }

  static final void throwTxManagerInUse(String db) {
    throwCode(TxException.TX_MANAGER_INUSE,Res.bundle.format(71, db));
  }
  static final void throwRecoveryDenied(String db) {
    throwCode(TxException.RECOVERY_DENIED,Res.bundle.format(69, db));
  }
  static final void throwTxNotAllowed(String db) {
    throwCode(TxException.TX_NOT_ALLOWED,Res.bundle.format(68, db));
  }
  static final void throwTxRequired(String msg) {
    throwCode(TxException.TX_REQUIRED,Res.bundle.format(67, msg));
  }
  static final void throwTxRequiredState(String msg) {
    throwCode(TxException.TX_REQUIRED,Res.bundle.format(66, msg));
  }

  static final void throwMissingCheckpointFile(String file) {
    throwCode(TxException.MISSING_CHECKPOINT_FILE,Res.bundle.format(63, file));
  }

  static final void throwMissingLogFile(String file) {
    throwCode(TxException.MISSING_LOG_FILE,Res.bundle.format(64, file));
  }
  /**
   * The LSN is shown in hex, after the type.
   */
  static final void throwInvalidLsn(String type, long lsn) {
    throwCode(TxException.INVALID_LSN,Res.bundle.format(62,
                                                   type,Long.toHexString(lsn)));
  }

  static final void throwNotTransactional(String file, String dbName) {
    throwCode(TxException.NOT_TRANSACTIONAL,Res.bundle.format(61, file,dbName));
  }

  /**
   * Invalid user name.
   * @param user the rejected user name
   */
  static final void throwInvalidUserName(String user ) {
    throwCode(TxException.INVALID_USER_NAME,Res.bundle.format(60, user));
  }

  static final void throwTooManyOpenFiles(String msg) {
    throwCode(TxException.TOO_MANY_OPEN_FILES,Res.bundle.format(59,msg));
  }
  static final void throwAnchorTooOld(String file, String file2)  {
    throwCode(TxException.ANCHOR_TOO_OLD,Res.bundle.format(58, file2));
  }

  /**
   * The four values are formatted in the order given.
   */
  static final void throwBirthstampMismatch(String id, String state, String id2, String state2)  {
    throwCode(TxException.BIRTHSTAMP_MISMATCH,Res.bundle.format(57,
                                                       new String[] {id,state,id2,state2}));
  }

  /**
   * Shares bundle message 55 with throwInvalidAnchorLengthValue, which also supplies the length in
   * decimal.
   */
  static final void throwInvalidAnchorLength(String ref)  {
    throwCode(TxException.INVALID_ANCHOR_LENGTH,Res.bundle.format(55,ref));
  }
  static final void throwInvalidAnchorLengthValue(String file, int len)  {
    throwCode(TxException.INVALID_ANCHOR_LENGTH,Res.bundle.format(55,
                                                             file,Integer.toString(len)));
  }
  /**
   * Message arguments go in the order database name, first directory, second directory.
   */
  static final void throwAmbiguousLogDir(String dbName, String dir1, String dir2)  {
    throwCode(TxException.AMBIGUOUS_LOGDIR,Res.bundle.format(52,
                                                             dbName,dir1,dir2));
  }
  static final void throwNeedLogDir(String fileName)  {
    throwCode(TxException.NEED_A_LOGDIR,Res.bundle.format(54, fileName));
  }

  static final void throwLogDirMismatch(String dbName)  {
    throwCode(TxException.LOGDIR_MISMATCH,Res.bundle.format(53, dbName));
  }

  static final void throwLogExists(String file)  {
    throwCode(TxException.LOG_EXISTS,Res.bundle.format(51, file));
  }

  /**
   * Throws an exception with an associated transaction and log ID.
   * This will set those two properties in the exception prior to throwing it.
   * @param txStatus the error code
   * @param msg initial detail message for the exception.
   * @param ctx the transaction
   * @param logId the log ID
   */
  private static final void throwWithContext(int txStatus, String msg, TxContext ctx, long logId) {
    // Fields are set before the throw so the catching code can read the transaction and log ID
    // from the exception.
    TxException e = new TxException(txStatus,msg);
    e.transaction = ctx;
    e.lsn = logId;
    throw e;
  }

  /**
   * Always throws. Because the return type is void, callers that must return a value after calling
   * a thrower still need their own return or throw for the compiler.
   */
  private static final void throwCode(int txStatus, String msg) {
    throw new TxException(txStatus,msg);
  }

  /**
   * Keeps the causing exception as part of the DataSetException.
   */
  TxException(int errorCode, String message, Exception info) {
    super(errorCode, message, info);
  }

  TxException(int errorCode, String message) {
    super(errorCode, message);
  }
}
