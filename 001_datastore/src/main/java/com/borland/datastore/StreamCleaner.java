package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.util.Locale;

/**
  *  Background thread that cleans deleted blob and file streams from the system tables.
  *  Works in small chunks, limiting its lock on the directory.
  */
class StreamCleaner extends RowIndex implements Runnable 
{
  private final static int RECORD_SIZE = 24;
  private int sequence;
  private boolean running, dirty, unordered, rebuilt, hasMore, closed, inWrite;
  private long lastTime, oldestTime; 
  RowVariant[] pendingRows, scratchRow, freeRow;
  private RowVariant[] rowBuffer;
  private DataStoreConnection freeConnection;
  private RowIndex parentIndex;
  private int lastBlock, pendingDeletes;
    
  /**
    *  Thread execution
    */
  public void run()
  {
    oldestTime = 0;
    DataStore ds = session.dataStore;
    if (ds != null)
    {
      // oldestTime bounds what processDeletes may reclaim. It stays 0, which disables the age
      // check, when there is no data store or no session is found.
      StoreSession ss = ds.findSession(Long.MAX_VALUE);
      if (ss != null)
        oldestTime = ss.startTime;
    }
    LockTx lockTx = new LockTx(session.catalog);
    boolean locked = false;
    boolean committed = false;

    // The loop body normally runs once. The only repeat is the continue on a retryable lock
    // failure.
    while (!closed && running)
    {
      try
      {
        synchronized (freeConnection)
        {
          // The state is checked again under the connection lock, because setClosed may have run
          // between the loop test and this point.
          if (closed || !freeConnection.isOpen()) // check again! 
          {
            running = false;
            break;
          }
          
          freeConnection.dataStore.lockTable.lock(freeConnection, lockTx, 8195);
          locked = true;
            
          // Synchronized on stream cursor to exclude other writers 
          // during this operation.
            
          synchronized (session)
          {
            synchronized(this)
            {
              // process as many pending deletes as possible
            
              int count = getRecordCount();
              hasMore = true;
              
              int i = pendingDeletes;
              // Integer division makes 64 / i > 4 true for i from 1 to 12. So 3 pending requests
              // give 4 rounds, while 20 give 20 rounds. Each round handles at most 64 rows.
              if (i > 0 && 64 / i > 4)
                i = 4;
              pendingDeletes = 0;
          
              while (i > 0 && hasMore)
              {
                processPending(freeConnection.txHandle, true);
                i--;
              }
          
              // commit all changes
          
              freeConnection.commit();
              committed = true;
              
              // if we deleted anything, flush the session
            
              if (count != getRecordCount())
                flushIfOwner();
              running = false;
            }
            break;
          }
        } // synchronized (freeConnection)
      }
      catch (Throwable t)
      {           
        if (t == null) 
          continue;
      
        if (locked)
        {
          // Only a TxException with code 6024 raised before the commit repeats the loop. Every
          // other failure ends this run until the next request starts a thread.
          if (!committed && t instanceof TxException 
              && ((TxException)t).getErrorCode() == 6024)
            continue; // try again later
          freeConnection.commit();
        }
      
        running = false; // all we can do is wait for the next poke
      }
      break;
    }
  } // run()
  
  /**
    *  Ensures that we shutdown when the connection is closed
    */ 
  final void setClosed(boolean closed)
  {
    if (!this.closed && closed)
    {
      // closed is set before waiting, so run() sees it at its re-check inside the synchronized
      // block and stops.
      this.closed = closed;
      running = false;
      DataStoreConnection dsc = freeConnection;
      if (dsc != null)
        synchronized(dsc) {} // wait until the deleter leaves its synchronized block
    }
    this.closed = closed;
  }
    
  /**
    *  The stream cleaner writes to the system pages.
    */
  private final boolean canWrite(TxSessionHandle h)
  {
    return true;
  }
    
  boolean isActive() {return true;}

  synchronized void onStreamEvent(int streamEvent)
  {
    switch (streamEvent)
    {
      case 3 :
      case 4 :
        // Only events 3 and 4 revert the row. All other events are ignored.
        revertRow(streamEvent);
    }
  } 

