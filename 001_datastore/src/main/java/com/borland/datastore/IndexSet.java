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

/**
 * Table data kept in a store. Besides the sorted indexes it keeps hidden delete, update and insert
 * tracking indexes, and every write commits the store when work is pending.
 */
class IndexSet extends TableData {
   TxSessionHandle session;
   boolean checkUnique;
   TxContext txContext;
   private DataSetStore deleteSet;
   private DataSetStore updateSet;
   IndexCursor deleteCursor;
   IndexCursor statusIndex;
   private long currentRow;
   private int lastGeneration = -1;
   long lastRowId;
   private DataSetLoader loader;
   private SortCursorBuilder sortBuilder;
   ReadRow pendingRow;
   RowVariant[] originalVariants;
   RecordState recordState;
   IndexDef singleIndex;
   IndexDef[] extraIndexes;
   DataStoreConnection connection;
   private boolean pendingRestructure;
   Schema schema;
   boolean initialized;
   private boolean readOnly;
   private boolean ownsStore;

   /**
    * Renames every index of the table. The update and delete indexes are opened first, so they are
    * renamed even if no earlier call had loaded them.
    */
   final void renameIndexes(String var1, String var2) {
      for(int var3 = 0; var3 < this.indexesLength; ++var3) {
         RowIndex var4 = ((BTreeIndex)(SortedIndex)this.indexes[var3]).rowIndex;
         super.store.renameIndex(this.connection, var4, var1, var2);
      }

      if (this.singleIndex != null) {
         super.store.renameIndex(this.connection, ((TableData)this.singleIndex).rowIndex, var1, var2);
      }

      if (this.extraIndexes != null) {
         for(int var5 = 0; var5 < this.extraIndexes.length; ++var5) {
            super.store.renameIndex(this.connection, ((TableData)this.extraIndexes[var5]).rowIndex, var1, var2);
         }
      }

      this.openPersistentIndex(2);
      if (this.updateIndex != null) {
         super.store.renameIndex(this.connection, ((IndexCursor)this.updateIndex).rowIndex, var1, var2);
      }

      this.openPersistentIndex(1);
      if (this.deleteIndex != null) {
         super.store.renameIndex(this.connection, ((IndexCursor)this.deleteIndex).rowIndex, var1, var2);
      }

   }

   public void changeColumn(int var1, Column var2, Column var3) {
      TableData.checkColumn(var3);
      super.columnMapping.updateColumn(var1, var3, this);
   }

   public final String getStoreClassName() {
      return super.rowIndex != null && super.rowIndex.pageBuffer != null && super.rowIndex.pageBuffer.properties != null ? super.rowIndex.pageBuffer.properties.className : null;
   }

   private void addIndexEntry(TableData var1, DirectIndex var2, int var3) {
      this.addIndex(var2, var3);
   }

   public void addIndex(DirectIndex var1, int var2) {
      super.addIndex(var1, var2);
      this.checkUnique |= var1.getSort() != null && var1.getSort().isUnique();
   }

   /**
    * A restructure is pending exactly while a column mapping is held.
    */
   public boolean getNeedsRestructure() {
      return super.columnMapping != null;
   }

   public void commitRestructure(StorageDataSet var1) {
      String var2 = var1.getStoreName();
      StreamProperties var3 = super.store.getStreamProperties(this.session, var2);
      // A store name with no stream properties is reported as tableNotFound.
      if (var3 == null) {
         DataStoreException.tableNotFound(var2);
      }

      var3.columnMapping = super.columnMapping;
      super.store.commitRestructure(this.connection, var1, this, var3);
   }

   /**
    * Only one data set may restructure this table at a time. A repeat call from the same data set
    * keeps the existing mapping; another data set gets restructureConflict.
    */
   public void prepareRestructure(StorageDataSet var1) {
      if (super.columnMapping == null) {
         super.columnMapping = new ColumnMapping(var1, super.descriptor.columns);
      } else if (super.columnMapping.dataSet != var1) {
         DataStoreException.restructureConflict();
      }

   }

