package com.borland.datastore;

/**
 * A lock request on one table or stream (its resource): the level asked for, whether it is
 * granted, and whether it was released. It is a LockTx, so TxContext queues it directly.
 */
class LockRequest extends LockTx {
  /** The locked table or stream: a TxContext, a name, or any object standing for it. */
  Object resource;
  int level;
  boolean granted;
  boolean released;

  LockRequest(Object resource, int tableFlags) {
    // A TxContext gives its table name and a String is the name itself; any other object leaves
    // storeName null, and the resource then stands for it.
    super(resource instanceof TxContext ? ((TxContext) resource).tableName
          : resource instanceof String ? (String) resource : null, tableFlags);
    this.resource = resource;
  }
}