  /**
    *  Copys the data from the given property sheet to a new stream created by
    *  the specified DataStoreConnection object. 
    */
  private final void copyStream(StreamProperties ssp, StreamProperties dsp, 
    DataStoreConnection dsc, String storeName)
  {
    RowIndex dstRI;
    int dstType = ssp.type;
    
    // File and -16383 streams get an empty store written directly. A -16383 stream keeps the
    // handle already in dsp and gets no catalog entry.
    if (dstType == FileStreamTable.FILE_STREAM || dstType == -16383) 
    {
      // for file/blob streams, create an empty store directly so we 
      // write directly to the stream pages
      
      dstRI = new RowIndex();
      if (dstType != -16383)
        dsp.handle = dsc.session.newStoreHandle(dsc.session, dsc.txHandle);
      dsp.baseHandle = dsp.handle;
      dsp.storeName = storeName; 
      dsp.serial = dsc.session.catalog.nextSerial();

      dstRI.resetWith(dsp, dsc.txHandle);
      if (dstType != -16383) 
        // add name rows directly to the store catalog table 
        dsc.session.catalog.addEntry(dsc, storeName, dstType, "", dsp.handle); 
    }
    else 
    {
      // An unordered table of this type is not copied page by page. Opening and closing a
      // TableDataSet with its sort rebuilds it, and only when no index descriptor is set.
      if (unordered && dstType == -16377) 
      {
        // an out of order table gets this store rebuilt by opening a table on it
        
        if (dsp.indexDescriptor == null)
        {
          TableDataSet tds = new TableDataSet();
          tds.setStore(dsc);
          tds.setStoreName(storeName);
          tds.setSort(dsc.session.getSortDescriptor(dsp));
          tds.open();
          tds.close();
        }
        return;
      }
      
      dstRI = dsc.dataStore.session.openStore(storeName, dsp, dsp.columnCount, 
        dsp.columns, dsp.keyCount, dsc.session.getSortDescriptor(dsp),
        dsp.indexDescriptor, dsp.keyFields, dsp.cursorFlags, dstType, 
        dsp.initialRows, dsp.storeFlags, dsp.tableLocale, 
        null, dsc, dsc == null ? null : dsc.txHandle); 

      // check header to fix up low-level fields
      
      if (dstRI.cursor.indexRef != null)
        dsp.indexHandle = dstRI.cursor.indexRef.properties.handle; 
      else 
        dsp.indexHandle = 0;
    }
    
    // Create a stream cursor to read from the source store
    
    RowIndex srcRI = new RowIndex(ssp, tx);
    int size = srcRI.getRecordCount();

    srcRI.seekRow(0); 

    // A zero record count does not prove the store is empty, so next() probes for a row. A truly
    // empty store is released and skipped with size -1.
    if (size < 1) // no, you can't get to the next row at the end
    {
      if (srcRI.cursor.next()) 
        srcRI.seekRow(0);
      else 
      {
        // exit and skip stream if the store is empty
        
        size = -1;
        dstRI.releaseStore();
        srcRI.releaseStore();
      }
    }

    if (size >= 0)
    {
      RowCursor srcRC = srcRI.cursor; 
      // A flat source is copied row by row from the current row. Otherwise the appender takes rows
      // from the start.
      if (srcRC.node.leaf)
      {
        // If the source store is flat, just copy the data starting with
        // the current row
        
        RowCursor dstRC = dstRI.cursor;
        try
        {
          do
          {
            dstRC.copyFrom(srcRC, true);
            dstRI.beginEdit(dstRC, false);
          }
          while (srcRC.next());
        } finally 
        {
          dstRI.releaseStore();
          srcRI.releaseStore();
        }
      }
      else
      {
        // otherwise, append from the beginning
      
        boolean success = false;
        long lastKey = -1;
        long value = -1;
        LongColumnCodec keyColumn = null;
        TableAppender table = null;
        try
        {
          table = new TableAppender(dstRI.cursor);
      
          if (dstType == FileStreamTable.FILE_STREAM)
          {
              // copy the pages as pages
          
              size = 0;
              do
              {
                  table.appendFrom(srcRC);
                  size += srcRC.getLength(1);
              }
              while (srcRC.next());
              
              // Both lengths are in bytes. With fileLength 1000 and tolerance 100, copying 1050
              // bytes keeps 1000, while copying 1200 or 900 takes the copied size.
              if (ssp.fileLength > size || (size - ssp.fileLength) > ssp.lengthTolerance)
                dstRI.blockSize = size; // rebuilding
              else
                dstRI.blockSize = ssp.fileLength; // repairing
          }
          else // not a file table
          {
              // else it's a data table, copy rows
    
              boolean copyByRow = false;
              RowVariant[] srcRow = null;
              Column[] cols = null;
          
              if (dstType == TableData.TABLE || dstType == -16383)
              {
                if (dstType == TableData.TABLE)
                {
                  unordered = false;
                  rebuilt = false;
                }
                keyColumn = (LongColumnCodec) srcRI.cursor.keyElements[0];
              }

              // stores with date/time columns written by an older version
              // are copied row by row
      
              if (DataStore.isTable(dstType) && dsc.getVersion() >= 327680 
                && session.dataStore.version < 327680)
              {
                cols = srcRC.getColumns();
                // The scan stops at the first date, time or timestamp column. From then on rows go
                // through storeRow instead of the appender, which is closed and nulled so the
                // finally block skips it.
                for (int i = 0; !copyByRow && i < cols.length; i++) 
                {
                  switch (cols[i].getDataType()) 
                  {
                    case Variant.DATE:
                    case Variant.TIME:
                    case Variant.TIMESTAMP:
                      copyByRow = true;
                      unordered = true; 
                      rebuilt = true; 
                      srcRow = TableData.createVariants(cols);
                      table.close();
                      table = null;
                  }
                }
              }
                  
              do 
              {
                // check that the keys are still in ascending order
                
                if (keyColumn != null)
                {
                  value = keyColumn.readLong(0);
                  // -1 marks that no key has been read yet. The first descending key sets
                  // unordered and stops the copy, and copyStream later rebuilds the store.
                  if (value < lastKey && lastKey != -1)
                  {
                    unordered = true; 
                    break;
                  }
                  lastKey = value;
                }      
              
                if (copyByRow)
                {
                  dstRI.cursor.prepareRow(srcRC.getKey(0), 0, srcRC.getKeyLength());
                    
                  for (int j = 0; j < cols.length; j++) 
                  {
                    srcRC.readField(j, srcRow[j]);
                  }
                  dstRI.cursor.storeRow(srcRC.getKey(0), srcRC.getKeyLength(), srcRow); 
                  dstRI.beginEdit(dstRI.cursor, true); 
                }
                else
                    table.appendFrom(srcRC);
              }
              while (srcRC.next()); 
          } 
          success = true;
      
        } finally 
        {
          if (success)
          {
            if (dstType == TableData.TABLE && value >= 0) // fix key value
            {                      
              // if a previous incarnation of the store had more rows, 
              // we start beyond those rows to avoid clashes
                      
              long srcKey = srcRI.getTotalKey();
              // The base key is the larger of the source's total key and the last key + 1. With
              // last key 41 and total 50 it is 50; with total 30 it is 42.
              dstRI.setBaseKey(srcKey > value ? srcKey : value + 1);
            } 
          }
          if (table != null) 
          {
            table.close();
          }
          if (dstRI != null)
            dstRI.releaseStore();
          srcRI.releaseStore();
        }
      } // if srcRC flat
    }
  } // copyStream() 

  /**
    *  Copies the stream of the current row to the given connection
    *  @param storeName The name of the stream in the destination
    *  @param dsc The destination datastore
    *  @param copyOptions Bit 1 allows an existing stream to be replaced
    */
    private final void copyCurrentStream(String storeName, DataStoreConnection dsc, int copyOptions)
    {
      StreamProperties ssp = buildProperties(session);
      StreamProperties dsp = buildProperties(dsc.session);

      if (ssp != null)
      {      
        int type = ssp.type;
        if (dsc.session.catalog.contains(storeName, type)
          && (type == TableData.TABLE || type == FileStreamTable.FILE_STREAM))
        {
          // Bit 1 of copyOptions allows an existing table or file stream to be deleted first.
          // Without it the name clash raises an error.
          if ((copyOptions & 1) != 0)
          {       
            dsc.deleteStream(storeName);
          }
          else if (type == TableData.TABLE) 
            DataStoreException.tableExists(storeName);
          else
            DataStoreException.fileExists(storeName);
        }

        copyStream(ssp, dsp, dsc, storeName); 

        // rebuilt is set when the rows were copied one by one
        
        if (DataStore.isTable(type) && !rebuilt && dsp.indexHandle > 0) // copy the separate primary index
        {
          StreamProperties tsp = CursorState.createProperties(dsc.session, 
            0, storeName, dsp.indexHandle, dsp.handle, 0, 1);
          copyStream(ssp.indexRef.properties, tsp, dsc, storeName);
        }
      }    
    } // copyCurrentStream()
    
  private final StreamProperties buildProperties(StoreSession sds)
  {
    StreamProperties ssp = readCurrentProperties();
    int type = ssp.type;

    if (type == FileStreamTable.FILE_STREAM)
      return FileStreamTable.createProperties(sds,
        0, ssp.storeName, ssp.handle, ssp.handle,
        ssp.serial, ssp.fileLength);
    else if (type == -16383) 
      return CursorState.createProperties(sds, 
        0, ssp.storeName, ssp.handle, ssp.handle,
        ssp.serial, ssp.dataBlocks);
    else if (!super.session.loadProperties(ssp, type, tx)) 
      return null;
    else 
      return ssp;    
  }  
  
