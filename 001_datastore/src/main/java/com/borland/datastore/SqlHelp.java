/*
 * Lets the SQL engine reach into a DataStoreConnection and its session. Static helpers read or set
 * connection fields, open and close temporary cursors, and check or drop indexes. An instance
 * bound to one connection builds the cursors of a query plan (sort, join, union, index range) and
 * copies rows into temp tables or existing tables. It holds one statement blob state in blob and
 * up to four idle ones in blobPool: mkBlob or setBlobUser fill blob, setBlobOwner hands it to a
 * cursor or pools it, and accessChange releases the pool. If the connection has a diagnostics
 * writer at construction, temp-table copies and sort builds are logged through execLog.
 */
package com.borland.datastore;

import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.SqlLeftOuterJoinCursor;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.PrintWriter;

/**
Gives the SQL engine access to the internals of a DataStoreConnection.
*/
public class SqlHelp implements AccessListener
   {
   public static final PrintWriter getDiagWriter( DataStoreConnection dsc )
      {
      return dsc.diagWriter;
      }
   public static final void setDiagWriter( DataStoreConnection dsc, PrintWriter pw )
      {
      dsc.diagWriter = pw;
      }
   public static final void setInMemoryTemp( DataStoreConnection dsc, boolean mem )
      {
      dsc.inMemoryTemp = mem;
      }
   public static final void setTxRequired( DataStoreConnection dsc )
      {
      dsc.setTxRequired();
      }
   /**
    * Only a read-only session yields a monitor; otherwise callers get null.
    */
   public final Object getRoMonitor()
      {
      return connection.session.isReadOnly() ? connection.session.roMonitor : null;
      }
   public final boolean isReadOnly()
      {
      return connection.session.isReadOnly();
      }
   public static final StorageDataSet getDataSet( Cursor c )
      {
      return ( (RowCursor) c ).dataSet;
      }
   /**
    * Unlike getDataSet, which casts without checking, this returns null for any cursor that is not
    * a RowCursor.
    */
   public static final StorageDataSet getDataSetOf( Cursor c )
      {
      if ( !( c instanceof RowCursor ) )
         {
         return null;
         }
      else
         {
         return ( (RowCursor) c ).dataSet;
         }
      }
   public final int[] getSortProjections( Cursor c )
      {
      return ( (SortCursor) c ).projections;
      }
   public static StreamProperties getStreamProperties( DataStoreConnection store, String streamName, short column )
      {
      return store.session.getStreamProperties( store, streamName, column );
      }
   /**
    * Fills every slot of v from the column with the same ordinal, so v.length must not exceed the
    * cursor's column count.
    */
   public static final void getCursorValues( Cursor c, Variant v[] )
      {
      for ( int ii = 0; ii < v.length; ii++ )
         {
         v[ ii ] = c.getValue( ii );
         }
      }
   /**
    * Resets the first k entries of nv to null; entries past k are left as they are, and c is not
    * read.
    */
   static public void initNullValues( Cursor c, Variant nv[], int k )
      {
      for ( int ii = 0; ii < k; ii++ )
         {
         nv[ ii ].setVariant( Variant.nullVariant );
         }
      }
   /**
    * Packs the first k values of ev one after another into the row buffer of c, stamping each key
    * element with the new generation so its value and null state count as current. Offsets
    * accumulate from what putValue returns: if the first value takes 4 bytes, the second starts at
    * offset 4.
    */
   static public void setJoinValues( Cursor c, Variant ev[], int k )
      { // Start a new generation before writing the join values
      c.newGen();
      int offset = 0;
      for ( int ii = 0; ii < k; ii++ )
         {
         c.keyElements[ ii ].offset = offset;
         c.keyElements[ ii ].valueGen = c.segGen;
         c.keyElements[ ii ].nullGen = c.segGen;
         c.keyElements[ ii ].elementCount = c.keyElements.length;
         offset += c.keyElements[ ii ].putValue( c.rowBuffer, offset, ev[ ii ] );
         }
      }
   /**
    * Stores text into sp before the session parses it, so the parse works on the given text; the
    * result is the session's.
    */
   public static boolean parseProperties( DataStoreConnection connection,
         StreamProperties sp, String text, int create )
      {
      sp.text = text;
      return connection.session.parseProperties( sp, create, null );
      }
   public static final StreamProperties createStreamProperties()
      {
      return new StreamProperties();
      }
   public static boolean exists( DataStoreConnection connection, String tmpName, int type )
      {
      return connection.store.exists( connection, tmpName, type );
      }
   public static int getStoreVersion( DataStoreConnection connection )
      {
      return connection.session.getVersion();
      }

   /**
    * Opens a TableDataSet on storeName through this connection, then drops or looks up the index
    * named indexName; the data set is closed in finally even when the drop or the check throws.
    */
   private static final boolean checkIndex( DataStoreConnection connection, String storeName, String indexName,
         boolean drop )
      {
      SortDescriptor descriptor = new SortDescriptor( indexName, null, null, false, false, null );
      TableDataSet set = new TableDataSet();
      set.setStoreName( storeName );
      set.setStore( connection );
      set.open();
      boolean result;
      try
         {
         if ( drop )
            {
            result = set.dropIndex( descriptor, null );
            }
         else
            {
            result = set.indexExists( descriptor, null );
            }
         }
      finally
         {
         set.close();
         }
      return result;
      }

   public static boolean dropIndex( DataStoreConnection connection, String storeName, String indexName )
      {
      return checkIndex( connection, storeName, indexName, true );
      }

   public static boolean indexExists( DataStoreConnection connection, String storeName, String indexName )
      {
      return checkIndex( connection, storeName, indexName, false );
      }

   /**
    * Runs when the connection's access changes, because the constructor registers this listener.
    * Every pooled idle blob state is released and the pool dropped, so a later mkBlob builds a new
    * one; the blob currently held is not touched.
    */
   public void accessChange( AccessEvent e )
      {
      if ( blobPool != null )
         {
         try
            {
            for ( int ii = 0; ii < blobPool.length; ii++ )
               {
               if ( blobPool[ ii ] != null )
                  {
                  blobPool[ ii ].release( true );
                  }
               }
            blobPool = null;
            }
         catch ( Exception ex )
            { // errors while releasing pooled blobs are ignored
            }
         }
      }

   /**
   * Locks the row reported by the exception within its transaction.
   */
   public void lockRow( TxException txe )
      {
      txe.transaction.lockRow( connection, txe.lsn, true );
      }
   /**
   * Locks a row of a statement's table data set as the table cursors do (RowCursor.lockRow): a row
   * another connection holds throws TxException 6026, on which the QueryEngine waits for the row
   * and runs the statement again.
   */
   public void lockRow( StorageDataSet dss, long internalRow )
      {
      IndexSet table = IndexSet.getIndexSet( dss );
      if ( table.hostLockContext != null && table.session != null && table.session.session != null )
         {
         table.session.session.lockRow( (DataStoreConnection) dss.getStore(), internalRow, false );
         }
      }
   public void canRowLock( StorageDataSet dss, int maxRowLocks )
      {
      // Unless the connection's lockMode is 8, takes csLock with option 8195 on the data set when
      // maxRowLocks is negative or above the data store's row lock limit. With a limit of 100, a
      // request for 500 takes it and a request for 50 does not.
      if ( connection.lockMode != 8
            && ( maxRowLocks < 0 || maxRowLocks > connection.getDataStore().getMaxRowLocks() ) )
         {
         csLock( dss, 8195, true );
         }
      }
   public void lock( String tableName, int granularity )
      {
      LockTx tableLock = new LockTx( tableName, 1 );
      connection.lock( tableName, tableLock, 1,
            granularity, 0 );
      // Set only after connection.lock returns, so tableLock stays unlocked if the lock call throws.
      tableLock.locked = true;
      }
   public void csLock( StorageDataSet dss, int opt,
         boolean singleThread )
      {
      connection.csLock( dss, opt, singleThread );
      }

   public SqlExecLog execLog;
   private DataStoreConnection connection;
   /**
    * execLog is created only if a diagnostics writer is already set at this point, and registering
    * as access listener makes accessChange run for this connection.
    */
   public SqlHelp( DataStoreConnection ds )
      {
      connection = ds;
      PrintWriter pw = getDiagWriter( connection );
      if ( pw != null )
         {
         execLog = new SqlExecLog( connection, pw );
         }
      connection.addAccessListener( this );
      }
   private SqlIndexCursor indexCursor; // Reused by compareCursor
   /**
    * Idle statement blob states kept for reuse in four slots, allocated by the first returnBlob
    * that pools one; null again after accessChange.
    */
   private CursorState blobPool[];
   /**
    * The statement blob state that setBlobUser hands to cursors; null when none is held.
    */
   private CursorState blob;

   /**
    * If c already holds a blob state other than blob, the helper's own blob goes back through
    * returnBlob. Otherwise, if blob has users, c takes ownership of it with releaseBlob set, and
    * the helper forgets it so the next mkBlob gets another; an unused blob is returned to the pool
    * instead.
    */
   public final void setBlobOwner( Cursor c )
      {
      if ( c.blobState != null && c.blobState != blob )
         {
         returnBlob();
         }
      else
         {
         if ( blob != null && blob.getUseCount() > 0 )
            {
            c.blobState = blob;
            c.blobOwner = true;
            c.releaseBlob = true;
            blob = null;
            }
         else
            {
            returnBlob();
            }
         }
      }

   /**
    * Makes c share the current statement blob, taking one from the pool or creating one if none is
    * held; in read-only mode with no blob held, c gets none.
    */
   public final void setBlobUser( Cursor c )
      {
      if ( blob == null )
         {
         // a read-only store has no page for a statement blob store: the cursor reads through its tables
         if ( isReadOnly() )
            {
            return;
            }
         mkBlob();
         }
      c.useBlobState( blob );
      }

   // Puts an unused blob back into the pool, or releases it when the pool is full or it is in use
   final void returnBlob()
      {
      if ( blob != null )
         {
         if ( blob.getUseCount() == 0 )
            {
            if ( blobPool == null )
               {
               blobPool = new CursorState[ 4 ];
               }
            // Takes the first free slot; when all four are filled, blob stays set and is released
            // below.
            for ( int ii = 0; ii < blobPool.length; ii++ )
               {
               if ( blobPool[ ii ] == null )
                  {
                  blobPool[ ii ] = blob;
                  blob = null;
                  break;
                  }
               }
            }
         if ( blob != null )
            {
            blob.release( true );
            blob = null;
            }
         }
      }

   /**
    * Does nothing if a blob is already held. Otherwise it moves the first pooled blob state out of
    * the pool, and only when none is pooled does it create a new cursor state on the temp
    * connection under a fresh temp name.
    */
   public final void mkBlob()
      {
      if ( blob == null )
         {
         if ( blobPool != null )
            {
            for ( int ii = 0; ii < blobPool.length; ii++ )
               {
               if ( blobPool[ ii ] != null )
                  {
                  blob = blobPool[ ii ];
                  blobPool[ ii ] = null;
                  break;
                  }
               }
            }
         if ( blob == null )
            {
            DataStoreConnection conn = connection.tempConnection();
            blob = conn.session.createCursorState( conn, nextTempName(), null );
            }
         }
      }

   public final Cursor createUnionCursor( Cursor cursors[] )
      {
      return new SqlUnionCursor( cursors );
      }

   public final Cursor createParallelCursor( Cursor cursors[] )
      {
      return new SqlParallelCursor( cursors );
      }

   public final Cursor createCrossProductCursor( Cursor cursors[] )
      {
      return new SqlCrossProductCursor( cursors );
      }

   public final SqlLocateCursor createLocateCursor( Cursor master, int[] fieldNumbers, RowVariant[] values )
      {
      return new SqlLocateCursor( connection, (RowCursor) master, fieldNumbers, values );
      }

   public static final Cursor openCursor( DataStoreConnection connection, String tmpName )
      {
      Cursor c = connection.openTable( tmpName );
      // Only bit 2 is set, so close later closes the data set passed to it rather than this
      // cursor.
      c.flags |= 2;
      c.newGen();
      return c;
      }

   /**
    * Builds a second RowCursor over the same index, data set and read path as the RowCursor o,
    * with its own column map, and moves it to the first row.
    */
   public static final Cursor openCursor( DataStoreConnection connection, String tmpName,
         Object o )
      {
      RowCursor src = (RowCursor) o;
      // The source index is marked shared because the new cursor reads the same RowIndex.
      src.index.shared = true;
      RowCursor c = new RowCursor( src, src.columnMap );
      c.readVia = src.readVia;
      c.dataSet = src.dataSet;
      c.columnMap = TableData.mapColumns( src.getColumns() );
      // Setting bits 1 and 2 makes close take the branch that closes this cursor directly under
      // the connection's sync monitor.
      c.flags |= 3;
      c.first();
      return c;
      }

   public static final void close( DataStoreConnection connection, Cursor c, StorageDataSet sd )
      {
      // Cursors that have bit 1 set (opened from a source cursor) are closed here after bit 2 is
      // cleared; for any other cursor the data set sd is closed instead.
      if ( ( c.flags & 1 ) != 0 )
         {
         synchronized ( connection.syncMonitor() )
            {
            c.flags &= ~2;
            c.close();
            }
         }
      else
         {
         sd.close();
         }
      }

   /**
    * Opening the set with descriptor as its sort builds the index; on success the previous sort is
    * set back without reopening. For a unique descriptor with duplicates, the set is closed, the
    * index dropped, the old sort reopened and a duplicates exception thrown.
    */
   public static void createIndex( DataStoreConnection connection, StorageDataSet set, SortDescriptor descriptor )
      {
      SortDescriptor sort = set.getSort();
      set.setSort( descriptor );
      set.open();
      if ( descriptor.isUnique() && set.getDuplicates() != null )
         { // Duplicates found: undo the index and restore the previous sort before failing
         set.close();
         set.dropIndex();
         set.setSort( sort );
         set.open();
         DataStoreException.throwDuplicates();
         }
      set.setSort( sort );
      }

   /**
   makeTempTable: makes a temp table of some cursor, projecting its columns.
   @param c The data to copy
   @param copyRows if true, copying starts at the first row of c, else at its current row
   @param closeInput should the input cursor be closed or not (regardless of copy or not)
   @param byOrdinals selects how the columns of c are projected
   */
   public final RowCursor makeTempTable( Cursor c, boolean copyRows, boolean closeInput, boolean byOrdinals )
      {
      RowCursor tmpc = null;
      boolean initSuccess = false;
      long token = 0;

      try
         {
         DataStoreConnection conn = connection.tempConnection();
         String tmpName = nextTempName();

         // Both calls receive the negation of byOrdinals, so the projected columns and the
         // ordinals that copyTemp reads them from agree.
         Column[] cols = c.projectColumns( !byOrdinals );
         int[] ords = c.getOrdinals( !byOrdinals, cols.length );

         tmpc = conn.createTable( tmpName, cols, 0 );
         tmpc.index.mainCursor.flags |= 4;

         if ( execLog != null )
            {
            token = execLog.startTemp( c, tmpc );
            }
         // With copyRows false the copy starts at the current row of c; passing false for
         // keepBlobState gives the temp table the statement blob.
         copyTemp( c, tmpc, ords, copyRows, false );

         initSuccess = true;
         return tmpc;
         }
      finally
         {
         // The input is closed whatever happens, but the temp table only when copying failed, so
         // on success the caller receives tmpc open and must close it.
         if ( closeInput )
            {
            c.close();
            }
         if ( initSuccess == false && tmpc != null )
            {
            tmpc.close();
            }
         if ( execLog != null )
            {
            // Runs even when startTemp was never reached, in which case token is still 0.
            execLog.end( token );
            }
         }
      }

   // Advances the trailing letters of the name, carrying from 'Z' back to 'A'
   private static final synchronized String nextTempName()
      {
      // The loop stops before index 0. Synchronizing on the class keeps the shared array
      // consistent between instances. For example, a name ending "AZ" becomes "BA": the Z wraps to
      // A and the letter before it steps.
      for ( int ii = tempNameChars.length - 1; ii > 0; ii-- )
         {
         if ( ++tempNameChars[ ii ] > 'Z' )
            {
            tempNameChars[ ii ] = 'A';
            }
         else
            {
            break;
            }
         }
      return new String( tempNameChars );
      }
   /**
    * Static, so each call of nextTempName from any instance gives a name that differs from the
    * previous one.
    */
   private static char tempNameChars[] = new char[]
         {
         '$', '@', '$', '_', 't', 'm', 'p', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A'};

   public static InputStream getBlob( Cursor c, int ordinal, byte b[], int offset )
      {
      BlobColumnCodec bcc = (BlobColumnCodec) c.getKeyElement( ordinal );
      // The blob length must be set from b at offset before the blob is read.
      bcc.setBlobLength( b, offset );
      return bcc.readBlob( b, offset, false );
      }

   /**
    * Uses the fixed row size when the cursor has one; otherwise it adds up each column's key
    * element size, so columns of 4, 8 and 16 give 28.
    */
   public static int getMaxRowSize( Cursor c )
      {
      int size = c.getFixedRowSize();
      if ( size <= 0 )
         { // No fixed size: add up the sizes of all columns
         size = 0;
         int count = c.getColumnCount();
         for ( int ii = 0; ii < count; ii++ )
            {
            size += c.getKeyElement( ii ).getSize();
            }
         }
      return size;
      }

   /**
    * If dest carries flag 0x10, the flag is cleared and its index's cursor state released first.
    * Unless keepBlobState is set, dest's own blob state is released and replaced by the shared
    * statement blob. With copyRows the copy starts at src.first(), and an empty src copies
    * nothing. Without it, src must already be on a row, because the first row is copied before
    * next is checked.
    */
   public final void copyTemp( Cursor src, Cursor dest, int[] matchSet, boolean copyRows, boolean keepBlobState )
      {
      if ( ( dest.flags & 0x10 ) != 0 )
         {
         dest.flags &= ~0x10;
         ( (RowCursor) dest ).index.getCursorState().release( true );
         }
      if ( !keepBlobState )
         {
         if ( dest.blobState != null )
            {
            dest.blobState.release( true );
            }
         setBlobUser( dest );
         }
      Cursor target = dest;
      if ( !copyRows || src.first() )
         {
         do
            {
            src.copyTo( matchSet, target, target.rowBuffer, 0, 8 );
            target.add();
            }
         while ( src.next() );
         }
      }

   public final Cursor createCursor( String tmpName, Column columns[] )
      {
      return connection.createTable( tmpName, columns, 0 );
      }

   public final Cursor createMergeJoinCursor( Cursor left, Cursor right, int dups,
         boolean leftSort, boolean rightSort,
         int onMatch[], int origOnMatch[] )
      {
      return new SqlMergeJoinCursor( left, right, dups, leftSort, rightSort, onMatch, origOnMatch );
      }

   public final Cursor createMasterCursor( Cursor c[], int[] crossJoins, int[] matchCount )
      {
      return new SqlMasterCursor( c, crossJoins, matchCount );
      }

   public final Cursor createSortCursor( Cursor c, Column columns[], Column keyColumns[], SortDescriptor descriptor,
         int[] ordinals, int[] keyOrdinals, boolean largeKeys, boolean distinct, boolean stable )
      {
      SortBuilder builder = new SortBuilder();
      // The size passed to the builder is 128 when largeKeys is set, otherwise 64. The builder
      // also receives the statement blob currently held, which may be null.
      int size = largeKeys ? 128 : 64;
      builder.init( connection, connection.session, c, columns, keyColumns, descriptor, ordinals, keyOrdinals,
            null, null, null, 14, 17, blob, largeKeys, size, distinct, stable );
      if ( execLog != null )
         {
         long token = execLog.startSort( c, columns, keyColumns );
         SortCursor sorted = builder.open();
         execLog.end( token );
         return sorted;
         }
      return builder.open();
      }

   /**
    * Appends every row of src to the table under dest and returns the count; an empty src gives 0.
    * Columns are matched by ordinal, so src must present the table's columns in order. src is
    * closed after the copy.
    */
   public final int append( Cursor dest, Cursor src )
      {
      RowCursor table = dest.getTableCursor();
      int numdataCol = table.getColumnCount();
      IndexSet indexSet = table.index.columnSet;
      StorageDataSet ld = table.dataSet;
      RowCursor lc = indexSet.cursor;
      int count = 0;
      if ( src.first() )
         {
         // The direct path writes into the index set's own cursor and updates the indexes itself.
         // It is taken only when the data set has no calc or aggregate listeners, no store class
         // factory and no validations, and the index set needs no update. Otherwise each row goes
         // through a DataRow and ld.addRow.
         if (
               ld.getCalcFieldsListener() == null
                     && ld.getCalcAggFieldsListener() == null
                     && ld.getStoreClassFactory() == null
                     && !ld.hasValidations()
                     && !indexSet.needsUpdate() )
            { // Copy rows directly and update the indexes
            int[] indexes = new int[ numdataCol ];
            for ( int ii = 0; ii < numdataCol; ii++ )
               {
               indexes[ ii ] = ii;
               }
            // Copy option 4 is used for a resolvable data set, 8 otherwise; the same value goes to
            // copyTo and addRow.
            int collOps = ld.isResolvable() ? 4 : 8;
            do
               {
               src.copyTo( indexes, lc, lc.rowBuffer, 0, collOps );
               // The row just copied is the index's last record, at record count minus one.
               indexSet.addRow( lc.index.getRecordCount() - 1, collOps );
               count++;
               }
            while ( src.next() );
            }
         else
            {
            DataRow row = new DataRow( ld );
            do
               {
               for ( int ii = 0; ii < numdataCol; ii++ )
                  {
                  row.setVariant( ii, src.getValue( ii ) );
                  }
               ld.addRow( row );
               count++;
               }
            while ( src.next() );
            }
         }
      src.close();
      return count;
      }

   public final int append( String tableName, Cursor c )
      {
      RowCursor dest = connection.openTable( tableName );
      int rowCount;
      try
         {
         rowCount = append( dest, c );
         }
      finally
         {
         // dest is closed also when append throws.
         dest.close();
         }
      return rowCount;
      }

   public final Cursor createIndexJoinCursor( Cursor master, Cursor slave, int[] slaveIndexes )
      {
      return new SqlIndexJoinCursor( master, (SqlIndexCursor) slave, slaveIndexes );
      }

   /**
    * Gives the outer join cursor one value slot and two null-filled slots per column, the null
    * slots held in the separate a and b arrays, plus key elements built from each column's field
    * type. k sums the field sizes (three fields of 4, 8 and 8 bytes give 20) and is passed twice
    * to initElements before allocate and the offset cursor init.
    */
   public static final void initCalcElementsAndValues( SqlLeftOuterJoinCursor c, Column[] columns, DataStoreConnection connection )
      {
      FieldType fs[] = new FieldType[ columns.length ];
      int k = 0;
      c.values = new Variant[ columns.length ];
      c.aNullValues = new Variant[ columns.length ];
      c.bNullValues = new Variant[ columns.length ];

      for ( int ii = 0; ii < columns.length; ++ii )
         {
         c.values[ ii ] = new Variant( columns[ ii ].getDataType() );
         c.aNullValues[ ii ] = new Variant( columns[ ii ].getDataType() );
         c.aNullValues[ ii ].setVariant( Variant.nullVariant );
         c.bNullValues[ ii ] = new Variant( columns[ ii ].getDataType() );
         c.bNullValues[ ii ].setVariant( Variant.nullVariant );

         fs[ ii ] = StoreSession.createFieldType( columns[ ii ], false, false, 64, false, false, null,
               connection.session.getLocale(), null, connection.session.getVersion(), connection.session.options, false );
         fs[ ii ].setOrdinal( ii );
         k += fs[ ii ].getSize();
         }
      Cursor slave = c;
      OffsetCursor oc = new OffsetCursor();
      StringEncoder encoder = new StringEncoder();
      StringDecoder decoder = new StringDecoder( false );
      slave.initElements( k, columns.length, fs, -1, oc, k, null, encoder, decoder, 4096, 0 );
      slave.allocate();
      oc.init( slave.getKeyBuffer(), 0, new int[ 1 ], 1 );
      }

   /**
    * A single-row range found by one value seek on lc, which serves as both data and index cursor;
    * an empty range results when nothing matches.
    */
   public final SqlIndexCursor mkIRCursor( Cursor lc, Variant[] values )
      {
      RowCursor rowCursor = (RowCursor) lc;
      SqlIndexCursor ri = new SqlIndexCursor();
      ri.setSingleBounds( rowCursor, values, 1 );
      ri.setup( connection, rowCursor, rowCursor, true, ri.startRow, true, ri.endRow, false );
      return ri;
      }

   /**
    * Like mkIRCursor, but it seeks the first matchCount values in the index pk, whose indexCursor
    * supplies the rows and whose table supplies the column values.
    */
   public final SqlIndexCursor mkUniqueCursor( DirectIndex pkTmp, Variant[] values, int matchCount )
      {
      SortedIndex pk = (SortedIndex) pkTmp;
      SqlIndexCursor ri = new SqlIndexCursor();
      ri.setSingleBounds( pk.indexCursor, values, matchCount );
      ri.setup( connection, pk.table, pk.indexCursor, true, ri.startRow, true, ri.endRow, false );
      return ri;
      }

   /**
    * The range is 0..0, so the cursor returns no rows until resetRange or setRange gives it one;
    * equis are stored for the caller.
    */
   public final SqlIndexCursor mkJoinCursor( Cursor c, AST
         equis[] )
      {
      SqlIndexCursor ri = new SqlIndexCursor();
      RowCursor rowCursor = (RowCursor) c;
      ri.setup( connection, rowCursor, rowCursor, true, 0, true, 0, false );
      ri.equis = equis;
      return ri;
      }

   /**
    * Like the other mkJoinCursor, but it reads values from mc while walking the rows of the
    * targetOrdIdx index, with orderFilter passed as the reversed flag.
    */
   public final SqlIndexCursor mkJoinCursor( Cursor mc, AST[] equis, DirectIndex targetOrdIdx, boolean orderFilter )
      {
      SqlIndexCursor idx = new SqlIndexCursor();
      SortedIndex pk = (SortedIndex) targetOrdIdx;
      idx.setup( connection, (RowCursor) mc, pk.indexCursor, true, 0, true, 0, orderFilter );
      idx.equis = equis;
      return idx;
      }

   /**
    * Names of the first getIndexColumnCount columns of c; null for a cursor that is not an
    * SqlIndexCursor.
    */
   public final String[] getIndexKeys( Cursor c )
      {
      if ( !( c instanceof SqlIndexCursor ) )
         {
         return null;
         }
      int count = c.getIndexColumnCount();
      Column[] dataCol = c.getColumns();
      String[] keyCol = new String[ count ];
      for ( int ii = 0; ii < count; ii++ )
         {
         keyCol[ ii ] = dataCol[ ii ].getColumnName();
         }
      return keyCol;
      }

   /**
   * Sets the bounds of idx for the given values.
   * @return true if the resulting range is small enough compared with the table
   */
   public final boolean goodRange( SqlIndexCursor idx, Variant[] values, int matchCount )
      {
      // A unique index is bounded by one seek on its own matchCount values, not the given
      // matchCount, and is always accepted.
      if ( idx.isUnique )
         {
         idx.setSingleBounds( idx.indexRows, values, idx.matchCount );
         idx.setRange( idx.startRow, idx.endRow );
         return true;
         }
      int rowcount = idx.dataCursor.index.getRecordCount();
      idx.setBounds( idx.indexRows, values, matchCount,
            idx.matchCount, idx.firstInclusive, idx.lastInclusive, idx.reversed );
      int delta = idx.endRow - idx.startRow;
      // Rejected when the range is negative, covers the whole table or is more than a seventh of
      // it. With 700 rows a range of 100 passes, and 101 fails because 707 > 700.
      if
            (
                  delta < 0 ||
            delta >= rowcount ||
            7 * delta > rowcount
            )
         {
         return false;
         }
      return true;
      }

   /**
   * Bounds a range of the index for the given values. When the range is small
   * enough and smaller than that of idx, a cursor over it is returned (idx itself
   * is reused if given); otherwise idx is returned unchanged.
   */
   public final SqlIndexCursor compareCursor( DirectIndex indexTmp,
         SqlIndexCursor idx,
         Variant[] values,
         int matchCount,
         int segOffset,
         boolean firstInclusive,
         boolean lastInclusive )
      {
      SortedIndex pk = (SortedIndex) indexTmp;
      RowIndex full = pk.rowIndex;
      RowCursor c = full.mainCursor;
      SortDescriptor sort = indexTmp.getSort();
      // The range is walked reversed only when the first sort segment is descending while the sort
      // as a whole is not.
      boolean desc = ( sort.isDescending( 0 ) && !sort.isDescending() ) ? true : false;
      int rowcount = full.getRecordCount();
      if ( indexCursor == null )
         {
         indexCursor = new SqlIndexCursor();
         }
      indexCursor.setBounds( c, values, matchCount, segOffset, firstInclusive, lastInclusive, desc );
      int delta = indexCursor.endRow - indexCursor.startRow;

      // Accepted when the width is at least zero, below the row count, at most a seventh of it
      // (700 rows allow up to 100), and smaller than idx's row count when idx exists. On rejection
      // idx, possibly null, is returned unchanged.
      if
            (
                  delta >= 0 &&
            delta < rowcount &&
            rowcount >= 7 * delta &&
            ( idx == null || delta < idx.getRowCount() )
            )
         {
         if ( idx == null )
            {
            idx = new SqlIndexCursor();
            }
         idx.setup( connection, pk.table, c, firstInclusive, indexCursor.startRow,
               lastInclusive, indexCursor.endRow, desc );
         }
      return idx;
      }
   }
