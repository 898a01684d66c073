/*
 * Connects a stored table to its data sets and keeps its indexes in step with every row change.
 * openData opens the table's row index, and initIfNeeded then builds the status index and
 * recordState that the write methods rely on. Inserts, updates, deletes and restores each go
 * through the row index and the sorted indexes. The delete, update and insert change-tracking
 * indexes are opened lazily, the first time a write or query needs them. The public write methods
 * end by committing the store whenever its pending state is nonzero. Column restructuring works
 * through a ColumnMapping that prepareRestructure creates and that the hidden stores share.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class IndexSet extends TableData {
   /**
    * Transaction handle that attachConnection points at the connection's transaction, or clears
    * when the connection is null.
    */
   TxSessionHandle session;
   /**
    * Sticky flag that addIndex sets once any added index has a unique sort; while it is set,
    * writeStoreRow runs uniqueCheck on each index before writing.
    */
   boolean checkUnique;
   TxContext txContext;
   /**
    * Hidden store that openDeleteIndex creates for deleted rows.
    */
   private DataSetStore deleteSet;
   /**
    * Hidden store created by openUpdateIndex; getOriginalVariant and getOriginalRow read saved
    * original values from it.
    */
   private DataSetStore updateSet;
   /**
    * RowMutator of the delete store; setStatus sends any status with bit 1 set to it.
    */
   IndexCursor deleteCursor;
   /**
    * Created by ensureStatusIndex; createIndex and findIndex return it for masks 1 and 2 and for
    * requests with no sort and no filter.
    */
   IndexCursor statusIndex;
   private long currentRow;
   /**
    * Compared with rowIndex.generation by prepareRow to decide whether the cached row can be kept.
    */
   private int lastGeneration = -1;
   /**
    * Row id of the most recent insert, set by insertRow and registerInsert.
    */
   long lastRowId;
   /**
    * Non-null only while restructure runs, so cancelOperation can stop the load.
    */
   private DataSetLoader loader;
   /**
    * Non-null only while buildSortIndex runs, for the same cancellation path.
    */
   private SortCursorBuilder sortBuilder;
   /**
    * Source row of an insert, held only while addToIndexes runs; it is cleared afterwards and also
    * when a duplicate key is raised.
    */
   ReadRow pendingRow;
   /**
    * Reusable buffer for restoreStoreRow, built on first use and dropped by reset.
    */
   RowVariant[] originalVariants;
   /**
    * Flags and values for the row being written (deleted, dirty, position, values, header bits),
    * set before each rowIndex.advance.
    */
   RecordState recordState;
   IndexDef singleIndex;
   IndexDef[] extraIndexes;
   DataStoreConnection connection;
   private boolean pendingRestructure;
   Schema schema;
   boolean initialized;
   /**
    * Set by attachConnection and openData; each write method calls checkWritable first when it is
    * true.
    */
   private boolean readOnly;
   private boolean systemStream;

   /**
    * Renames the stored indexes of every kind this table keeps: sorted, single, extra, update and
    * delete.
    */
   final void renameIndexes(String oldName, String newName) {
      for(int i = 0; i < this.indexesLength; ++i) {
         RowIndex index = ((SortedIndex)this.indexes[i]).rowIndex;
         super.store.renameIndex(this.connection, index, oldName, newName);
      }

      if (this.singleIndex != null) {
         super.store.renameIndex(this.connection, this.singleIndex.rowIndex, oldName, newName);
      }

      if (this.extraIndexes != null) {
         for(int i = 0; i < this.extraIndexes.length; ++i) {
            super.store.renameIndex(this.connection, this.extraIndexes[i].rowIndex, oldName, newName);
         }
      }

      // Opening the update and delete indexes first means their stored indexes get renamed even if
      // no write has opened them yet.
      this.openPersistentIndex(2);
      if (this.updateIndex != null) {
         super.store.renameIndex(this.connection, ((IndexCursor)this.updateIndex).rowIndex, oldName, newName);
      }

      this.openPersistentIndex(1);
      if (this.deleteIndex != null) {
         super.store.renameIndex(this.connection, ((IndexCursor)this.deleteIndex).rowIndex, oldName, newName);
      }

   }

   /**
    * Validates the new column, then records the change in columnMapping, which prepareRestructure
    * must already have created.
    */
   public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
      TableData.checkColumn(newColumn);
      super.columnMapping.updateColumn(ordinal, newColumn, this);
   }

   public final String getStoreClassName() {
      // Yields null when the row index, its page buffer or its properties are missing.
      return super.rowIndex != null && super.rowIndex.pageBuffer != null && super.rowIndex.pageBuffer.properties != null ? super.rowIndex.pageBuffer.properties.className : null;
   }

   private void addIndexEntry(TableData table, DirectIndex index, int kind) {
      this.addIndex(index, kind);
   }

   /**
    * Registers the index and raises checkUnique when its sort is unique; the flag is never lowered
    * here.
    */
   public void addIndex(DirectIndex index, int kind) {
      super.addIndex(index, kind);
      this.checkUnique |= index.getSort() != null && index.getSort().isUnique();
   }

   public boolean getNeedsRestructure() {
      // A pending ColumnMapping is what marks the table as needing a restructure.
      return super.columnMapping != null;
   }

   /**
    * Looks up the stream properties by store name, attaches the pending column mapping, and hands
    * both to the store to commit the restructure.
    */
   public void commitRestructure(StorageDataSet dataSet) {
      String name = dataSet.getStoreName();
      StreamProperties properties = super.store.getStreamProperties(this.session, name);
      if (properties == null) {
         DataStoreException.tableNotFound(name);
      }

      properties.columnMapping = super.columnMapping;
      super.store.commitRestructure(this.connection, dataSet, this, properties);
   }

   /**
    * The first call creates a mapping from the table's current columns to dataSet; a later call
    * from a different data set while a mapping is pending raises restructureConflict.
    */
   public void prepareRestructure(StorageDataSet dataSet) {
      if (super.columnMapping == null) {
         super.columnMapping = new ColumnMapping(dataSet, super.descriptor.columns);
      } else if (super.columnMapping.dataSet != dataSet) {
         DataStoreException.restructureConflict();
      }

   }

   final void attachConnection(DataStoreConnection connection) {
      this.connection = connection;
      super.storeConnection = connection;
      if (connection != null) {
         // The table is read-only for the system stream, or when bit 8 is missing from the
         // connection's rights.
         this.readOnly = this.systemStream || (connection.getRights() & 8) == 0;
         this.session.handle = connection.transaction;
      } else {
         this.session.handle = null;
      }

   }

   final Column[] getColumnsCopy() {
      return this.schema.getDataSet().cloneColumns();
   }

   final DirectIndex getInsertIndex() {
      return this.insertIndex;
   }

   /**
    * Returns true when either the in-memory drop or the store drop found something; the
    * non-short-circuit | makes both run even when the first one succeeds.
    */
   public final boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int visibleMask, int invisibleMask) {
      // A descending sort also has the ascendingCopy index that buildSortIndex registers to back
      // it, so that one is dropped too.
      if (sort != null && sort.isDescending()) {
         SortDescriptor ascending = this.ascendingCopy(sort);
         this.dropIndex(ascending, locale, filter, visibleMask, invisibleMask);
      }

      // The in-memory index list (which holds the stored indexes too, TableData.openIndex) and the
      // store's directory entry are both dropped.
      return super.dropIndex(sort, locale, filter, visibleMask, invisibleMask) | super.store.dropIndex(this.connection, this.schema.storeName, sort, filter);
   }

   /**
    * Frees the store's fetch index for this table, if it has one.
    */
   public void freeFetchIndex() {
      RowIndex index = super.store.findFetchIndex(super.storeName, this);
      if (index != null) {
         super.store.freeIndex(this.connection, super.storeName, index);
      }

   }

   public void cancelOperation() {
      // Each field is copied to a local before the test because the running operation clears it in
      // a finally block.
      DataSetLoader loader = this.loader;
      if (loader != null) {
         loader.cancelLoad();
      }

      SortCursorBuilder sortBuilder = this.sortBuilder;
      if (sortBuilder != null) {
         sortBuilder.cancelLoad();
      }

   }

   /**
    * Loads the table's rows again through the pending column mapping, with the given calc
    * listeners, and commits; the loader field is cleared even if the load fails. Always returns
    * null.
    */
   public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calc, CalcAggFieldsListener agg) {
      try {
         this.loader = new DataSetLoader();
         this.loader.loadTable(dataSet, this, super.columnMapping, calc, agg);
         super.store.commit();
      } finally {
         this.loader = null;
      }

      return null;
   }

   void noteChange(int kind) {
      // Kind 2 and a table without a row index or connection are ignored; otherwise every index
      // kind is notified before the superclass.
      if (super.rowIndex != null && this.connection != null && kind != 2) {
         int i;
         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].note(kind);
         }

         if (this.insertIndex != null) {
            this.insertIndex.note(kind);
         }

         if (this.deleteIndex != null) {
            this.deleteIndex.note(kind);
         }

         if (this.updateIndex != null) {
            this.updateIndex.note(kind);
         }

         if (this.extraIndexes != null) {
            for(i = 0; i < this.extraIndexes.length; ++i) {
               this.extraIndexes[i].noteChange(kind);
            }
         }

         if (this.singleIndex != null) {
            this.singleIndex.noteChange(kind);
         }

         super.noteChange(kind);
      }

   }

   /**
    * Drops cached state and closes every index, the index definitions and the single index before
    * the superclass resets.
    */
   void reset() {
      this.originalVariants = null;
      this.initialized = false;
      this.closeIndexes();
      this.clearIndexDefs();
      this.closeSingleIndex();
      super.reset();
   }

   /**
    * Reads one original (pre-update) value from the update store, opening it on first use.
    */
   public final void getOriginalVariant(long row, int column, Variant value) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      this.updateSet.getVariant(row, column, value);
   }

   public final void getOriginalRow(long row, Variant[] values) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      this.updateSet.getRowData(row, values);
   }

   /**
    * Copies the table and schema names of update onto the update store's data set, then points the
    * select view at that data set.
    */
   public void getUpdatedRows(StorageDataSet update, DataSetView select) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      DataSetStore updateStore = (DataSetStore)this.updateIndex.getData();
      this.copyTableInfo(update, updateStore.dataSet);
      MatrixData.setStorageDataSet(select, updateStore.dataSet);
   }

   private final void copyTableInfo(StorageDataSet source, StorageDataSet target) {
      MatrixData.setTableName(target, source.getTableName());
      target.setSchemaName(source.getSchemaName());
   }

   /**
    * Same as getUpdatedRows, but for the delete store.
    */
   public void getDeletedRows(StorageDataSet update, DataSetView select) {
      if (this.deleteIndex == null) {
         this.openDeleteIndex();
      }

      DataSetStore deleteStore = (DataSetStore)this.deleteIndex.getData();
      this.copyTableInfo(update, deleteStore.dataSet);
      MatrixData.setStorageDataSet(select, deleteStore.dataSet);
   }

   public int getStatus(long row) {
      // Relies on statusIndex having been created by ensureStatusIndex.
      return this.statusIndex.getStatus(row);
   }

   public void setStatus(long row, int status) {
      // For example, status 8 from restoreStoreRow goes to statusIndex, while any status with bit
      // 1 set goes to the delete store's cursor.
      if ((status & 1) != 0) {
         this.deleteCursor.setStatus(row, status);
      } else {
         this.statusIndex.setStatus(row, status);
      }

   }

   public final void getModifiedRows(DataSet view, DataSet update, DataSet original) {
   }

   /**
    * Reads the row into the cursor's shared variants array and returns that array, so the next
    * fetch overwrites it.
    */
   final RowVariant[] fetchVariants(long row) {
      super.rowIndex.seekPosition(row);
      super.cursor.readRow(super.cursor.variants);
      this.currentRow = row;
      return super.cursor.variants;
   }

   final void prepareRow(long row) {
      // Both branches reposition the row index; the cached row is cleared only when the row or the
      // index generation differs.
      if (row == this.currentRow && this.lastGeneration == super.rowIndex.generation) {
         super.rowIndex.seekPosition(row);
      } else {
         super.rowIndex.seekPosition(row);
         this.clearRow();
         this.currentRow = row;
      }

   }

   /**
    * Marks the row deleted through deleteStoreRow, then removes it from the indexes.
    */
   public void emptyStoreRow(long row) {
      this.deleteStoreRow(row);
      this.indexDelete(row);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   public void deleteStoreRow(long row) {
      if (this.readOnly) {
         this.checkWritable();
      }

      // On a resolvable table the delete store must exist before the row index records the delete.
      if (this.deleteIndex == null && this.resolvable) {
         this.openDeleteIndex();
      }

      this.recordState.deleted = true;
      // Position 0 on resolvable tables and 1 otherwise; recordState must be filled in before
      // moveTo and advance, because those steps apply the delete.
      this.recordState.position = this.resolvable ? 0 : 1;
      super.cursor.moveTo(row, 0);
      super.rowIndex.advance();
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   /**
    * When keepOriginal is true, no copy of the original row is saved. Restores and replaced loaded rows
    * pass true so the saved original is not overwritten.
    */
   private final void writeStoreRow(long row, RowVariant[] values, Column[] columns, boolean keepOriginal) {
      if (this.readOnly) {
         this.checkWritable();
      }

      if (this.updateIndex == null && this.resolvable) {
         this.openUpdateIndex();
      }

      // Values are mapped through any pending column mapping before the row index sees them.
      this.recordState.values = this.mapVariants(values);
      int i;
      // The unique check runs on every index before anything is written, so a duplicate is
      // rejected with the table unchanged.
      if (this.checkUnique) {
         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].uniqueCheck(row, values, true);
         }
      }

      // The flags are reset for each write; advance may set dirty.
      this.recordState.deleted = false;
      this.recordState.dirty = false;
      this.recordState.position = 0;
      super.cursor.moveTo(row, 0);
      super.rowIndex.advance();
      // The key is reloaded when the row came back clean or when indexes still need updating;
      // beginEdit runs only for the clean case.
      if (!this.recordState.dirty || this.indexUpdateCount > 0) {
         super.cursor.loadKey(true, this.recordState.data, 0, this.recordState.version);
         if (this.indexUpdateCount > 0) {
            this.indexUpdate(row);
         }

         if (!this.recordState.dirty) {
            super.rowIndex.beginEdit(super.cursor, false);
         }
      }

      // The original row goes into the update index only when originals are saved and the caller
      // has not asked to keep an existing one.
      if (this.saveOriginal && !keepOriginal) {
         this.updateIndex.addStore(row);
      }

   }

   /**
    * Rewrites a row from its saved original and then discards that original.
    */
   public final void restoreStoreRow(long row) {
      if (this.readOnly) {
         this.checkWritable();
      }

      if (this.originalVariants == null) {
         this.originalVariants = TableData.createVariants(this.schema.getDataSet().getColumns());
      }

      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      this.getOriginalRow(row, this.originalVariants);

      // Every column is marked changed so that markIndexesForUpdate and writeStoreRow update all
      // the indexes, not just the ones touched by the edit.
      for(int i = 0; i < this.originalVariants.length; ++i) {
         this.originalVariants[i].changed = true;
      }

      this.markIndexesForUpdate(this.originalVariants);
      // keepOriginal is true so the original being restored is not saved again as a new original.
      this.writeStoreRow(row, this.originalVariants, null, true);
      if (this.updateIndex != null) {
         this.updateIndex.delete(row);
      }

      // Status 8 is the value replaceLoadedRow tests to overwrite a row in place.
      this.setStatus(row, 8);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   public void updateStoreRow(long row, RowVariant[] values, Column[] columns) {
      if (this.readOnly) {
         this.checkWritable();
      }

      this.writeStoreRow(row, values, columns, false);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   /**
    * Row -1 or a status other than 8 inserts sourceRow as a new row and returns its id; otherwise
    * the existing row is rewritten, given the new status and returned.
    */
   public final long replaceLoadedRow(long row, ReadWriteRow sourceRow, RowVariant[] values, int status) {
      if (row != -1L && this.getStatus(row) == 8) {
         this.writeStoreRow(row, values, null, true);
         this.setStatus(row, status);
         if (super.store.state.pending != 0) {
            super.store.commit();
         }

         return row;
      } else {
         return this.insertRow(sourceRow, values, status);
      }
   }

   /**
    * Prepares each index to remove the row being deleted and clears its change-tracking entries.
    */
   final void prepareDeleteIndexes() {
      int i;
      if (this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].prepareDelete();
         }
      }

      if (this.resolvable) {
         // The cursor's row flags are kept in columnCount; the header becomes those flags with bit
         // 1 added.
         this.recordState.columnCount = super.cursor.getFlags();
         this.recordState.headerSize = (short)(this.recordState.columnCount | 1);
         // Bit 4 takes precedence over bit 2. For example, flags 6 only remove the insert-index
         // entry, and flags 2 remove the update entry keyed by the long at offset 0.
         if ((this.recordState.columnCount & 6) != 0) {
            if ((this.recordState.columnCount & 4) != 0) {
               if (this.insertIndex == null) {
                  this.openInsertIndex();
               }

               this.insertIndex.prepareDelete();
               this.insertIndex.deleteStore(-1L);
            } else if ((this.recordState.columnCount & 2) != 0) {
               if (this.updateIndex == null) {
                  this.openUpdateIndex();
               }

               this.updateIndex.prepareDelete();
               this.updateIndex.deleteStore(super.cursor.readLong(0));
            }
         }

         // The deleted row is then prepared to be added to the delete index, if it is open.
         if (this.deleteIndex != null) {
            this.deleteIndex.prepareInsert();
         }
      }

   }

   /**
    * Prepares the indexes for an update of the row under the cursor.
    */
   final void prepareUpdateIndexes() {
      this.recordState.columnCount = super.cursor.getFlags();
      // The header comes from saveRow of the low 16 flag bits.
      this.recordState.headerSize = this.saveRow(this.recordState.columnCount & '\uffff');
      int i;
      // Sorted indexes are prepared only when indexUpdateCount shows that some index keys are
      // changing.
      if (this.indexUpdateCount > 0 && this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].prepareUpdate();
         }
      }

      // When originals are saved, header bit 2 is set; an existing update entry (flag bit 2) is
      // removed before a new one is prepared.
      if (this.saveOriginal) {
         this.recordState.headerSize = (short)(this.recordState.headerSize | 2);
         if (this.updateIndex != null) {
            if ((this.recordState.columnCount & 2) != 0) {
               this.updateIndex.deleteStore(super.cursor.readLong(0));
            }

            this.updateIndex.prepareInsert();
         }
      }

   }

   /**
    * Adds the new row to every maintained index; when a unique index rejects it, the entries
    * already made are undone, the transaction is rolled back and duplicateKey is raised.
    */
   private final void addToIndexes(int status, long row) {
      for(int i = 0; i < this.indexesLength; ++i) {
         DirectIndex index = this.indexes[i];
         if (index.isIndexMaintained()) {
            index.prepareInsert();
            // A non-unique index that refuses the row is passed over without an error.
            if (!index.addStore(row)) {
               SortDescriptor sort = index.getSort();
               if (sort != null && sort.isUnique()) {
                  // undo the entries already added to the earlier indexes
                  for(int j = 0; j < i; ++j) {
                     DirectIndex earlier = this.indexes[j];
                     earlier.prepareInsert();
                     earlier.deleteStore(0L);
                  }

                  if (this.connection != null) {
                     this.connection.transaction.rollback();
                  }

                  this.pendingRow = null;

                  ValidationException.duplicateKey(this.schema.getDataSet(), ((SortedIndex)this.indexes[i]).getSort());
               }
            }
         }
      }

      // The insert index is prepared only for statuses with bit 4 set.
      if (this.insertIndex != null && (status & 4) != 0) {
         this.insertIndex.prepareInsert();
      }

   }

   /**
    * Whether rows added to this table must go through its data set (SqlHelp.append): always, as
    * the open data set keeps the row count and the views of the rows added under it.
    */
   final boolean needsUpdate() {
      return true;
   }

   /**
    * Inserts the row SqlHelp.append copied into this table's cursor (Cursor.newRow, by column) with
    * status; position is where the caller expects it.
    */
   final void addRow(int position, int status) {
      com.borland.dx.dataset.Column[] columns = this.schema.getDataSet().getColumns();
      RowVariant[] values = TableData.createVariants(columns);
      com.borland.dx.dataset.Variant[] row = super.cursor.newRow;
      // Only non-null entries are copied, up to the shorter of the two arrays; with no newRow the
      // values stay as createVariants made them.
      for (int i = 0; row != null && i < values.length && i < row.length; ++i) {
         if (row[i] != null) {
            values[i].setVariant(row[i]);
         }
      }
      this.insertRow(null, values, status);
   }

   /**
    * True as soon as any sorted index has a row filter listener.
    */
   final boolean hasRowFilters() {
      for(int i = 0; i < this.indexesLength; ++i) {
         if (this.indexes[i].getRowFilterListener() != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * The delete and update stores share the table's mapping so their rows are read with the same
    * column layout.
    */
   final void setColumnMapping(ColumnMapping mapping) {
      super.columnMapping = mapping;
      if (this.updateSet != null) {
         this.updateSet.columnMapping = mapping;
      }

      if (this.deleteSet != null) {
         this.deleteSet.columnMapping = mapping;
      }

   }

   final int mapColumn(int column) {
      // Returns the column unchanged when no restructure is pending.
      return super.columnMapping == null ? column : super.columnMapping.getColumnIndex(column);
   }

   /**
    * Finishes an insert whose row is already in place: it records the id, starts the insert in the
    * row index, adds the row to the insert index for bit-4 statuses, and commits.
    */
   final void registerInsert(long row, int status) {
      this.lastRowId = row;
      this.pendingRow = null;
      if (super.rowIndex.beginInsert(super.cursor)) {
         if (this.insertIndex != null && (status & 4) != 0) {
            this.insertIndex.addStore(this.lastRowId);
         }

         if (super.store.state.pending != 0) {
            super.store.commit();
         }

      } else {
         DataStoreException.insertFailed();
      }
   }

   /**
    * Inserts values as a new row with the given status and returns its row id.
    */
   public final long insertRow(ReadRow sourceRow, RowVariant[] values, int status) {
      if (this.readOnly) {
         this.checkWritable();
      }

      // A resolvable table tracks bit-4 inserts in the insert index, so that index is opened
      // first.
      if (this.insertIndex == null && this.resolvable && (status & 4) != 0) {
         this.openInsertIndex();
      }

      if (super.columnMapping != null) {
         values = this.mapVariants(values);
      }

      // The row index assigns the row id, which addToIndexes then uses for every index entry.
      this.lastRowId = super.rowIndex.insertRow(values, (short)status);
      // pendingRow is visible only while the row is added to the indexes.
      this.pendingRow = sourceRow;
      this.addToIndexes(status, this.lastRowId);
      this.pendingRow = null;
      if (super.rowIndex.beginInsert(super.cursor)) {
         if (this.insertIndex != null && (status & 4) != 0) {
            this.insertIndex.addStore(this.lastRowId);
         }

         if (super.store.state.pending != 0) {
            super.store.commit();
         }

         return this.lastRowId;
      } else {
         // On failure, 0 is returned in case insertFailed returns normally.
         DataStoreException.insertFailed();
         return 0L;
      }
   }

   private final void checkWritable() {
      DataSetException.readOnlyStore(this.schema.storeName);
   }

   // Opens a hidden, non-resolvable table over this store and registers its index.
   private final DataSetStore createDataSetStore(IndexSet rootStore, int type, int visibleMask, int invisibleMask) {
      TableDataSet dataSet = new TableDataSet();
      dataSet.setStoreName(this.schema.storeName);
      dataSet.setResolvable(false);
      DataSetStore dataSetStore = new DataSetStore(this.connection, super.store, this, rootStore, dataSet, type, visibleMask, invisibleMask);
      dataSet.setStore(dataSetStore);
      // Without a pending mapping the schema's columns are used; with one, the columns of the data
      // set being restructured are used, so the hidden store matches that layout.
      if (super.columnMapping == null) {
         dataSet.setColumns(this.schema.cloneColumns());
      } else {
         dataSet.setColumns(super.columnMapping.dataSet.cloneColumns());
      }

      dataSet.open();
      RowMutator mutator = new RowMutator(this, dataSetStore, type, visibleMask, invisibleMask);
      this.addIndexEntry(dataSetStore, mutator, visibleMask);
      dataSetStore.columnMapping = super.columnMapping;
      // Only the delete store's mutator becomes deleteCursor.
      if (type == -16382) {
         this.deleteCursor = mutator;
      }

      return dataSetStore;
   }

   private final void openDeleteIndex() {
      // The delete store has no root store and visible mask 1.
      this.deleteSet = this.createDataSetStore(null, -16382, 1, 0);
   }

   private final void openUpdateIndex() {
      // The update store uses this table as its root, with visible mask 2 and invisible mask 1.
      this.updateSet = this.createDataSetStore(this, -16380, 2, 1);
      CursorState updateState = this.updateSet.cursor.blobState;
      if (updateState != null) {
         // Chains the update store's blob state after the main cursor's.
         super.cursor.blobState.nextBlob = updateState;
      }

   }

   private final void openInsertIndex() {
      // A stored insert index is looked for first; only when none exists is a new one created.
      if (this.insertIndex == null) {
         super.store.openIndex(this, TableData.INSERT_INDEX);
      }

      if (this.insertIndex == null) {
         // An index with no sort keys, registered under mask 4.
         SortDescriptor sort = new SortDescriptor(new String[0]);
         RowIndex index = super.store.createIndex(this.connection, this.schema, sort, null, 4, 1, TableData.INSERT_INDEX, this.session);
         this.addIndexEntry(this, new SortedIndex(this.schema, this, index, null, null, sort, 4, 1), 4);
      }

   }

   /**
    * Returns the table data behind the delete index, opening it if needed.
    */
   final IndexSet getDeleteIndexData() {
      this.openPersistentIndex(1);
      return (IndexSet)this.deleteIndex.getData();
   }

   static final IndexSet getIndexSet(StorageDataSet dataSet) {
      return (IndexSet)MatrixData.getData(dataSet).getData();
   }

   final IndexSet getUpdateIndexData() {
      this.openPersistentIndex(2);
      return (IndexSet)this.updateIndex.getData();
   }

   /**
    * Opens the delete (1), update (2) or insert (4) index at most once; any other kind is ignored.
    */
   public final void openPersistentIndex(int kind) {
      switch(kind) {
      case 1:
         if (this.deleteIndex == null) {
            this.openDeleteIndex();
         }
         break;
      case 2:
         if (this.updateIndex == null) {
            this.openUpdateIndex();
         }
         break;
      case 4:
         if (this.insertIndex == null) {
            this.openInsertIndex();
         }
      }

   }

   final void initRecordState() {
      // recordState is sized to the cursor's variants array.
      this.recordState = new RecordState(super.cursor, super.cursor.variants.length, this);
   }

   /**
    * Runs the one-time setup and returns true only on the first call.
    */
   boolean initIfNeeded() {
      if (!this.initialized) {
         this.ensureStatusIndex();
         super.store.openIndex(this, SortCursorBuilder.SORT_INDEX);
         super.store.openIndex(this, -16379);
         this.initRecordState();
         this.initialized = true;
         return true;
      } else {
         return false;
      }
   }

   // A descending sort without an index name is served by the ascending index, wrapped with the original descriptor.
   private BTreeIndex buildSortIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter, DataRow values, RowVariant[] variants, int visibleMask, int invisibleMask) {
      boolean descending = sort != null && sort.isDescending() && sort.getIndexName() == null;
      SortDescriptor indexSort = sort;
      if (descending) {
         indexSort = this.ascendingCopy(sort);
         // An ascending index that already exists is reused rather than rebuilt.
         BTreeIndex ascending = (SortedIndex)this.findIndex(indexSort, dataSet.getLocale(), filter, visibleMask, invisibleMask);
         if (ascending != null) {
            return new SortedIndex(this.schema, this, ascending.rowIndex, ascending.keyIndex, null, sort, visibleMask, invisibleMask);
         }
      }

      BTreeIndex index;
      try {
         // sortBuilder stays set for the length of the build so cancelOperation can stop it.
         this.sortBuilder = new SortCursorBuilder(this);
         index = this.sortBuilder.build(this.connection, super.store, dataSet, indexSort, filter, values, variants, visibleMask, invisibleMask);
         super.store.commit();
      } finally {
         this.sortBuilder = null;
      }

      if (descending) {
         // The new ascending index is registered so that later descending requests can reuse it
         // and dropIndex can remove it.
         this.addIndexEntry(this, index, visibleMask);
         return new SortedIndex(this.schema, this, index.rowIndex, index.keyIndex, null, sort, visibleMask, invisibleMask);
      } else {
         return index;
      }
   }

   /**
    * Copies the name, keys, case setting, uniqueness and locale, leaving out the descending
    * information.
    */
   private final SortDescriptor ascendingCopy(SortDescriptor sort) {
      return new SortDescriptor(sort.getIndexName(), sort.getKeys(), null, sort.isCaseInsensitive(), sort.isUnique(), sort.getLocaleName());
   }

   private final void ensureStatusIndex() {
      if (this.statusIndex == null) {
         this.statusIndex = new IndexCursor(this, 14, 17);
      }

   }

   /**
    * Chooses or builds the index for a view. Masks 1 and 2, or no sort and no filter, give
    * statusIndex; mask 4 opens and returns the insert index; anything else builds a sort index,
    * and if building gives null, statusIndex is returned.
    */
   public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter, DataRow values, RowVariant[] variants, int visibleMask, int invisibleMask) {
      this.ensureStatusIndex();
      if (visibleMask == 1) {
         return this.statusIndex;
      } else if (visibleMask == 2) {
         return this.statusIndex;
      } else if (visibleMask == 4) {
         this.openInsertIndex();
         return this.insertIndex;
      } else if (sort == null && filter == null) {
         return this.statusIndex;
      } else {
         BTreeIndex index = this.buildSortIndex(dataSet, sort, filter, values, variants, visibleMask, invisibleMask);
         return index != null ? index : this.statusIndex;
      }
   }

   /**
    * Uses the same choices as createIndex but never builds; with mask 4 and no insert index open,
    * the superclass search is used.
    */
   public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int visibleMask, int invisibleMask) {
      if (visibleMask == 1) {
         return this.statusIndex;
      } else if (visibleMask == 2) {
         return this.statusIndex;
      } else if (visibleMask == 4) {
         return this.insertIndex != null ? this.insertIndex : super.findIndex(sort, locale, filter, visibleMask, invisibleMask);
      } else if (sort == null && filter == null) {
         return this.statusIndex;
      } else {
         return super.findIndex(sort, locale, filter, visibleMask, invisibleMask);
      }
   }

   void noteSort(SortDescriptor sort) {
   }

   /**
    * Grows extraIndexes by one, copying the existing entries, and appends the new definition last.
    */
   final IndexDef addIndexDef(Column[] columns, int flags, RowIndex rows) {
      IndexDef indexDef = new IndexDef(super.store, super.storeConnection, columns, flags, super.storeName, rows);
      int count = this.extraIndexes == null ? 0 : this.extraIndexes.length;
      IndexDef[] defs = new IndexDef[count + 1];
      if (count > 0) {
         System.arraycopy(this.extraIndexes, 0, defs, 0, count);
      }

      this.extraIndexes = defs;
      this.extraIndexes[count] = indexDef;
      return indexDef;
   }

   private final void clearIndexDefs() {
      // Each definition is reset before the array is dropped.
      if (this.extraIndexes != null) {
         for(int i = 0; i < this.extraIndexes.length; ++i) {
            this.extraIndexes[i].reset();
         }

         this.extraIndexes = null;
      }

   }

   // Finds the index definition whose column names match the data set's columns in order.
   final IndexDef findIndexDef(StorageDataSet dataSet) {
      if (this.extraIndexes != null) {
         for(int i = 0; i < this.extraIndexes.length; ++i) {
            Column[] indexColumns = this.extraIndexes[i].columns;
            // Column counts must match first; names are then compared in order, case-sensitively,
            // and the first full match wins.
            if (indexColumns.length == dataSet.getColumnCount()) {
               Column[] columns = dataSet.getColumns();
               int count = indexColumns.length;

               int j;
               for(j = 0; j < count && indexColumns[j].getColumnName().equals(columns[j].getColumnName()); ++j) {
               }

               // For example, index columns (A, B) against data set columns (A, C) stop with j =
               // 1, which is below the count of 2, so there is no match.
               if (j >= count) {
                  return this.extraIndexes[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Resets and drops the single index; always returns null.
    */
   final MatrixData closeSingleIndex() {
      if (this.singleIndex != null) {
         this.singleIndex.reset();
         this.singleIndex = null;
      }

      return null;
   }

   /**
    * The single index is created on the first call; later calls return it whatever dataSet and
    * flags they pass.
    */
   final MatrixData getSingleIndex(StorageDataSet dataSet, MatrixData data, int flags) {
      if (this.singleIndex == null) {
         RowIndex rows = super.store.createMatrixIndex(dataSet, flags, this);
         this.singleIndex = new IndexDef(super.store, super.storeConnection, dataSet.getColumns(), flags, super.storeName, rows);
      }

      return this.singleIndex;
   }

   /**
    * Resets the matching definition but leaves it in extraIndexes, and returns it, or null if none
    * matches.
    */
   final MatrixData findIndexDefAndClose(StorageDataSet dataSet) {
      IndexDef indexDef = this.findIndexDef(dataSet);
      if (indexDef != null) {
         indexDef.reset();
      }

      return indexDef;
   }

   /**
    * Returns the matching definition, or adds a new one backed by a new stream index.
    */
   final MatrixData getOrAddIndexDef(StorageDataSet dataSet, MatrixData data, int flags) {
      IndexDef indexDef = this.findIndexDef(dataSet);
      if (indexDef == null) {
         indexDef = this.addIndexDef(dataSet.getColumns(), flags, super.store.createStreamIndex(dataSet, flags, -16379, this));
      }

      return indexDef;
   }

   boolean supportsResolve() {
      return true;
   }

   /**
    * Opens the row index only on the first call; later calls do nothing.
    */
   public final void openData(StorageDataSet dataSet, boolean open) {
      if (super.rowIndex == null) {
         this.setRowIndex(super.store.openTable(dataSet, this, TableData.TABLE, 0, 0, open, (DataStoreConnection)dataSet.getStore(), this.session));
         this.initColumns(dataSet.getColumns());
         super.rowIndex.columnSet = this;
         // The system stream is recognised by its row handle matching the session's system stream
         // id, and it is always read-only.
         this.systemStream = super.rowIndex.session.state.getSystemStreamId() == super.rowIndex.rowHandle;
         if (this.systemStream) {
            this.readOnly = true;
         }

         // The table is resolvable only when the data set is resolvable as well.
         this.resolvable = this.supportsResolve() && dataSet.isResolvable();
      }

   }

   IndexSet(StoreSession store, TxSessionHandle session, String storeName, Object monitor) {
      super(store, storeName, monitor);
      this.session = session;
   }
}