   final void attachConnection(DataStoreConnection var1) {
      this.connection = var1;
      super.storeConnection = var1;
      if (var1 != null) {
         // Writes are refused when the table is the store's own system stream or the connection
         // lacks rights bit 8.
         this.readOnly = this.ownsStore || (var1.getRights() & 8) == 0;
         this.session.handle = var1.transaction;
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

   public final boolean dropIndex(SortDescriptor var1, Locale var2, RowFilterListener var3, int var4, int var5) {
      // A descending sort also has the descendingCopy index that buildSortIndex registers to back
      // it, so that one is dropped too.
      if (var1 != null && var1.isDescending()) {
         SortDescriptor var6 = this.descendingCopy(var1);
         this.dropIndex(var6, var2, var3, var4, var5);
      }

      // The in-memory index list (which holds the stored indexes too, TableData.openIndex) and the
      // store's directory entry are both dropped.
      return super.dropIndex(var1, var2, var3, var4, var5) | super.store.dropIndex(this.connection, this.schema.storeName, var1, var3);
   }

   public void freeFetchIndex() {
      RowIndex var1 = super.store.findFetchIndex(super.storeName, this);
      if (var1 != null) {
         super.store.freeIndex(this.connection, super.storeName, var1);
      }

   }

   public void cancelOperation() {
      // Each field is read once into a local, because restructure and buildSortIndex null it in a
      // finally block and that could happen between the check and the call.
      DataSetLoader var1 = this.loader;
      if (var1 != null) {
         var1.cancelLoad();
      }

      SortCursorBuilder var2 = this.sortBuilder;
      if (var2 != null) {
         var2.cancelLoad();
      }

   }

   /**
    * Always returns null. The loader stays in a field only while loading so cancelOperation can
    * reach it, and it is cleared even if the load fails.
    */
   public MatrixData restructure(StorageDataSet var1, CalcFieldsListener var2, CalcAggFieldsListener var3) {
      MatrixData var4 = null;

      try {
         this.loader = new DataSetLoader();
         this.loader.loadTable(var1, this, super.columnMapping, var2, var3);
         super.store.commit();
      } finally {
         this.loader = null;
      }

      return var4;
   }

   void noteChange(int var1) {
      // Does nothing while the table is unopened or unconnected, or for change kind 2. Otherwise
      // every index hears of the change before the base class does.
      if (super.rowIndex != null && this.connection != null && var1 != 2) {
         int var2;
         for(var2 = 0; var2 < this.indexesLength; ++var2) {
            this.indexes[var2].note(var1);
         }

         if (this.insertIndex != null) {
            this.insertIndex.note(var1);
         }

         if (this.deleteIndex != null) {
            this.deleteIndex.note(var1);
         }

         if (this.updateIndex != null) {
            this.updateIndex.note(var1);
         }

         if (this.extraIndexes != null) {
            for(var2 = 0; var2 < this.extraIndexes.length; ++var2) {
               ((TableData)this.extraIndexes[var2]).noteChange(var1);
            }
         }

         if (this.singleIndex != null) {
            ((TableData)this.singleIndex).noteChange(var1);
         }

         super.noteChange(var1);
      }

   }

   void reset() {
      // Dropped so the next restoreStoreRow builds it again from the current schema columns.
      this.originalVariants = null;
      this.initialized = false;
      this.closeIndexes();
      this.clearIndexDefs();
      this.closeSingleIndex();
      super.reset();
   }

   public final void getOriginalVariant(long var1, int var3, Variant var4) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      ((TableData)this.updateSet).getVariant(var1, var3, var4);
   }

   public final void getOriginalRow(long var1, Variant[] var3) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      ((TableData)this.updateSet).getRowData(var1, var3);
   }

   public void getUpdatedRows(StorageDataSet var1, DataSetView var2) {
      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      DataSetStore var3 = (DataSetStore)this.updateIndex.getData();
      this.copyTableInfo(var1, var3.dataSet);
      MatrixData.setStorageDataSet(var2, var3.dataSet);
   }

   private final void copyTableInfo(StorageDataSet var1, StorageDataSet var2) {
      MatrixData.setTableName(var2, var1.getTableName());
      var2.setSchemaName(var1.getSchemaName());
   }

   public void getDeletedRows(StorageDataSet var1, DataSetView var2) {
      if (this.deleteIndex == null) {
         this.openDeleteIndex();
      }

      DataSetStore var3 = (DataSetStore)this.deleteIndex.getData();
      this.copyTableInfo(var1, var3.dataSet);
      MatrixData.setStorageDataSet(var2, var3.dataSet);
   }

