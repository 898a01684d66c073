package com.borland.datastore;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The lock manager of one store: one TxContext per locked table or stream (by name, flags and
 * id), and one LockContext per TxContext for the lock-taking wrappers.
 */
class LockManager {
  final DataStore store;
  private final ArrayList contexts = new ArrayList();
  private final IdentityHashMap byResource = new IdentityHashMap();
  private final IdentityHashMap wrappers = new IdentityHashMap();

  LockManager(DataStore store) {
    this.store = store;
  }

  /** The lock context of the named table (flags 1) or file stream (flags 8); made when absent. */
  final synchronized TxContext getContext(String name, int flags, int id) {
    // A linear search; contexts are never removed, so the list grows with every distinct name,
    // flags and id.
    for (int i = 0; i < contexts.size(); ++i) {
      TxContext context = (TxContext) contexts.get(i);
      if (context.matches(name, flags, id)) {
        return context;
      }
    }
    TxContext context = new TxContext();
    context.tableName = name;
    context.tableFlags = flags;
    context.tableId = id;
    context.valid = true;
    contexts.add(context);
    return context;
  }

  /** The lock context a resource stands for: a TxContext itself, a name, or any other object. */
  final synchronized TxContext contextFor(Object resource, int flags) {
    if (resource instanceof TxContext) {
      return (TxContext) resource;
    }
    if (resource instanceof String) {
      return getContext((String) resource, flags, 0);
    }
    TxContext context = (TxContext) byResource.get(resource);
    if (context == null) {
      // Objects are keyed by identity, so each one keeps the context made for it on its first
      // lookup.
      context = getContext("$" + System.identityHashCode(resource), flags, 0);
      byResource.put(resource, context);
    }
    return context;
  }

  private final synchronized LockContext wrapperFor(TxContext context) {
    LockContext wrapper = (LockContext) wrappers.get(context);
    if (wrapper == null) {
      wrapper = new LockContext(context);
      wrappers.put(context, wrapper);
    }
    return wrapper;
  }

  /** The lock context of the resource, without taking a lock. */
  final LockContext attach(DataStoreConnection connection, Object resource, int flags, int id) {
    // Only a name uses id; other resources get their context with id 0.
    TxContext context = resource instanceof String ? getContext((String) resource, flags, id)
      : contextFor(resource, flags);
    return wrapperFor(context);
  }

  /** Takes the lock on its resource at the level and returns the resource's lock context. */
  final LockContext acquire(DataStoreConnection connection, LockRequest lock, int level) {
    // The request's resource is preferred; its storeName is used only when resource is null.
    LockContext wrapper = attach(connection, lock.resource != null ? lock.resource : lock.storeName,
                          lock.tableFlags, 0);
    wrapper.lock(connection, lock, level);
    return wrapper;
  }

  /**
   * Takes a table or stream lock by name; null when the connection is closed or a noWait request
   * would have to wait, otherwise the lock context.
   */
  final Object lock(DataStoreConnection connection, LockTx lock, int mode) {
    if (connection == null || !connection.isOpen()) {
      return null;
    }
    TxContext context = getContext(lock.storeName, lock.tableFlags, lock.tableId);
    return context.acquireLock(connection, lock, mode) == null ? null : context;
  }

  final TxContext acquire(DataStoreConnection connection, String name, int mode, int flags) {
    TxContext context = getContext(name, flags, 0);
    // The result of acquireLock is not checked; the context is returned either way.
    context.acquireLock(connection, new LockTx(name, flags), mode);
    return context;
  }

  /** Releases the connection's lock of the mode on the named stream (any flags). */
  final void unlock(DataStoreConnection connection, String name, int mode, int id) {
    TxContext[] list;
    synchronized (this) {
      // The contexts are copied under the manager's monitor and released outside it, so releasing
      // never holds that monitor.
      list = (TxContext[]) contexts.toArray(new TxContext[contexts.size()]);
    }
    for (int i = 0; i < list.length; ++i) {
      TxContext context = list[i];
      // Matched by name alone, so the lock of that mode goes on every context of the name,
      // whatever flags or id.
      if (com.borland.dx.dataset.MatrixData.identifierEquals(context.tableName, name)) {
        release(connection, context, mode);
      }
    }
  }

  final void release(DataStoreConnection connection, String name, int mode, int flags) {
    // Makes the context if it does not exist yet.
    release(connection, getContext(name, flags, 0), mode);
  }

  private final void release(DataStoreConnection connection, TxContext context, int mode) {
    synchronized (context) {
      // Only the first granted lock of that owner and mode is unlinked per call.
      for (LockTx lock = context.grantedLocks.head; lock != null; lock = lock.next) {
        if (lock.owner == connection && lock.lockType == mode) {
          context.grantedLocks.unlink(lock);
          break;
        }
      }
    }
    // clearGrants runs after the context's monitor is left.
    context.clearGrants();
  }

  /** Releases every table, stream and row lock of the connection (commit, rollback, close). */
  final void releaseConnection(DataStoreConnection connection, boolean closing) {
    TxContext[] list;
    synchronized (this) {
      list = (TxContext[]) contexts.toArray(new TxContext[contexts.size()]);
    }
    for (int i = 0; i < list.length; ++i) {
      list[i].releaseConnection(connection, closing);
      list[i].clearGrants();
    }
  }
}
