/*
 * Walks the rows of an index from rangeStart inclusive to rangeEnd exclusive. Column values come
 * from a data cursor that is either the index cursor itself or a separate table cursor positioned
 * by internal row. setSingleBounds and setBounds seek the index to compute startRow and endRow,
 * and setup, setRange or resetRange copy bounds into the active range before first and next walk
 * it. When the data cursor's index has a transaction session, each row reached is locked through
 * it.
 */
package com.borland.datastore;

import com.borland.datastore.sql.AST;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
Cursor over a range of rows of an index; the column values are read
from the data cursor.
*/

public class SqlIndexCursor extends SqlNavCursor
   {
   public boolean isUnique;
   /**
    * Bounds computed by the seek methods; they take effect only once copied into rangeStart and
    * rangeEnd.
    */
   int startRow, endRow;
   boolean firstInclusive, lastInclusive;
   /**
    * The active range walked by first and next; getRowCount is its width.
    */
   private int rangeStart, rangeEnd;
   private int position;

   public int compareCount;
   public boolean isIR;
   public int[] exprs;

   private TxSessionHandle rowLocker;

   public AST[] equis;

   RowCursor indexRows;
   public int matchCount;
   RowCursor dataCursor;
   private DataStoreConnection connection;
   /**
    * Internal row of the data cursor's current row, kept only when the index and data cursors
    * differ.
    */
   private long currentRow;
   boolean reversed;

   /**
    * Null when the data cursor's index has no column set; otherwise this cursor.
    */
   public SqlIndexCursor sqlIndexCursor()
      {
      if ( dataCursor.index.columnSet == null )
         {
         return null;
         }
      return this;
      }

   public void provideFieldBytes( int column, int length )
      {
      dataCursor.provideFieldBytes( column, length );
      }

   public long getThisInternalRow( int row )
      {
      if ( indexRows != dataCursor )
         {
         return currentRow;
         }
      return indexRows.getThisInternalRow( 0 );
      }

   /**
   goForward to the next row
   */
   public boolean next()
      {
      // position is pre-incremented, so with rangeStart 3 and rangeEnd 5, first lands on 3, one
      // next moves to 4, and a second next returns false.
      if ( ++position >= rangeEnd || !indexRows.next() )
         {
         return false;
         }
      if ( indexRows != dataCursor )
         {
         // Position the data cursor on the row the index points to
         currentRow = indexRows.getInternalRow( indexRows.index.currentRow );
         dataCursor.find( currentRow );
         dataCursor.newGen();
         }
      // Lock the row
      if ( rowLocker != null && rowLocker.session != null )
         {
         rowLocker.session.lockRow( connection, dataCursor.getThisInternalRow( 0 ), false );
         }
      return true;
      }

   public boolean first()
      {
      if ( rangeEnd <= rangeStart )
         {
         return false;    // Empty range
         }
      indexRows.findPosition( rangeStart );
      if ( indexRows != dataCursor )
         {
         currentRow = indexRows.getInternalRow( indexRows.index.currentRow );
         dataCursor.find( currentRow );
         }
      // first always starts a new generation on the data cursor, while next does so only when the
      // index cursor is separate.
      dataCursor.newGen();
      // Lock the row
      if ( rowLocker != null && rowLocker.session != null )
         {
         rowLocker.session.lockRow( connection, dataCursor.getThisInternalRow( 0 ), false );
         }
      position = rangeStart;
      return true;
      }

   protected void getRowOffsets( int k )
      {
      dataCursor.getRowOffsets( k );
      }

   final int getKeyCount()
      {
      return dataCursor.getKeyCount();
      }
   /**
    * Sets the range and both cursors and takes the row locker from the data cursor's index
    * transaction. It then initializes the column values and key elements from those of dc, so
    * reads go through dc.
    */
   final void setup( DataStoreConnection connection, RowCursor dc, RowCursor ic,
         boolean firstInclusive, int rangeStart, boolean lastInclusive, int rangeEnd, boolean reversed )
      {
      dataCursor = dc;
      indexRows = ic;
      this.firstInclusive = firstInclusive;
      this.lastInclusive = lastInclusive;
      this.reversed = reversed;
      position = rangeStart;
      this.rangeStart = rangeStart;
      this.rangeEnd = rangeEnd;
      rowLocker = dc.index.tx;
      this.connection = connection;
      {
      int ii;
      int columnCount = dc.getColumnCount();
      FieldType[] subKeys = new FieldType[ columnCount ];
      RowVariant[] rowValues = new RowVariant[ columnCount ];
      for ( ii = 0; ii < columnCount; ii++ )
         {
         rowValues[ ii ] = dc.getRowVariant( ii );
         subKeys[ ii ] = dc.getKeyElement( ii );
         }
      init( subKeys, rowValues );
      }
      }
   // Writes numValues search values, starting at offset, into the key of the index cursor of rc
   final private void fillKeyValues( RowCursor rc, Variant[] valueStack, int offset, int numValues )
      {
      int keyLength = 0;
      RowCursor slave = rc.index.mainCursor;
      // keyLength is zeroed before writing and set to the running total afterwards; key ordinals
      // are shifted back by the slave's dataOrdinal.
      slave.keyLength = 0;
      for ( int ii = 0; ii < numValues; ii++ )
         {
         keyLength += slave.putKeyValue( ii - slave.dataOrdinal, slave.getKeyBuffer(), keyLength,
               valueStack[ ii + offset ] );
         }
      slave.keyLength = keyLength;
      }
   public Column[] getColumns()
      {
      return dataCursor.getColumns();
      }

   final void setSingleBounds( RowCursor rc, Variant[] valueStack, int numValues )
      {
      fillKeyValues( rc, valueStack, 0, numValues );
      // Only a seek result with bit 0x200 set yields a one-row range at currentRow; any other
      // result gives 0..0.
      if ( ( rc.index.seek( true ) & 0x200 ) == 512 )
         {
         startRow = rc.index.currentRow;
         endRow = startRow + 1;
         }
      else
         {
         startRow = endRow = 0; // No match
         }
      }

   public boolean isInited()
      {
      return indexRows != null;
      }
   final void resetRange( Variant[] keyValues, int keyCount, int upperOffset )
      {
      setBounds( indexRows, keyValues, keyCount, upperOffset, firstInclusive, lastInclusive, reversed );
      position = startRow;
      rangeStart = position;
      rangeEnd = endRow;
      }

   final void setRange( int start, int end )
      {
      position = start;
      rangeStart = start;
      rangeEnd = end;
      }

   // Sets startRow and endRow from the search values in rc.
   // A null bound value leaves that end of the range open.
   final void setBounds( RowCursor rc, Variant[] valueStack, int subLen,
         int segOffset, boolean first, boolean last, boolean reversed )
      {
      int _startOffset = 0;
      int _endOffset = segOffset;
      final int rowCount = rc.getRowCount();
      final RowIndex index = rc.index;
      int seekResult = 0;
      // A reversed walk swaps which inclusiveness flag and which value offset apply to each end,
      // so the upper bound is sought with the values at offset 0.
      if ( reversed )
         {
         boolean wasFirst = first;
         first = last;
         last = wasFirst;
         _startOffset = segOffset;
         _endOffset = 0;
         }
      try
         {
         for ( ; ; ) // The upper bound
            {
            if ( valueStack[ _endOffset ].isNull() )
               {
               endRow = rowCount;
               break;
               }
            fillKeyValues( rc, valueStack, _endOffset, subLen );

            rc.index.mainCursor.seekAfter = last;
            seekResult = index.seek( true );
            this.endRow = index.currentRow;
            // endRow steps past currentRow when the seek result has bit 2 set, or bit 0x200 set
            // with an inclusive upper bound, keeping endRow exclusive.
            if
                  (
                        ( seekResult & 2 ) != 0 ||
                        last && ( seekResult & 0x200 ) != 0
                  )
               {
               ++this.endRow;
               }
            break;
            }
         for ( ; ; ) // The lower bound
            {
            if ( valueStack[ _startOffset ].isNull() )
               {
               this.startRow = 0;
               break;
               }
            fillKeyValues( rc, valueStack, _startOffset, subLen );
            // The lower bound seeks with seekAfter set when it is exclusive, and startRow steps
            // past currentRow on bit 2, or on bit 0x200 when exclusive.
            rc.index.mainCursor.seekAfter = !first;
            seekResult = index.seek( true );
            this.startRow = index.currentRow;
            if ( ( seekResult & 2 ) != 0 || !first && ( seekResult & 0x200 ) != 0 )
               {
               ++this.startRow;
               }
            break;
            }
         }
      finally
         {
         if ( rc != null )
            {
            // seekAfter is reset so that later seeks on the index's main cursor start from the
            // default.
            rc.index.mainCursor.seekAfter = false;
            }
         }
      }
   public void close()
      {
      // Only a cursor with flag bit 8 set closes, and then it closes its data cursor as well.
      if ( ( flags & 8 ) != 0 )
         {
         super.close();
         dataCursor.close();
         }
      }
   public int getRowCount()
      {
      return rangeEnd - rangeStart;
      }
   }