   public int getStatus(long var1) {
      return this.statusIndex.getStatus(var1);
   }

   public void setStatus(long var1, int var3) {
      // Statuses with bit 1 set go to deleteCursor, which only openDeleteIndex assigns. All other
      // statuses go to statusIndex.
      if ((var3 & 1) != 0) {
         this.deleteCursor.setStatus(var1, var3);
      } else {
         this.statusIndex.setStatus(var1, var3);
      }

   }

   public final void getModifiedRows(DataSet var1, DataSet var2, DataSet var3) {
   }

   final RowVariant[] fetchVariants(long var1) {
      super.rowIndex.seekPosition(var1);
      super.cursor.readRow(((Cursor)super.cursor).variants);
      this.currentRow = var1;
      return ((Cursor)super.cursor).variants;
   }

   final void prepareRow(long var1) {
      // Cached row state is kept only when the same row is asked for again and the row index
      // generation still matches. Otherwise it is cleared.
      if (var1 == this.currentRow && this.lastGeneration == super.rowIndex.generation) {
         super.rowIndex.seekPosition(var1);
      } else {
         super.rowIndex.seekPosition(var1);
         this.clearRow();
         this.currentRow = var1;
      }

   }

   public void emptyStoreRow(long var1) {
      this.deleteStoreRow(var1);
      this.indexDelete(var1);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   public void deleteStoreRow(long var1) {
      if (this.readOnly) {
         this.checkWritable();
      }

      // On a resolvable table the delete index must exist before the update, so the removed row
      // can be recorded there.
      if (this.deleteIndex == null && this.resolvable) {
         this.openDeleteIndex();
      }

      this.recordState.deleted = true;
      this.recordState.position = this.resolvable ? 0 : 1;
      super.cursor.moveTo(var1, 0);
      super.rowIndex.advance();
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   /**
    * When var5 is true, no copy of the original row is saved. Restores and replaced loaded rows
    * pass true so the saved original is not overwritten.
    */
   private final void writeStoreRow(long var1, RowVariant[] var3, Column[] var4, boolean var5) {
      if (this.readOnly) {
         this.checkWritable();
      }

      if (this.updateIndex == null && this.resolvable) {
         this.openUpdateIndex();
      }

      this.recordState.values = this.mapVariants(var3);
      int var6;
      // Unique keys are checked before anything is written, so a duplicate fails while the row is
      // still unchanged.
      if (this.checkUnique) {
         for(var6 = 0; var6 < this.indexesLength; ++var6) {
            this.indexes[var6].uniqueCheck(var1, var3, true);
         }
      }

      this.recordState.deleted = false;
      // Cleared before update so the test below sees only what this update reported.
      this.recordState.dirty = false;
      this.recordState.position = 0;
      super.cursor.moveTo(var1, 0);
      super.rowIndex.advance();
      // The record is written unless it is dirty with no index needing a change. The row itself is
      // rewritten only when not dirty.
      if (!this.recordState.dirty || this.indexUpdateCount > 0) {
         super.cursor.loadKey(true, this.recordState.data, 0, this.recordState.version);
         if (this.indexUpdateCount > 0) {
            this.indexUpdate(var1);
         }

         if (!this.recordState.dirty) {
            super.rowIndex.beginEdit(super.cursor, false);
         }
      }

      if (this.saveOriginal && !var5) {
         this.updateIndex.addStore(var1);
      }

   }

   public final void restoreStoreRow(long var1) {
      if (this.readOnly) {
         this.checkWritable();
      }

      if (this.originalVariants == null) {
         this.originalVariants = TableData.createVariants(this.schema.getDataSet().getColumns());
      }

      if (this.updateIndex == null) {
         this.openUpdateIndex();
      }

      this.getOriginalRow(var1, this.originalVariants);

      // Every column is flagged as changed so that each index keyed on any column is refreshed
      // with the restored values.
      for(int var3 = 0; var3 < this.originalVariants.length; ++var3) {
         this.originalVariants[var3].changed = true;
      }

      this.markIndexesForUpdate(this.originalVariants);
      this.writeStoreRow(var1, this.originalVariants, (Column[])null, true);
      if (this.updateIndex != null) {
         this.updateIndex.delete(var1);
      }

      // Status 8 marks a restored row. replaceLoadedRow overwrites such a row in place.
      this.setStatus(var1, 8);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   public void updateStoreRow(long var1, RowVariant[] var3, Column[] var4) {
      if (this.readOnly) {
         this.checkWritable();
      }

      this.writeStoreRow(var1, var3, var4, false);
      if (super.store.state.pending != 0) {
         super.store.commit();
      }

   }

   public final long replaceLoadedRow(long var1, ReadWriteRow var3, RowVariant[] var4, int var5) {
      // -1 means there is no existing row. A restored row keeps its id and takes the new values.
      // Any other case inserts a new row.
      if (var1 != -1L && this.getStatus(var1) == 8) {
         this.writeStoreRow(var1, var4, (Column[])null, true);
         this.setStatus(var1, var5);
         if (super.store.state.pending != 0) {
            super.store.commit();
         }

         return var1;
      } else {
         return this.insertRow(var3, var4, var5);
      }
   }

   final void prepareDeleteIndexes() {
      int var1;
      if (this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(var1 = 0; var1 < this.indexesLength; ++var1) {
            this.indexes[var1].prepareDelete();
         }
      }

      if (this.resolvable) {
         // columnCount holds the row status here. headerSize is the same status with bit 1 set.
         this.recordState.columnCount = super.cursor.getFlags();
         this.recordState.headerSize = (short)(this.recordState.columnCount | 1);
         // Bit 4 is tested before bit 2, so a row with both set is removed only from the insert
         // index. The update index entry is keyed by the long in column 0.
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

         if (this.deleteIndex != null) {
            this.deleteIndex.prepareInsert();
         }
      }

   }

   final void prepareUpdateIndexes() {
      this.recordState.columnCount = super.cursor.getFlags();
      // Only the low 16 bits of the status are passed to saveRow.
      this.recordState.headerSize = (short)this.saveRow(this.recordState.columnCount & '\uffff');
      int var1;
      if (this.indexUpdateCount > 0 && this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(var1 = 0; var1 < this.indexesLength; ++var1) {
            this.indexes[var1].prepareUpdate();
         }
      }

      // Any earlier update entry is removed before a new one is prepared, so each row keeps a
      // single saved original.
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
    * A failed addStore on a non-unique index is ignored. A failure on a unique index undoes the
    * earlier indexes, for example the first two when the third fails, then rolls back the
    * transaction and reports a duplicate key.
    */
   private final void addToIndexes(int var1, long var2) {
      for(int var4 = 0; var4 < this.indexesLength; ++var4) {
         DirectIndex var5 = this.indexes[var4];
         if (var5.isIndexMaintained()) {
            var5.prepareInsert();
            if (!var5.addStore(var2)) {
               SortDescriptor var6 = var5.getSort();
               if (var6 != null && var6.isUnique()) {
                  // undo the entries already added to the earlier indexes
                  for(int var7 = 0; var7 < var4; ++var7) {
                     DirectIndex var8 = this.indexes[var7];
                     var8.prepareInsert();
                     var8.deleteStore(0L);
                  }

                  if (this.connection != null) {
                     ((DataStoreConnection)this.connection).transaction.rollback();
                  }

                  this.pendingRow = null;

                  ValidationException.duplicateKey(this.schema.getDataSet(), ((SortedIndex)this.indexes[var4]).getSort());
               }
            }
         }
      }

      if (this.insertIndex != null && (var1 & 4) != 0) {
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
      for (int i = 0; row != null && i < values.length && i < row.length; ++i) {
         if (row[i] != null) {
            values[i].setVariant(row[i]);
         }
      }
      this.insertRow((ReadRow)null, values, status);
   }

   final boolean hasRowFilters() {
      for(int var1 = 0; var1 < this.indexesLength; ++var1) {
         if (this.indexes[var1].getRowFilterListener() != null) {
            return true;
         }
      }

      return false;
   }

   final void setColumnMapping(ColumnMapping var1) {
      super.columnMapping = var1;
      if (this.updateSet != null) {
         ((TableData)this.updateSet).columnMapping = var1;
      }

      if (this.deleteSet != null) {
         ((TableData)this.deleteSet).columnMapping = var1;
      }

   }

   final int mapColumn(int var1) {
      return super.columnMapping == null ? var1 : super.columnMapping.getColumnIndex(var1);
   }

   final void registerInsert(long var1, int var3) {
      this.lastRowId = var1;
      this.pendingRow = null;
      // Same completion as in insertRow, for an insert whose row was added elsewhere.
      if (super.rowIndex.beginInsert(super.cursor)) {
         if (this.insertIndex != null && (var3 & 4) != 0) {
            this.insertIndex.addStore(this.lastRowId);
         }

         if (super.store.state.pending != 0) {
            super.store.commit();
         }

      } else {
         DataStoreException.insertFailed();
      }
   }

   public final long insertRow(ReadRow var1, RowVariant[] var2, int var3) {
      if (this.readOnly) {
         this.checkWritable();
      }

      // The insert index is opened only for resolvable tables and only when status bit 4 is set.
      if (this.insertIndex == null && this.resolvable && (var3 & 4) != 0) {
         this.openInsertIndex();
      }

      if (super.columnMapping != null) {
         var2 = this.mapVariants(var2);
      }

      // The row id is taken before the indexes are updated. pendingRow holds the source row while
      // the indexes are filled.
      this.lastRowId = super.rowIndex.insertRow(var2, (short)var3);
      this.pendingRow = var1;
      this.addToIndexes(var3, this.lastRowId);
      this.pendingRow = null;
      if (super.rowIndex.beginInsert(super.cursor)) {
         if (this.insertIndex != null && (var3 & 4) != 0) {
            this.insertIndex.addStore(this.lastRowId);
         }

         if (super.store.state.pending != 0) {
            super.store.commit();
         }

         return this.lastRowId;
      } else {
         DataStoreException.insertFailed();
         return 0L;
      }
   }

   private final void checkWritable() {
      DataSetException.readOnlyStore(this.schema.storeName);
   }

   // Opens a hidden, non-resolvable table over this store and registers its index.
   private final DataSetStore createDataSetStore(IndexSet var1, int var2, int var3, int var4) {
      TableDataSet var5 = new TableDataSet();
      var5.setStoreName(this.schema.storeName);
      var5.setResolvable(false);
      DataSetStore var6 = new DataSetStore(this.connection, super.store, this, var1, var5, var2, var3, var4);
      var5.setStore(var6);
      // During a restructure the hidden table takes the target layout, so its rows match the
      // mapped columns.
      if (super.columnMapping == null) {
         var5.setColumns(this.schema.cloneColumns());
      } else {
         var5.setColumns(((StorageDataSet)super.columnMapping.dataSet).cloneColumns());
      }

      var5.open();
      RowMutator var7 = new RowMutator(this, var6, var2, var3, var4);
      this.addIndexEntry(var6, var7, var3);
      ((TableData)var6).columnMapping = super.columnMapping;
      // Only the delete index store becomes deleteCursor, which setStatus uses for bit 1.
      if (var2 == -16382) {
         this.deleteCursor = var7;
      }

      return var6;
   }

   private final void openDeleteIndex() {
      this.deleteSet = this.createDataSetStore((IndexSet)null, -16382, 1, 0);
   }

   private final void openUpdateIndex() {
      this.updateSet = this.createDataSetStore(this, -16380, 2, 1);
      CursorState var1 = ((Cursor)((TableData)this.updateSet).cursor).blobState;
      // The main cursor is linked to the update cursor's state, if it has one.
      if (var1 != null) {
         ((Cursor)super.cursor).blobState.nextBlob = var1;
      }

   }

   private final void openInsertIndex() {
      // An existing persistent insert index is opened first. A new one with an empty sort is
      // created only if none is found.
      if (this.insertIndex == null) {
         super.store.openIndex(this, -16381);
      }

      if (this.insertIndex == null) {
         SortDescriptor var1 = new SortDescriptor(new String[0]);
         RowIndex var2 = super.store.createIndex(this.connection, this.schema, var1, null, 4, 1, -16381, this.session);
         this.addIndexEntry(this, new SortedIndex(this.schema, this, var2, null, null, var1, 4, 1), 4);
      }

   }

   final IndexSet getDeleteIndexData() {
      this.openPersistentIndex(1);
      return (IndexSet)this.deleteIndex.getData();
   }

   static final IndexSet getIndexSet(StorageDataSet var0) {
      return (IndexSet)MatrixData.getData(var0).getData();
   }

   final IndexSet getUpdateIndexData() {
      this.openPersistentIndex(2);
      return (IndexSet)this.updateIndex.getData();
   }

   public final void openPersistentIndex(int var1) {
      switch(var1) {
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
      this.recordState = new RecordState(super.cursor, ((Cursor)super.cursor).variants.length, this);
   }

   /**
    * Returns true only on the call that does the one-time setup.
    */
   boolean initIfNeeded() {
      if (!this.initialized) {
         this.ensureStatusIndex();
         super.store.openIndex(this, -16377);
         super.store.openIndex(this, -16379);
         this.initRecordState();
         this.initialized = true;
         return true;
      } else {
         return false;
      }
   }

   // A descending sort without an index name is served by the ascending index, wrapped with the original descriptor.
   private BTreeIndex buildSortIndex(StorageDataSet var1, SortDescriptor var2, RowFilterListener var3, DataRow var4, RowVariant[] var5, int var6, int var7) {
      boolean var8 = var2 != null && var2.isDescending() && var2.getIndexName() == null;
      SortDescriptor var9 = var2;
      if (var8) {
         var9 = this.descendingCopy(var2);
         BTreeIndex var10 = (SortedIndex)this.findIndex(var9, var1.getLocale(), var3, var6, var7);
         if (var10 != null) {
            return new SortedIndex(this.schema, this, var10.rowIndex, var10.keyIndex, null, var2, var6, var7);
         }
      }

      // The builder stays in a field only during the build so cancelOperation can stop it, and it
      // is cleared even if the build fails.
      BTreeIndex var13;
      try {
         this.sortBuilder = new SortCursorBuilder(this);
         var13 = this.sortBuilder.build(this.connection, super.store, var1, var9, var3, var4, var5, var6, var7);
         super.store.commit();
      } finally {
         this.sortBuilder = null;
      }

      // The built index is registered in the index list, so later descending sorts find and reuse
      // it instead of building again. The caller gets a wrapper carrying the original descriptor.
      if (var8) {
         this.addIndexEntry(this, var13, var6);
         return new SortedIndex(this.schema, this, var13.rowIndex, var13.keyIndex, null, var2, var6, var7);
      } else {
         return var13;
      }
   }

   private final SortDescriptor descendingCopy(SortDescriptor var1) {
      return new SortDescriptor(var1.getIndexName(), var1.getKeys(), null, var1.isCaseInsensitive(), var1.isUnique(), var1.getLocaleName());
   }

   private final void ensureStatusIndex() {
      if (this.statusIndex == null) {
         this.statusIndex = new IndexCursor(this, 14, 17);
      }

   }

   public DirectIndex createIndex(StorageDataSet var1, SortDescriptor var2, RowFilterListener var3, DataRow var4, RowVariant[] var5, int var6, int var7) {
      this.ensureStatusIndex();
      // Kinds 1 and 2, and any request with neither sort nor filter, share statusIndex. Kind 4
      // uses the insert index. statusIndex is also returned when the builder yields null.
      if (var6 == 1) {
         return this.statusIndex;
      } else if (var6 == 2) {
         return this.statusIndex;
      } else if (var6 == 4) {
         this.openInsertIndex();
         return this.insertIndex;
      } else if (var2 == null && var3 == null) {
         return this.statusIndex;
      } else {
         BTreeIndex var8 = this.buildSortIndex(var1, var2, var3, var4, var5, var6, var7);
         return (DirectIndex)(var8 != null ? var8 : this.statusIndex);
      }
   }

   public DirectIndex findIndex(SortDescriptor var1, Locale var2, RowFilterListener var3, int var4, int var5) {
      if (var4 == 1) {
         return this.statusIndex;
      } else if (var4 == 2) {
         return this.statusIndex;
      } else if (var4 == 4) {
         // Kind 4 falls back to a general lookup while no insert index is open.
         return this.insertIndex != null ? this.insertIndex : super.findIndex(var1, var2, var3, var4, var5);
      } else if (var1 == null && var3 == null) {
         return this.statusIndex;
      } else {
         return super.findIndex(var1, var2, var3, var4, var5);
      }
   }

   void noteSort(SortDescriptor var1) {
   }

   final IndexDef addIndexDef(Column[] var1, int var2, RowIndex var3) {
      IndexDef var4 = new IndexDef(super.store, super.storeConnection, var1, var2, super.storeName, var3);
      // The array grows by exactly one and the new entry goes last. With 2 entries, the new one
      // lands at index 2 of a 3-element array.
      int var5 = this.extraIndexes == null ? 0 : this.extraIndexes.length;
      IndexDef[] var6 = new IndexDef[var5 + 1];
      if (var5 > 0) {
         System.arraycopy(this.extraIndexes, 0, var6, 0, var5);
      }

      this.extraIndexes = var6;
      this.extraIndexes[var5] = var4;
      return var4;
   }

   private final void clearIndexDefs() {
      if (this.extraIndexes != null) {
         for(int var1 = 0; var1 < this.extraIndexes.length; ++var1) {
            this.extraIndexes[var1].reset();
         }

         this.extraIndexes = null;
      }

   }

   // Finds the index definition whose column names match the data set's columns in order.
   final IndexDef findIndexDef(StorageDataSet var1) {
      if (this.extraIndexes != null) {
         for(int var2 = 0; var2 < this.extraIndexes.length; ++var2) {
            Column[] var3 = this.extraIndexes[var2].columns;
            // Only column count and column names are compared, not types. The first match wins,
            // and null means no match.
            if (var3.length == ((ReadRow)var1).getColumnCount()) {
               Column[] var4 = ((ReadRow)var1).getColumns();
               int var5 = var3.length;

               int var6;
               for(var6 = 0; var6 < var5 && var3[var6].getColumnName().equals(var4[var6].getColumnName()); ++var6) {
               }

               if (var6 >= var5) {
                  return this.extraIndexes[var2];
               }
            }
         }
      }

      return null;
   }

   final MatrixData closeSingleIndex() {
      if (this.singleIndex != null) {
         this.singleIndex.reset();
         this.singleIndex = null;
      }

      return null;
   }

   final MatrixData getSingleIndex(StorageDataSet var1, MatrixData var2, int var3) {
      if (this.singleIndex == null) {
         RowIndex var4 = super.store.createMatrixIndex(var1, var3, this);
         this.singleIndex = new IndexDef(super.store, super.storeConnection, ((ReadRow)var1).getColumns(), var3, super.storeName, var4);
      }

      return this.singleIndex;
   }

   final MatrixData findIndexDefAndClose(StorageDataSet var1) {
      IndexDef var2 = this.findIndexDef(var1);
      if (var2 != null) {
         // The matching entry is reset but stays in extraIndexes.
         var2.reset();
      }

      return var2;
   }

   final MatrixData getOrAddIndexDef(StorageDataSet var1, MatrixData var2, int var3) {
      IndexDef var4 = this.findIndexDef(var1);
      if (var4 == null) {
         var4 = this.addIndexDef(((ReadRow)var1).getColumns(), var3, super.store.createStreamIndex(var1, var3, -16379, this));
      }

      return var4;
   }

   boolean supportsResolve() {
      return true;
   }

   public final void openData(StorageDataSet var1, boolean var2) {
      // Runs only on the first open. A table stored in the store's system stream is always opened
      // read-only.
      if (super.rowIndex == null) {
         this.setRowIndex(super.store.openTable(var1, this, -32768, 0, 0, var2, (DataStoreConnection)var1.getStore(), this.session));
         this.initColumns(((ReadRow)var1).getColumns());
         ((RowIndex)super.rowIndex).columnSet = this;
         this.ownsStore = ((RowIndex)super.rowIndex).session.state.getSystemStreamId() == ((RowIndex)super.rowIndex).rowHandle;
         if (this.ownsStore) {
            this.readOnly = true;
         }

         this.resolvable = this.supportsResolve() && var1.isResolvable();
      }

   }

   IndexSet(StoreSession var1, TxSessionHandle var2, String var3, Object var4) {
      super(var1, var3, var4);
      this.session = var2;
   }
}