  /**
    *  Copies the connection's streams that begin with a specified prefix to a 
    *  destination connection, optionally specifying a new prefix for the copied streams.
    *
    *  @param dsc The connection whose streams are to be copied 
    *  @param oldPrefix A (possibly empty or null) prefix of the streams to copy
    *  @param pattern A file name filter
    *  @param ndsc A connection to which the streams are to be copied
    *  @param newPrefix A (possibly empty or null) prefix that replaces oldPrefix in the destination
    *  @param options bit 1 replaces existing streams, bit 2 matches case, bit 4 ignores errors
    */
    final void copyMatchingStreams(DataStoreConnection dsc, String oldPrefix, String pattern,
      DataStoreConnection ndsc, String newPrefix, int options, PrintStream errStream)
    {
      synchronized (super.session)
      {
        synchronized (this)
        {
          boolean reflexive = dsc.session == ndsc.session;
          RowVariant[] colValues = newRowBuffer();
          if (oldPrefix == null)
            oldPrefix = ""; 
          if (newPrefix == null)
            newPrefix = "";
    
          // When shared, oldPrefix and matchPrefix are equal, so the test below never passes and
          // nothing is copied onto itself.
          boolean shared = reflexive && oldPrefix.equals(newPrefix);
    
          ndsc.ensureWritable();
          ndsc.session.catalog.checkAccess(ndsc, "");
            
          // Pages are copied as they are, so both stores must use the same block size.
          if (dsc.dataStore.getBlockSize() != ndsc.dataStore.getBlockSize())
          {
            DataStoreException.blockSizeMismatch(dsc.getFileName(), ndsc.getFileName());
          }
        
          setTransaction(dsc.txHandle);
              
          // matchPrefix is kept apart so that newPrefix keeps its own case when the new name is
          // built.
          String matchPrefix = newPrefix;
          if ((options & 2) == 0)
          {
            oldPrefix = oldPrefix.toUpperCase(); 
            matchPrefix = matchPrefix.toUpperCase(); 
          }
              
          PatternMatch pm;
          if (pattern == null || pattern.length() < 1)
            pm = null;
          else
          {
            pm = new PatternMatch(); 
            pm.setPattern(((options & 2) == 0 ?
              pattern.toUpperCase() : pattern));
            int errorPos = pm.validate();
            if (errorPos > -1)
                DataStoreException.invalidPattern(pattern, errorPos);
          }         
          super.cursor.first();
          int size = getRecordCount(); 
              
          seekRow(0);
          // With no counted rows, the method returns when next() finds nothing or both connections
          // share one data store.
          if (size < 1) 
          {
            // no point calling next() or writing a row that may not exist
                
            if (!super.cursor.next() || dsc.dataStore == ndsc.dataStore)
              return;        
            seekRow(0);
          }
      
          do
          {
            super.cursor.readRow(colValues); // read row
            String storedName = colValues[2].getString();
            String rawValue = storedName;
                
            // Quotes are stripped for matching and put back around the new name.
            boolean quoted = rawValue.charAt(0) == '"';
            if (quoted) 
              rawValue = rawValue.substring(1, rawValue.length() - 1);
                
            String compareValue = rawValue;
            if ((options & 2) == 0) 
              compareValue = compareValue.toUpperCase();                  
                    
            // Only rows with status 1 are copied, and /SYS/USERS never is, whatever the prefix and
            // pattern.
            if ((colValues[0].getShort()) == 1 
                && (compareValue.startsWith(oldPrefix) &&
                (!shared || !compareValue.startsWith(matchPrefix))) 
                && (pm == null || pm.match(compareValue))
                && !rawValue.startsWith("/SYS/USERS"))
            {
              try
              {
                // remove/add the source and destination pages, if necessary
                  
                boolean notFileStream = isNotFileStream(colValues);
                dsc.accessStream(storedName, null, notFileStream ? 1 : 8, 2055, 0); 
                dsc.closeStream(storedName);
                    
                String newName = rawValue; 
                if (oldPrefix != null) // delete the old prefix
                  newName = newName.substring(oldPrefix.length());
                if (newPrefix != null) // add the new prefix
                  newName = newPrefix + newName;
                if (quoted)
                  newName = '"' + newName + '"'; 
                
                ndsc.accessStream(newName, null, notFileStream ? 1 : 8, 2055, 0);
                ndsc.closeStream(newName);
                    
                if (errStream != null)
                  errStream.println(Res.bundle.format(49, rawValue, newName));
      
                copyCurrentStream(newName, ndsc, options);          
              }
              catch (Exception e)
              {            
                // Without option bit 4 the first failure propagates. With it the error is logged,
                // when errStream is given, and the loop goes on.
                if ((options & 4) == 0)
                  DataSetException.throwExceptionChain(e);
                if (errStream != null)
                {
                  e.printStackTrace(errStream);
                  errStream.println(Res.bundle.format(50, rawValue));
                }
              }
            }
            // Copying within the same session moves this cursor, so it is put back on the row just
            // read before next() is called.
            if (reflexive) // re-set to next row
            {
              setRow(5, 
                (colValues[0]).getShort(), 
                (colValues[1]).getLong(),
                (colValues[2]).getString(), 
                (colValues[3]).getShort(),
                (colValues[4]).getInt(), 
                null); 
              int value = readValue(super.cursor);
              if (value != 513) 
                continue;
            }
          } 
          while (super.cursor.next());
        } // synchronized(this)
      }
    } // copyMatchingStreams()

    final synchronized void writeStream(
      TxSessionHandle txHandle, int storeType, byte[] b, int offset, int length)
    {
      setTransaction(txHandle);
      // A store type that matches neither handle writes nothing, but the transaction is still
      // committed.
      if (storeType == super.rowHandle)
      {
        super.cursor.loadKey(true, b, offset, length);
        beginEdit(super.cursor, false);
      }
      else if (storeType == super.cursor.indexRef.rowStore.rowHandle)
      {
        RowIndex rs = super.cursor.indexRef.rowStore;
        rs.cursor.loadKey(true, b, offset, length);
        rs.beginEdit(rs.cursor, false);
      }

      if (txHandle != null) 
        txHandle.handle.commit();
    }

    final synchronized void writeStreamDirect(TxSessionHandle txHandle, int storeType, 
      byte[] b, int offset, int length)
    {
      setTransaction(txHandle);
      if (storeType == super.rowHandle)
      {
        super.cursor.loadKey(true, b, offset, length);
        // Unlike writeStream, the loaded row is advanced past instead of being opened for edit.
        advance();
      }
      else if (storeType == super.cursor.indexRef.rowStore.rowHandle)
      {
        super.cursor.indexRef.rowStore.cursor.loadKey(true, b, offset, length);
        super.cursor.indexRef.rowStore.advance();
      }

      if (txHandle != null) 
        txHandle.handle.commit();
    }

  /**
    *  Tables also match their typed system streams
    */
  private final boolean matchesType(int testType, int type)
  {
    if (testType == -16377 || testType == -16379)
      return false;   
      
    // For a table, any type with bits above 0x7fff set matches, which is every negative short. For
    // example, -16382 matches but 8192 does not. -16377 and -16379 are rejected first, whatever
    // the table.
    return (type == TableData.TABLE && (testType & ~0x7fff) != 0)
      || type == testType; 
  }

  private final void markRowRestored(int sts)
  {
    copyRow(rowBuffer, scratchRow);  // restore the exists state and clear the deletion time

    scratchRow[0].setShort((short) 1);
    scratchRow[1].setLong(0);

    flushRow(rowBuffer, scratchRow);              
  } 
  
