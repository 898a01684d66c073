// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * The unchecked exception of the library and the base of the store's exceptions. The static
 * helpers always throw.
 */
public class DataSetException extends RuntimeException {
  static final int IO_ERROR = 1;
  static final int CHAINED = 2;
  static final int INVALID_CLASS = 3;
  static final int READ_ONLY_STORE = 4;
  static final int TYPE_MISMATCH = 5;
  static final int DUPLICATE_KEY = 6;
  static final int INVALID_DEFAULT = 7;

  private final int errorCode;

  public DataSetException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DataSetException(int errorCode, String message, Exception cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public static void IOException(java.io.IOException e) {
    throw new DataSetException(IO_ERROR, e.getMessage(), e);
  }

  /** Rethrows a DataSetException unchanged and wraps anything else, keeping it as the cause. */
  public static void throwExceptionChain(Throwable t) {
    if (t instanceof DataSetException) {
      throw (DataSetException) t;
    }
    DataSetException e = new DataSetException(CHAINED, t.toString());
    e.initCause(t);
    throw e;
  }

  public static void invalidClass(Class<?> valueClass) {
    throw new DataSetException(INVALID_CLASS, "Value is not of class " + valueClass.getName());
  }

  public static void readOnlyStore(String storeName) {
    throw new DataSetException(READ_ONLY_STORE, "Store " + storeName + " is read-only");
  }
}
