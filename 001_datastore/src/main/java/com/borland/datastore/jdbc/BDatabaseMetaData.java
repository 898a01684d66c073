/*
 * Gives the answers of the store's DatabaseMetaData that do not depend on a particular store:
 * fixed capability flags, zero limits, product and version strings, and a not-supported refusal
 * for every result set this class does not build. It holds the connection it was created for and
 * returns it from getConnection. Subclasses replace the answers that need the store's data;
 * JdbcDatabaseMetaData, for example, overrides getVersionColumns with a MetaCursor result. unwrap
 * and isWrapperFor both test whether this object is an instance of the asked interface, so they
 * always agree.
 */
package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData answers the local (JdbcDatabaseMetaData) and remote (RDatabaseMetaData)
 * connections share: the fixed capabilities and limits of the store and its SQL. The answers that
 * carry data (tables, columns, indexes, types, the function lists, the URL and user) are the
 * subclasses'. Result sets no store object describes (procedures, privileges, keys between
 * tables, catalogs, schemas ...) are not supported. A limit of 0 means no known limit.
 */
public abstract class BDatabaseMetaData implements DatabaseMetaData {

  /**
   * The connection given to the constructor. It is private and set only there, so getConnection
   * returns that same object for the life of this metadata. JdbcDatabaseMetaData keeps its own
   * LConnection reference alongside it.
   */
  private Connection connection;

  /**
   * Package-private, so only this package's subclasses create one; each passes the connection it
   * describes.
   */
  BDatabaseMetaData(Connection connection) {
    this.connection = connection;
  }

  public boolean allProceduresAreCallable() throws SQLException {
    return false;
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return true;
  }

  public boolean nullsAreSortedHigh() throws SQLException {
    return false;
  }

  /**
   * Of the four null-ordering answers, only this one is true: nulls sort below every value. They
   * therefore come first in an ascending order and last in a descending one, not always at one
   * end.
   */
  public boolean nullsAreSortedLow() throws SQLException {
    return true;
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return false;
  }

  /**
   * The product name, driver name and driver version are fixed strings. The driver version "3.0"
   * must stay in step with getDriverMajorVersion 3 and getDriverMinorVersion 0 below.
   */
  public String getDatabaseProductName() throws SQLException {
    return "DataStore";
  }

  public String getDriverName() throws SQLException {
    return "DataStore JDBC driver";
  }

  public String getDriverVersion() throws SQLException {
    return "3.0";
  }

  public int getDriverMajorVersion() {
    return 3;
  }

  public int getDriverMinorVersion() {
    return 0;
  }

  /**
   * The data is kept in local files, but not one file per table; the local URL names a single
   * store file (JdbcDatabaseMetaData.getURL).
   */
  public boolean usesLocalFiles() throws SQLException {
    return true;
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    return false;
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  /**
   * Unquoted names are folded to upper case, so a table created as orders is stored as ORDERS.
   */
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return true;
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  /**
   * Quoted names keep their case and are matched with case, which is why all three
   * stores...QuotedIdentifiers answers below are false. Only one case rule applies to quoted
   * names.
   */
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return true;
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  /**
   * The double quote is the identifier quote, so a quoted "Orders" keeps its mixed case as
   * described above.
   */
  public String getIdentifierQuoteString() throws SQLException {
    return "\"";
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return true;
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return true;
  }

  public boolean supportsColumnAliasing() throws SQLException {
    return true;
  }

  /**
   * An expression that combines NULL with a non-null value, such as NULL + 1, gives NULL.
   */
  public boolean nullPlusNonNullIsNull() throws SQLException {
    return true;
  }

  public boolean supportsConvert() throws SQLException {
    return false;
  }

  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return true;
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return true;
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return true;
  }

  public boolean supportsGroupBy() throws SQLException {
    return true;
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return true;
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return true;
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return true;
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return true;
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return true;
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return true;
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return true;
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return false;
  }

  public boolean supportsOuterJoins() throws SQLException {
    return true;
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return true;
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return true;
  }

  /**
   * These terms are given even though the store has no schemas, procedures or catalogs. Every
   * supportsSchemasIn... and supportsCatalogsIn... answer below is false, and
   * BConnection.setCatalog and setSchema ignore their value.
   */
  public String getSchemaTerm() throws SQLException {
    return "schema";
  }

  public String getProcedureTerm() throws SQLException {
    return "procedure";
  }

  public String getCatalogTerm() throws SQLException {
    return "catalog";
  }

  public boolean isCatalogAtStart() throws SQLException {
    return false;
  }