  /**
    *  Restores the named streams that are waiting for deletion.
    *  @param dsc The connection
    *  @param storeName Name of the stream
    *  @param type Value compared with the handle of the first row found
    */
  final synchronized boolean restoreStreams(DataStoreConnection dsc, String storeName, int type) 
  {
    long startKey = 0;
    int count = 0;
    short sts = 0;

    // Test privileges and ensure the stream is closed

    checkReadRights(dsc, storeName);
    // The stream is accessed once as a file and once as a non-file stream, so either kind of open
    // stream is handled before the search.
    openStreamFor(dsc, storeName, true, 0);
    openStreamFor(dsc, storeName, false, 0);
    
    // fail if a stream of that name exists
    
    setRowSimple(3, 1, 0, storeName, 0);
    if ((readValue(super.cursor) & 0x300) == 768)
      DataStoreException.streamInUse(storeName);        
 
    if (storeName != null) 
    {
      ensureScratch();
      setRowSimple(1, 4, 0, storeName, 0);
      int value = readValue(super.cursor);
      while (true) 
      {
        super.cursor.readRow(super.cursor.row); // get the row status

        openStreamFor(dsc, storeName, isNotFileStream(super.cursor.row), 
          super.cursor.row[4].getInt()); 
          
        if ((value & 0x300) == 768) // there are more
        {
          // verify or get the next row
          
          if (rowBuffer[4].getInt() != type 
            || !MatrixData.identifierEquals(rowBuffer[2].getString(), storeName))
          {        
            value = refresh();
            continue;
          }

          sts = rowBuffer[3].getShort();
          startKey = rowBuffer[1].getLong();
          markRowRestored(sts);
          count++;
        }
      
        // for a table, look for its system streams as well
      
        if (count > 0 && sts == TableData.TABLE) 
        {
          boolean first = true;
          // purgeStream marks a table with deletion time -t and its system streams with -(t-1),
          // which is startKey + 1. For example, t = 5000 gives the table row -5000 and its
          // companions -4999, so only companions from the same purge are restored.
          long nextKey = startKey + 1;
          while (true)
          {
            if (first)
            {
              setRowSimple(1, 4, 0, storeName, 0);
              value = readValue(super.cursor); 
              first = false;
            }
            else value = refresh();
      
            super.cursor.readRow(super.cursor.row); // get the row status

            if ((value & 0x300) != 768)
              break;
            if (MatrixData.identifierEquals(rowBuffer[2].getString(), storeName)
                && rowBuffer[1].getLong() == nextKey
                && matchesType(rowBuffer[3].getShort(), sts))
            {
              markRowRestored(sts);
              count++;
              first = true; // and continue
            }
          }
        }
        break;
      }
    }

    if (count > 0)
    {
      commitConnection(dsc);
      flushIfOwner();
      return true;
    }
    return false;        
  } // restoreStreams()
  
  final void setTransaction(TxSessionHandle txHandle)
  {
    tx = txHandle; 
    super.cursor.indexRef.txContext = txHandle;
    super.cursor.indexRef.ensureOpen();
    super.cursor.indexRef.rowStore.tx = txHandle;
  }

  /**
    *  Opens the stream through the connection, if there is one, and takes over
    *  the connection's transaction
    */
  private final void openStreamFor(DataStoreConnection dsc, String storeName, boolean notFileStream, int storeType)
  {
    // Without a connection or its transaction nothing is opened, and the current transaction is
    // kept.
    if (dsc != null && dsc.txHandle != null) // we've got a connection?
    {
      dsc.accessStream(storeName, null, 
        notFileStream ? 1 : 8, 
        8195, storeType);
      setTransaction(dsc.txHandle);
    } 
  } 
  
  /**
    *  Flushes the session if it is the data store's primary session
    */
  private final void flushIfOwner()
  {
    if (super.session.dataStore.storeSession == super.session)
      super.session.flushCounts();
  } 
  
  /** 
    *  inWrite is masked by the synchronized blocks
    */  
  private final void writeRow(long rowHandle, RowVariant[] row, int flags)
  {
    // The flag is true only for the duration of the seek. processPending and processDeletes check
    // it before touching the cursor.
    inWrite = true; 
    super.cursor.seek(rowHandle, row, flags);
    inWrite = false;
  } 
  
  // return true if any were deleted
  private final boolean processDeletes(int state, boolean sync) 
  {
    int count = 0;
    boolean doneWithBlock = false;
    
    // On the asynchronous path nothing is deleted here. The request is counted in pendingDeletes
    // and one Deleter thread is started if none is running, so the call returns false at once.
    if (freeConnection != null && !sync)
    {
      pendingDeletes++;
    
      if (!running && !closed)
      {
        running = true;
        new Thread(this, "Deleter").start(); // run()
      }
      return false;
    }
    
    // At most 64 rows are handled per call. The loop also ends when a deletion cannot finish or no
    // marked row remains.
    while (count < 64 && !doneWithBlock && hasMore)
    {    
      setRowSimple(1, state, 0, "", 0);
    
      if ((readValue(super.cursor) & 0x300) == 768)
      {
        LockTx lt = null;
        
        super.cursor.readRow(super.cursor.row); // get the row status

        if (tx != null && freeConnection != null)
        {          
          String name = (rowBuffer[2].getString());
          lt = new LockTx(name, isNotFileStream(rowBuffer) ? 1 : 8);
          lt.handle = rowBuffer[4].getInt();
          lt.waitOnClose = true; // wait for clean shutdown
          
          // A null lock result means freeConnection was closed. hasMore is cleared so the rest
          // waits for a later run.
          if (freeConnection.dataStore.lockTable.lock(
            freeConnection, lt, 16643) == null)
          {
            // if null, the connection was closed. Try again later. 
          
            hasMore = false;
            break;
          } 
        }
       
        short streamType = rowBuffer[3].getShort();
        count++;
              
        // open the store that is to be deleted
        
        StreamProperties ssp = readCurrentProperties();
        RowIndex store = null;   
        if (streamType == FileStreamTable.FILE_STREAM)
        {
          StreamProperties tsp = FileStreamTable.createProperties(super.session,
            0, 
            (rowBuffer[2].getString()),
            ssp.handle, ssp.handle, 
            ssp.serial, ssp.fileLength);
          IndexRef fst = new FileStreamTable(tsp, tx);
          fst.ensureOpen();
          store = fst.rowStore;
        }
        else
        {
          super.session.loadProperties(ssp, streamType, tx);
          store = new RowIndex(ssp, tx);
        }

        try
        {
          // lastBlock of 0 means unset. Only the first store seen is checked against oldestTime. A
          // store written at or after that time stops the loop and is left in place.
          if (lastBlock == 0) // if not set
          {
            lastBlock = store.rowHandle;
            if (oldestTime != 0)
            {
              store.pageBuffer.loadPage(store.rowHandle);
              long lastTime = Packer.unpackLong(store.pageBuffer.data, 1);
            
              // streams not older than the oldest running session are left alone
            
              if (lastTime >= oldestTime)
              {
                hasMore = false;
                lastBlock = 0; 
              }
            }
          }
                  
          if (lastBlock != 0)
          {
            // trash the store and remove its entry from the system table
              
            if (freeRow == null)
              freeRow = newRowBuffer();            
            copyRow(rowBuffer, freeRow); // save the system table row
            // The system row is removed only when the store itself was deleted, the index has no
            // pending changes and no writeRow is under way. Otherwise the loop ends for this call.
            if (store.deleteRow() && !hasChanges() && !inWrite)
            {
              // The row is located with the saved copy, because the deleteRow above may have
              // changed rowBuffer. There is a commit before and after advancing, so the removal
              // and the move are each durable.
              writeRow((freeRow[4].getInt()), freeRow, 5);              
              commitConnection(freeConnection); 
              advance();
              commitConnection(freeConnection);

              store.closeCursor();              
              lastBlock = 0;

              if (freeConnection != null)
                freeConnection.dataStore.lockTable.unlock(
                  freeConnection, 
                  lt.storeName, lt.lockType, lt.handle);
            }
            else doneWithBlock = true;
          }
        }
        catch (Throwable t)
        {
          DataSetException.throwExceptionChain(t);
        }
        finally
        {
          // Locks and the opened store are released for every row, whether the deletion succeeded
          // or threw.
          if (freeConnection != null)
            freeConnection.
              lockManager.releaseLocks();
              
          store.releaseStore();
        }
      }
      else hasMore = false;
    } // while (!doneWithBlock)

    return count > 0; 
  } // processDeletes 
  
