package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

/**
 * Holds the datasets for the system user tables of one connection.
 */
final class UserTables {

  transient StorageDataSet usersTable;
  transient StorageDataSet newUsersTable;
  final transient DataStoreConnection connection;

  /**
   * Creates the user tables available for connection maintenance.
   *
   * @param conn the owning connection
   */
  UserTables(final DataStoreConnection conn) {
    // The connection must be open; the tables themselves are opened later by open.
    conn.verifyOpen();
    connection = conn;
  }

  /**
   * Frees the used resources.
   * <p>
   * Closes the user tables.
   */
  final void close() {
    if (usersTable != null) {
      usersTable.close();
    }

    if (newUsersTable != null) {
      newUsersTable.close();
    }
  }

  /**
   * Initializes the user tables.
   * <p>
   * Opens the user tables.
   */
  final void open() {
    usersTable = openTable("/SYS/USERS");
    newUsersTable = openTable("/SYS/USERS.NEW");
    // the new users table always starts out empty
    newUsersTable.empty();
  }

  /**
   * Opens a dataset on a storedata resource.
   * <p>
   * Note: intra-package access.
   *
   * @param storeData the resource to open
   * @return the newly create dataset
   */
  final StorageDataSet openTable(final String storeData) {
    StorageDataSet result = new StorageDataSet();
    result.setStoreName(storeData);
    result.setStore(connection);
    // Not resolvable, so changes are not tracked for resolving.
    result.setResolvable(false);

    result.setColumns(DataStore.getUserColumns());
    result.open();

    return result;
  }

}