  public String getCatalogSeparator() throws SQLException {
    return ".";
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsPositionedDelete() throws SQLException {
    return false;
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return false;
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return false;
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return false;
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return true;
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return true;
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return true;
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return true;
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return true;
  }

  public boolean supportsUnion() throws SQLException {
    return true;
  }

  public boolean supportsUnionAll() throws SQLException {
    return true;
  }

  /**
   * Open result sets end at commit and rollback, while statements stay open across both. This
   * matches the CLOSE_CURSORS_AT_COMMIT holdability given here and by BConnection.getHoldability.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return true;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return true;
  }

  public int getMaxBinaryLiteralLength() throws SQLException {
    return 0;
  }

  public int getMaxCharLiteralLength() throws SQLException {
    return 0;
  }

  public int getMaxColumnNameLength() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInGroupBy() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInIndex() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInOrderBy() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInSelect() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInTable() throws SQLException {
    return 0;
  }

  /** No limit is known for a local store; RDatabaseMetaData gives the server's. */
  public int getMaxConnections() throws SQLException {
    return 0;
  }

  public int getMaxCursorNameLength() throws SQLException {
    return 0;
  }

  public int getMaxIndexLength() throws SQLException {
    return 0;
  }

  public int getMaxSchemaNameLength() throws SQLException {
    return 0;
  }

  public int getMaxProcedureNameLength() throws SQLException {
    return 0;
  }

  public int getMaxCatalogNameLength() throws SQLException {
    return 0;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return false;
  }

  public int getMaxStatementLength() throws SQLException {
    return 0;
  }

  public int getMaxStatements() throws SQLException {
    return 0;
  }

  public int getMaxTableNameLength() throws SQLException {
    return 0;
  }

  public int getMaxTablesInSelect() throws SQLException {
    return 0;
  }

  public int getMaxUserNameLength() throws SQLException {
    return 0;
  }

  /**
   * Connections start at repeatable read, which is one of the four levels
   * supportsTransactionIsolationLevel accepts.
   */
  public int getDefaultTransactionIsolation() throws SQLException {
    return Connection.TRANSACTION_REPEATABLE_READ;
  }

  public boolean supportsTransactions() throws SQLException {
    return true;
  }

  /**
   * Only the four standard levels are accepted; any other value, such as
   * Connection.TRANSACTION_NONE, gives false.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED ||
        level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
  }

  /**
   * Table definitions and data changes can share a transaction. A definition neither commits the
   * open transaction nor is ignored inside it, which the two answers below agree with.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return true;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return false;
  }

  /**
   * The refusal comes from SqlState.notSupported. The null after it is returned only if that call
   * comes back without throwing; the same pattern is used for every unsupported result set in this
   * class.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getSchemas() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getCatalogs() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * JdbcDatabaseMetaData overrides this with a VERSION_COLUMNS MetaCursor, so this refusal applies
   * only to a subclass that does not override it.
   */
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * Only forward-only result sets are offered. BConnection.createStatement and prepareStatement
   * reject any other type through isPlain, so these answers match what statements accept.
   */
  public boolean supportsResultSetType(int type) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  /**
   * The only supported pair is forward-only with read-only. Any other combination gives false here
   * and is refused by BConnection.isPlain.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  /**
   * The visibility and detection answers below are false for every type, including types that
   * supportsResultSetType rejects.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    return false;
  }

  /**
   * Batch updates are reported as unsupported.
   */
  public boolean supportsBatchUpdates() throws SQLException {
    return false;
  }

  /**
   * Returns the connection passed to the constructor, not a new one.
   */
  public Connection getConnection() throws SQLException {
    return connection;
  }

  public boolean supportsSavepoints() throws SQLException {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    return false;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return true;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return false;
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * Only CLOSE_CURSORS_AT_COMMIT is accepted, the same value getResultSetHoldability and
   * BConnection.getHoldability return, and the only one BConnection.setHoldability allows.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  /**
   * The database version is separate from the driver's 3.0.
   * JdbcDatabaseMetaData.getDatabaseProductVersion joins these two numbers into "4.0", so changing
   * either also changes that string.
   */
  public int getDatabaseMajorVersion() throws SQLException {
    return 4;
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return 0;
  }

  /**
   * JDBC 4.0 is reported, separately from both the driver and the database versions.
   */
  public int getJDBCMajorVersion() throws SQLException {
    return 4;
  }

  public int getJDBCMinorVersion() throws SQLException {
    return 0;
  }

  /**
   * sqlStateSQL is the DatabaseMetaData constant that says SQLException.getSQLState values follow
   * the SQL standard's SQLSTATE codes.
   */
  public int getSQLStateType() throws SQLException {
    return sqlStateSQL;
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return false;
  }

  public boolean supportsStatementPooling() throws SQLException {
    return false;
  }

  /**
   * Row ids are not offered, so no RowId lifetime applies.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  /**
   * Goes through BConnection.unwrap, which returns this object cast to iface when it is an
   * instance and otherwise reports not supported. For example, unwrap(DatabaseMetaData.class)
   * returns this, while an unrelated interface is refused.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return BConnection.unwrap(this, iface);
  }

  /**
   * Applies the same instance test as unwrap, so it is true exactly when unwrap would return this
   * object.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