  // returns true if pending list was processed
  final synchronized boolean processPending(TxSessionHandle h, boolean async) throws DataSetException
  {
    // Work is refused while the index has unsaved changes or a writeRow is in progress. A repeat
    // call cannot seek while the cursor is mid-write.
    if (hasMore && !hasChanges() && !inWrite)
    {
      hasMore = true;
      if (h != null)
      {
        // The private connection is opened lazily on the first call with a transaction handle.
        if (freeConnection == null) openConnection();
        setTransaction(freeConnection.txHandle);
      }
        
      if (processDeletes(4, async))
        return true;
    }  
    return false;
  }
  
  final synchronized void closeConnection() 
  {
    if (freeConnection !=  null) 
      freeConnection.close();
    freeConnection = null;
  }

  /**
    *  Connects it to the DataStore. 
    */ 
  final synchronized void openConnection() 
  {
    if (freeConnection ==  null) // if not null, we're already open
    {
      freeConnection = new DataStoreConnection(); 
      freeConnection.setUserName("sys.FreeStreams");
      freeConnection.setFileName(super.session.dataStore.getFileName());
      freeConnection.setCredentials(super.session.dataStore.getCredentials());
      // Lock waits on this private connection give up after 2000 ms.
      freeConnection.setLockWaitTime(2000L);
      freeConnection.openMode = 2;
      freeConnection.open();
    }
  }
  
  private final StreamProperties readCurrentProperties()
  {
    StreamProperties ssp = new StreamProperties();
  
    // initialize stream properties from table
    
    super.cursor.readRow(super.cursor.row);
    ssp.storeName = (rowBuffer[2].getString()); 
    ssp.type = (rowBuffer[3].getShort());
    // File streams keep their byte length. Other types store bytes and are turned into whole
    // blocks here.
    if (ssp.type == FileStreamTable.FILE_STREAM)
      ssp.fileLength = (int) (rowBuffer[8].getLong());
    else
    {     
      ssp.dataBlocks 
        = (int) (rowBuffer[8].getLong() / session.getBlockSize());
      ssp.indexBlocks 
        = (int) (rowBuffer[9].getLong() / session.getBlockSize());
    }
    ssp.handle = rowBuffer[4].getInt();        
    ssp.attribute = rowBuffer[5].getString();
    return ssp;    
  }  

  /**
    *  Finds the named stream of the given type and chains the rows that follow it.
    */    
  synchronized StreamProperties findStream(TxSessionHandle txh, String storeName, int storeType)
  {
    StreamProperties rssp = getStreamByType(txh, storeName, storeType); 
    StreamProperties tssp = rssp;
    if (tssp != null)                
      while ((refresh() & 0x300) == 768) 
      {
        tssp.next = readCurrentProperties();            
        tssp = tssp.next;
      }
    return rssp; 
  } 
  
  /**
    *  The properties that open the stream of a directory row (StreamVerifier), or null when the
    *  row is gone or its stream's layout is not known.
    */
  final synchronized StreamProperties readStreamRow(TxSessionHandle txHandle, ReadRow rr)
  {    
    setTransaction(txHandle);
    fillRow(5, rr);
    return readValue(super.cursor) == 513 ?
      buildProperties(super.session) : null;
  }
  
  private final void fillRow(int locator, ReadRow rr)
  {
    setRow(locator, 
      rr.getShort("State"),
      rr.getLong("DelTime"),
      rr.getString("StoreName"), 
      rr.getShort("Type"),
      rr.getInt("Id"), 
      null); 
  }
  
  /**
    *  Finds the given stream of the given type, if any.
    */ 
  synchronized StreamProperties getStreamByType(TxSessionHandle txHandle, String storeName, int storeType)
  {
    setTransaction(txHandle);
    setRowSimple(4, 1, 0, storeName, storeType);
    if ((readValue(super.cursor) & 0x300) == 768)
    {
      return readCurrentProperties();    
    }
    else return null;
  }
  
  /**
    *  Finds the given stream, if any.
    */ 
  synchronized StreamProperties getStream(TxSessionHandle txHandle, String storeName)
  {
    setTransaction(txHandle);
    setRowSimple(3, 1, 0, storeName, 0);
    if ((readValue(super.cursor) & 0x300) == 768)
    {
      return readCurrentProperties();
    }
    else return null;
  }

  /**
    *  Returns true if the stream with the given name, type, and handle exists 
    */
  final synchronized boolean containsStream(String utfName, int type, int indexType) 
  {
    setRow(5, 1, 0, utfName, type, 
      indexType, "");
    return readValue(super.cursor) == 513;
  }
  
  /**
    *  Finds the given stream of the given type but only if it is <em>not</em> deleted
    */ 
  final synchronized boolean streamExists(String storeName, int storeType)
  {
    setRowSimple(4, 1, 0, storeName, storeType);
    // This returns true when a row with status 1 and this name and type is found.
    return (readValue(super.cursor) & 0x300) == 768;
  }  
  
  /**
    *  Finds the stream at the given locator if it exists
    */
  synchronized StreamProperties getStreamAt(TxSessionHandle txHandle, String storeName, int storeType, int locatorID)
  {
    setTransaction(txHandle);
    setRow(5, 1, 0, storeName, storeType, locatorID, null);
    return readValue(super.cursor) == 513 ? 
      readCurrentProperties() : null;
  }

  private final void commitConnection(DataStoreConnection dsc)
  {
    if (dsc != null && dsc.txHandle != null)
      dsc.txHandle.handle.commit();  
  }
  
