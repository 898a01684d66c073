package com.borland.datastore;

import com.borland.datastore.javax.sql.XAItem;

/**
 * Access to XA related internals of a connection.
 */
public class XAHelp {
  /**
   * @return starting LSN of the connection
   */
  public static final long getStartLsn(DataStoreConnection base) {
    return base.transaction.firstPosition;
  }

  /**
   * Sets the XA listener if it isn't null.
   */
  public static final void setXAListener(DataStoreConnection basis, XAItem item) {
    // A null item leaves the current listener in place.
    if (item != null)
      basis.xaListener = item;

    return;
  }
  /**
   * Writes an XA record to the connection's log.
   * @param xaHeader encoded XA data
   * @param logId passed on to the connection
   */
  public static final boolean logXA(DataStoreConnection basis, byte[] xaHeader, int logId) {
    return basis.logXA(xaHeader,logId);
  }

  public static final Object getXAList(DataStoreConnection basis) {
    // Returns whatever the connection's XA manager holds, untyped.
    return basis.getXAList();
  }

}