  /**
    *  Sets the stream's strAttribute field. 
    */
  synchronized void setStreamAttribute(DataStoreConnection dsc, String storeName, int type, String strAttribute)
  {
    ensureScratch();
    setRowSimple(4, 1, 0, storeName, type);

    int value = readValue(super.cursor); 
    if ((value & 0x300) == 768)
    {
      super.cursor.readRow(super.cursor.row); // get the row state
      openStreamFor(dsc, storeName, isNotFileStream(rowBuffer), 0);
      copyRow(rowBuffer, scratchRow);
      scratchRow[5].setString(strAttribute);
      flushRow(rowBuffer, scratchRow);
      commitConnection(dsc);
      flushIfOwner();
    }
  } 
  
  // marks the given row as waiting for delete
  private void markDeleted(DataStoreConnection dsc, RowVariant[] row, long timestamp)
  {     
    openStreamFor(dsc, (row[2].getString()), 
      isNotFileStream(row), 
      (row[4].getInt())); 

    ensureScratch();
    copyRow(row, scratchRow);
    // The deletion time is stored negated, so the most recent mark holds the smallest value.
    // Status 4 is the state that processDeletes and restoreStreams look for.
    scratchRow[1].setLong(-timestamp);
    scratchRow[0].setShort((short) 4);
    flushRow(row, scratchRow);
    hasMore = true;
  }
  
  private final long nextTimestamp()
  {
    long n = System.currentTimeMillis();
    // Each result is at least 2 above the previous one. With lastTime = 1000 and a clock of 1001,
    // n - 1 is not greater, so 1002 is returned. This leaves timestamp - 1 free for the companions
    // in purgeStream without meeting an earlier mark.
    if (((n - 1) > lastTime)) lastTime = n;
    else lastTime += 2;
    return lastTime;
  }

  /**
    *  Marks the stream with the given name, type and handle for deletion
    */
  final synchronized boolean markStreamDeleted(DataStoreConnection dsc, String utfName, int streamType, int blockId)
  {
    // Test privileges 

    checkWriteRights(dsc, utfName);
    lockStream(dsc, utfName, streamType, blockId);

    setRow(5, 1, 0, utfName, streamType, blockId, null);
    if (readValue(super.cursor) == 513)
    {
      super.cursor.readRow(super.cursor.row);
      markDeleted(dsc, rowBuffer, nextTimestamp()); // delete using descending time
      flushIfOwner();
      commitConnection(dsc);
      return true;
    } 
    else 
      return false;
  }

  private boolean markTypeDeleted(DataStoreConnection dsc, String utfName, int streamType, long timestamp)
  {
    setRowSimple(4, 1, 0, utfName, streamType);                    
    int value = readValue(super.cursor); 
    if ((value & 0x300) == 768)
    {
      super.cursor.readRow(super.cursor.row);
      markDeleted(dsc, rowBuffer, timestamp);
      return true;
    }
    else return false;
  }

  /**
    *  Marks the given stream for deletion. For a table, its system streams
    *  are marked as well.
    */
  synchronized void purgeStream(DataStoreConnection dsc, String utfName)
  {
    // Test privileges 
  
    checkWriteRights(dsc, utfName);
    long timestamp = nextTimestamp();
    
    // A file stream of the name is tried first. Only when none exists is the name treated as a
    // table with its system streams.
    lockStream(dsc, utfName, FileStreamTable.FILE_STREAM, 0);    
    boolean success = markTypeDeleted(dsc, utfName, FileStreamTable.FILE_STREAM, timestamp);
    
    if (!success)
    {
      lockStream(dsc, utfName, TableData.TABLE, 0);
      success = markTypeDeleted(dsc, utfName, TableData.TABLE, timestamp);
      
      if (success)
      {
        // System streams get one less than the table's timestamp. restoreStreams relies on this to
        // find them at the table's deletion time + 1.
        timestamp--;
        markTypeDeleted(dsc, utfName, -16382, timestamp);          
        markTypeDeleted(dsc, utfName, -16380, timestamp);        
        markTypeDeleted(dsc, utfName, TableData.INSERT_INDEX, timestamp);          
        while (markTypeDeleted(dsc, utfName, -16377, timestamp));
        while (markTypeDeleted(dsc, utfName, -16379, timestamp));
        markTypeDeleted(dsc, utfName, -16378, timestamp);
      }
    }
    if (success)
      flushIfOwner();
    // The connection is committed even when nothing was marked.
    commitConnection(dsc);
  }

  /**
    *  Marks the system row of the given index for deletion.
    *  
    *  @param dsc the connection
    *  @param utfName the name of the store
    *  @param index the index whose row is marked
    */
  final synchronized void markIndexDeleted(DataStoreConnection dsc, String utfName, RowIndex index)
  {
    checkWriteRights(dsc, utfName);
    setRow(5, 1, 0, utfName, index.storeType, 
      index.getRowHandle(), "");

    lockStream(dsc, utfName, TableData.TABLE, index.rowHandle);
    if (readValue(super.cursor) == 513)
    {      
      super.cursor.readRow(super.cursor.row);
      openStreamFor(dsc, utfName, isNotFileStream(rowBuffer), index.rowHandle);
      markDeleted(dsc, rowBuffer, nextTimestamp()); // delete in descending order
      commitConnection(dsc);
    }
  } // markIndexDeleted() 

  /**
    *  Checks for appropriate system rights for the given user and the given 
    *  operation. 
    */
  private final void checkDeleteRights(DataStoreConnection dsc, String utfName)
  {
    super.session.checkOpen(); 
    int dbdUserRights = dsc.getRights();
    // Access is denied without bit 0x40. It is also denied for /SYS/USERS without bit 2.
    if (((dbdUserRights & 2) != 2) && utfName.equals("/SYS/USERS")
     || ((dbdUserRights & 0x40) != 64))
      DataStoreException.accessDenied(91, utfName);
  }  
  
  /**
    *  Checks for appropriate system rights for the given user and the given 
    *  operation. 
    */
  private final void checkWriteRights(DataStoreConnection dsc, String utfName) 
  {
    super.session.checkOpen(); 
    // /SYS/USERS is refused even for a null connection. Other names skip the rights check when dsc
    // is null.
    if (utfName.equals("/SYS/USERS"))
      DataStoreException.accessDenied(90, utfName);
    if (dsc != null && (dsc.getRights() & 0x20) != 32)
      DataStoreException.accessDenied(90, utfName);
  } 
  
  /**
    *  Checks for appropriate system rights for the given user and the given 
    *  operation. 
    */
  final void checkReadRights(DataStoreConnection dsc, String utfName)
  {
    super.session.checkOpen();
    // A null connection skips all rights checks.
    if (dsc != null)
    {
      int dbdUserRights = dsc.getRights();
      if (((dbdUserRights & 2) != 2) && utfName.equals("/SYS/USERS"))
        DataStoreException.accessDenied(89, "/SYS/USERS");  
      if ((dbdUserRights & 0x10) != 16)
        DataStoreException.accessDenied(89, utfName);
    }
  }

  /**
    *  Takes a write lock on the stream for the connection.
    */
  private final void lockStream(DataStoreConnection dsc, String utfName, int streamType, int blockId)
  {
    if (dsc != null && dsc.dataStore.lockTable != null)
    {
      LockTx tm = new LockTx(utfName, streamType == FileStreamTable.FILE_STREAM ? 8 : 1);
      if (blockId != 8192) 
        dsc.waitOnClose = true; // wait for clean shutdown
      dsc.dataStore.lockTable.lock(dsc, tm, 16643);
      tm.owned = true; // we now own the lock
    }   
  }

  private final boolean isNotFileStream(RowVariant[] thisRow)
  {
    return (thisRow[3].getShort()) != FileStreamTable.FILE_STREAM; 
  } 
  
  private void flushRow(RowVariant[] oldRow, RowVariant[] newRow)
  {   
    long handle = rowBuffer[4].getInt();
    // Order matters: the old row is positioned with locator 5 and stepped past before the
    // replacement is written and committed as an edit.
    writeRow(handle, oldRow, 5);
    dumpState(System.out, 15, 1);
    advance(); 
    writeRow(handle, newRow, newRow.length);
    beginEdit(super.cursor, false); 
    if (tx != null)
      tx.handle.commit();
  }

  /**
    *  Renames the stream of the current row
    */
  private final short renameOne(DataStoreConnection dsc, String oldName, String newName, boolean isFirst)
  {      
    super.cursor.readRow(super.cursor.row);
    short type = (super.cursor.row[3].getShort());

    if (isFirst) 
    {
      boolean notFileStream = type != FileStreamTable.FILE_STREAM;       
      openStreamFor(dsc, oldName, notFileStream, 0);
      openStreamFor(dsc, newName, notFileStream, 0);
    }
    copyRow(super.cursor.row, scratchRow);  // get the row to append
    scratchRow[2].setString(newName);
    
    flushRow(super.cursor.row, scratchRow);
    return type;
  }

  /**
    *  Renames a single store
    */
  final synchronized boolean renameStreamTo(DataStoreConnection dsc, 
    String oldName, int streamType, int blockId, String newName)
  {      
    if (oldName != null)
    {
      checkDeleteRights(dsc, oldName);
      checkDeleteRights(dsc, newName);
      ensureScratch();
      
      setRow(5, 1, 0, oldName, 
        streamType, blockId, null);
      // Both bits of 0x201 must be set, the same condition as an exact match with 513.
      if ((readValue(super.cursor) & 0x201) == 513)
      {
        renameOne(dsc, oldName, newName, true);
        flushIfOwner();
        commitConnection(dsc);
        return true;
      }
    }
    return false;
  }

  /**
    *  Renames the next stream with the given name
    */
  private final short renameInternal(DataStoreConnection dsc, String oldName, String newName, boolean isFirst)
  {      
    short type = 0;

    if (oldName != null)
    {
      ensureScratch();    
      setRowSimple(3, 1, 0, oldName, 0);  

      int value = readValue(super.cursor); 
      if ((value & 0x300) == 768)
        return renameOne(dsc, oldName, newName, isFirst);
    }
    return type;
  }

  /**
    *  Renames all streams matching oldName to newName.
    *
    *  @param dsc the connection
    *  @param oldName the name of the subject stream(s)
    *  @param newName the new name for the stream(s)
    */
  final synchronized void moveStream(DataStoreConnection dsc, String oldName, String newName)
  {
    checkDeleteRights(dsc, oldName);
    checkDeleteRights(dsc, newName);
    
    if (!MatrixData.identifierEquals(oldName, newName)) // if the names are the same, nothing to do
    {
      short type = renameInternal(dsc, oldName, newName, true);
    
      // Only a table can have further rows of the same name. They are renamed until renameInternal
      // finds none and returns 0.
      if (type == TableData.TABLE) // rename the rest, if any
        while (renameInternal(dsc, oldName, newName, false) != 0);
      
      if (type != 0)
        flushIfOwner();
    }
    commitConnection(dsc);
  } 

  /** 
    *  sets the size and time fields of the current row
    */
  private final boolean updateTimes(TxSessionHandle txHandle, long size, long indexSize, long modificationTime, boolean hasIndex)
  {
    boolean success = false;
    FieldType f;
    setTransaction(txHandle);

    beginOp();     
    if (readValue(super.cursor) == 513)    
    {
      markModified();
      // we now update the row without the benefit of setRow()
        
      super.cursor.getRowOffsets();
      f = super.cursor.getField(7);
      int offset = super.cursor.node.offset;
      
      if (txHandle != null) // copy the before image of the field and the record
      {
        // The before image is logged ahead of the field writes and the after image after them,
        // each over RECORD_SIZE bytes from the row offset.
        txHandle.handle.logField(super.cursor.pageData, 0, 
          super.cursor.position,
          pageBuffer.pageNo, offset, f.rowPos, 
          RECORD_SIZE);        
        txHandle.handle.logRecord(pageBuffer.data, offset, RECORD_SIZE);          
      }
        
      Variant v = rowBuffer[7];
      v.setLong(modificationTime);
      super.cursor.writeField(f, v); // write it
        
      f = super.cursor.getField(8);
      
      v = rowBuffer[8];
      v.setLong(size);
      super.cursor.writeField(f, v);
      if (hasIndex)
      {
        f = super.cursor.getField(9);
        v = rowBuffer[9];
        v.setLong(indexSize);
        super.cursor.writeField(f, v); 
      }
        
      // copy the after image of the record

      if (txHandle != null)
      {
        txHandle.handle.logRecord(pageBuffer.data, offset, RECORD_SIZE);
        txHandle.handle.commit();
      }
    
      success = true;
    }
    // The index is marked clean whether or not the row was found.
    markClean();
    return success;
  }
  
  /** 
    * update the size and modification time fields.
    */
  final synchronized boolean updateStreamTimes(TxSessionHandle txHandle, RowIndex dx)
  {
    if (dx.storeName != null)
    {
      long now = System.currentTimeMillis();
      setRow(5, 1, 0, dx.storeName, 
        dx.storeType, dx.rowHandle, "");

      long size, indexSize;
      boolean hasIndex;
      if (dx.storeType == FileStreamTable.FILE_STREAM)
      {
        size = dx.blockSize;
        indexSize = 0;
        hasIndex = false;
      }
      else
      {
        IndexRef k = dx.cursor.indexRef;
        if (k == null) 
        {
          hasIndex = false;
          indexSize = 0;
        } else
        {
          hasIndex = true;
          // Sizes are stored in bytes. For example, 10 blocks of 4096 bytes gives 40960. The cast
          // to long keeps large block counts from overflowing an int.
          indexSize = (long) k.getCursorPosition() * super.session.getBlockSize();
        }
        size = (long) dx.blockCount * super.session.getBlockSize();
      }
      return updateTimes(txHandle, size, indexSize, now, hasIndex);
    }
    return false;
  }
  
  /**
    *  Reads the stored length of the file stream
    */
  final synchronized void readFileLength(TxSessionHandle h, FileStreamTable fsp)
  {
    setTransaction(h);

    RowIndex dx = fsp.rowStore;
    if (dx.storeName != null)
    {        
      setRow(5, 1, 0, fsp.rowStore.storeName, 
        dx.storeType, dx.rowHandle, "");
      if (readValue(super.cursor) == 513)
      {
        super.cursor.getRowOffsets();
        super.cursor.readField(8, rowBuffer[8]);
          
        fsp.length = (int) (rowBuffer[8].getLong());        
      }
    }    
  }

  /**
    *  Reads the stored block counts of the given index
    */
  final synchronized void readBlockCounts(TxSessionHandle txh, RowIndex dx)
  {
    setTransaction(txh);
    if (dx.storeName != null)
    {
      setRow(5, 1, 0, dx.storeName, 
        dx.storeType, dx.rowHandle, "");
          
      if (readValue(super.cursor) == 513)
      {                    
        // read the length
            
        super.cursor.getRowOffsets();
        super.cursor.readField(8, rowBuffer[8]);
          
        dx.blockCount = 
          (int) (rowBuffer[8].getLong() / super.session.getBlockSize());     

        // read the index size if there is an index
            
        IndexRef k = dx.cursor.indexRef;
        if (k != null)
        {
          super.cursor.readField(9, rowBuffer[9]);
          k.setCursorPosition(
            (int) (rowBuffer[9].getLong() / super.session.getBlockSize()));
        }
      }
    }
  } 
  
  /**
    * Ensure that the transient scratch row array is allocated
    */
  private final void ensureScratch()
  {
    if (scratchRow == null)
      scratchRow = newRowBuffer();
  }
  
  /**
    *  Copies one row buffer into another
    */
  private final void copyRow(RowVariant[] source, RowVariant[] arr)
  {
    for (int i = 0; i < source.length; i++)
      arr[i].setVariant(source[i]);
  }

  /**
    *  Verifies the directory's own stream.
    */
  final int verify(PrintStream out, int config, int maxErrors)
  {
    return StreamVerifier.verifyStream(this, out, config, maxErrors);
  }

  final void dumpState(PrintStream out, int maxItems, int flags)
  {
  } 

  final void onReset()
  {
  }
    
  synchronized void writeStreamRow(DataStoreConnection dsc, String utfName, 
    int streamType, String attribute, int storeHandle)
  {
    openStreamFor(dsc, utfName, 
      streamType != FileStreamTable.FILE_STREAM,
      0);    
    // A new entry has no size yet and the current time; the buffer may still hold another row's.
    rowBuffer[6].setInt(0);
    rowBuffer[7].setLong(System.currentTimeMillis());
    rowBuffer[8].setLong(0L);
    rowBuffer[9].setLong(0L);
    setRow(rowBuffer.length, 
      1, 0, utfName, streamType, 
      storeHandle, attribute);
    beginEdit(super.cursor, false);
    commitConnection(dsc);
    flushIfOwner();
  }

  private void setRow(int code, int status, long deleteTime, String utfName, 
    int streamType, int handle, String attribute)
  {
    rowBuffer[0].setShort((short)status);
    rowBuffer[1].setLong(deleteTime);
    rowBuffer[2].setString(utfName);
    rowBuffer[3].setShort((short)streamType);
    rowBuffer[4].setInt(handle);
    rowBuffer[5].setString(attribute);
    writeRow(handle, rowBuffer, code);
  }

  private void setRowSimple(int code, int status, long deleteTime, String utfName, int streamType) 
  {
    setRow(code, status, deleteTime, utfName, streamType, 0, "");
  }

  final synchronized int nextSequence()
  {
    // The method is synchronized so that each caller gets a distinct value. The counter wraps
    // after Integer.MAX_VALUE.
    return ++sequence;
  }
    
  private void attachRows() throws DataSetException
  {
    // The cursor reads into rowBuffer from here on. That is why the code reads rowBuffer right
    // after cursor.readRow(cursor.row).
    super.cursor.row = rowBuffer;
    hasMore = true;
  }

  /**
    *  Opens the cursor on the system store 
    *  and initializes header variables
    */
  synchronized void initialize(StoreSession sdss, int options, TxSessionHandle h)
  {
    int blockId = sdss.newStoreHandle(sdss, null);

    tx = h;             

    StreamProperties p 
      = CursorState.createProperties(sdss,
      16, null, blockId, options, 0, 0);
    CursorState c = new CursorState(p, h, true);
    c.recreateStore();
    rowBuffer = newRowBuffer();
      
    resetWith(new StreamProperties(sdss, null,
        0, 
        16, 
        options, 
        5, 
        createColumns(sdss), 
        4, 
        options, 
        0, 
        c, 
        0L, 
        0), h);

    attachRows();
  } // initialize()
  
  private final StreamProperties buildInitialProperties(StoreSession sdss, int options, TxSessionHandle h)
  {
    StreamProperties p = CursorState.createProperties(sdss,
      16, null, 
      3, options, 0, 0);
    
    return new StreamProperties(sdss, null,
      0, 
      16, 
      options, 
      5, 
      createColumns(sdss), 
      4, 
      options, 
      0, 
      new CursorState(p, h, true), 
      0L,
      0);
  } 
  
  void reinitialize(StoreSession sdss, int options, TxSessionHandle h)
  {    
    rowBuffer = newRowBuffer();
    reattach(
      buildInitialProperties(sdss, options, h), 
        h);    
    attachRows();
  } 
    
  private final RowVariant[] newRowBuffer()
  {
    RowVariant[] result = new RowVariant[10];
    result[0] = new RowVariant(Variant.SHORT); // STORE_STATUS
    result[1] =  new RowVariant(Variant.LONG); // DELETION_TIME
    result[2] =  new RowVariant(Variant.STRING); // STORE_NAME
    result[3] =  new RowVariant(Variant.SHORT); // STREAM_TYPE
    result[4] =  new RowVariant(Variant.INT); // STORE_HANDLE
    result[5] =  new RowVariant(Variant.STRING); // ATTRIBUTE
    result[6] =  new RowVariant(Variant.INT); 
    result[7] =  new RowVariant(Variant.LONG); // MODIFICATION_TIME
    result[8] =  new RowVariant(Variant.LONG); // SIZE
    result[9] =  new RowVariant(Variant.LONG); // INDEX_SIZE
    return result;
  }
  
  private FieldType[] createColumns(StoreSession sdss)
  {
    Locale locale = sdss.getLocale();
    FieldType[] result = new FieldType[10]; 

    result[0] =  new FlagColumn(); // STORE_STATUS
    result[1] =  new LongColumnCodec(); // DELETION_TIME
    result[2] =  new BlockColumn(192, 6, null, sdss.dataStore.version);
    result[3] =  new FlagColumn(); // STREAM_TYPE
    result[4] =  new IntFieldCodec(); // STORE_HANDLE
    // The attribute width depends on the widest character. For example, 2 bytes gives 128, while 4
    // or more gives 256.
    int size = sdss.getMaxCharSize();
    
    if (size > 4)
      size = 256;
    else 
      size *= 64;
      
    result[5] =  new LocalizedStringEncoder(size, locale);
    result[6] =  new IntFieldCodec(); 
    result[7] =  new TimeColumn(); // MODIFICATION_TIME
    result[8] =  new TimeColumn(); // SIZE
    result[9] =  new TimeColumn(); // INDEX_SIZE
    return result;
  }
  
}
