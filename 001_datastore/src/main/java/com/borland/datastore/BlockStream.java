/*
 * Reads and writes fixed-size blocks and raw byte ranges of one datastore file. It keeps a
 * read-only RandomAccessFile and, unless opened with access "r", a separate writable one. Each
 * block carries a signature byte at both ends that flips between 0x55 and 0xaa on every block
 * write and is checked on every block read. Once initBuffers has supplied a cipher, the bytes past
 * a 16-byte-aligned plain header can be encrypted. I/O failures go to handleIoError, which lets
 * event listeners choose between giving up and retrying, so each read and write loops until it
 * succeeds or the error is escalated.
 */
package com.borland.datastore;

import com.borland.diag.IOMonitor;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is responsible for manipulating the I/O to the storage
 * files associated with the datastore, including optional block
 * encryption.
 */
public class BlockStream
{
    /**
     * This bit is OR-ed into the byte at headerSize when a block is written encrypted, and read
     * back to decide whether to decrypt.
     */
    private transient int         cipherFlag;
    private transient int         headerSize;
    private transient int        blockSize;
    private transient BlockCipher cipher;
    private transient byte[]      cryptBuffer;
    /**
     * cipherBuffer receives the raw bytes of an encrypted read and blockBuffer the encrypted image
     * of a write. Both are blockSize long, and decryption always covers the full buffer length.
     */
    private transient byte[]      cipherBuffer;
    private transient byte[]      writeBuffer;
    private transient byte[]      blockBuffer;

    FileMetrics metrics;

    /*
     *  Dirty flag.
     */
    private boolean dirty;

    private boolean persistent;

    /*
      *  Listener and events saved while swapListeners(true) is in effect.
      */
    private StreamErrorListener primaryListener;
    private EventMulticaster primaryEvents;

    private StreamErrorListener errorListener;
    private EventMulticaster events;

    String path;

    private RandomAccessFile readFile;
    private RandomAccessFile writeFile;
    /**
     * The file offsets being read and written right now, or -1 when idle; acquireSlot and
     * releaseSlot use them to keep a read and a write off the same offset at once.
     */
    private long             readOffset;
    private long             writeOffset;

    /**
     * Set once accessing IOMonitor fails and never cleared; after that, pause notifications and
     * pulse checks are skipped.
     */
    static boolean pulseUnavailable = false;

    BlockStream(EventMulticaster events, String path, String accessType,
                int blockSize, boolean create)
    {
        writeOffset   = -1;
        readOffset     = -1;
        this.events   = events;
        this.path     = path;
        String absPath = absolutePath(path);

        // When creating, an existing file must first be dealt with through reportExisting. That
        // method returns only when a listener approves and the file has then disappeared, so the
        // inner loop ends once the path is free.
        if (create)
        {
            for (;;)
            {
                try
                {
                    while (fileExists(absPath))
                       reportExisting(absPath);

                  /*
                   *  create an empty file.
                   */
                    new FileOutputStream(absPath).close();

                  /*
                  *  mark this for OS sync().
                    */
                    dirty = true;
                    break;
                }
                catch (IOException ex)
                {
                      // If creating the file fails and handleIoError returns, both the existence
                      // check and the creation are tried again.
                      handleIoError(ex);
                }
            }
        }

      /*
      *  Mainloop for setting up RandomAccessFiles.
        */
        for (;;)
        {
            // If either open fails, both handles are closed before the retry, so a half-opened
            // pair is not left behind.
            try
            {
                if (!accessType.equals("r"))
                    writeFile = new RandomAccessFile(absPath, accessType);

                readFile = new RandomAccessFile(absPath, "r");
                break;
            }
            catch (IOException ex)
            {
                closeFiles();
                handleIoError(ex);
            }
        }
        // blockSize is set only after both files are open, and initBuffers sizes its buffers from
        // it, so initBuffers must come after construction.
        this.blockSize = blockSize;
     }

    final void initBuffers(BlockCipher cipher, int headerSize, int cipherFlag)
    {
        // Only the first non-null cipher is accepted; later calls, including ones passing null,
        // leave the existing cipher and buffers as they are.
        if ((this.cipher == null) && (cipher != null))
        {
            this.cipher     = cipher;
            this.headerSize = headerSize;
            this.cipherFlag = cipherFlag;

            // writeBuffer and cryptBuffer are 16-byte arrays passed to the cipher's encrypt and
            // decrypt calls along with the data.
            writeBuffer  = new byte[16];
            blockBuffer  = new byte[blockSize];
            cryptBuffer  = new byte[16];
            cipherBuffer = new byte[blockSize];
        }
    }

    final Object getWriteFile()
    {
        return writeFile;
    }

  /*
  *  Preliminary locking.
  */
  private synchronized void releaseSlot(boolean isRead)
  {
      // Whether the other side may be waiting is judged before clearing, since a waiter exists
      // only when both offsets were equal.
      boolean notify = writeOffset == readOffset;

      if (isRead)
         readOffset = -1;
      else
         writeOffset = -1;

      if (notify)
         notify();
  }

  private synchronized void acquireSlot(long target, boolean isRead)
  {
      if (isRead)
         readOffset = target;
      else
         writeOffset = target;

      // The caller waits once, until the other side releases its slot and calls notify; an
      // interrupt just ends the wait and the access proceeds.
      if ((writeOffset == readOffset) && (writeOffset != -1))
      {
        try
        {
          wait();
        }
        catch (InterruptedException ignore)
        {
        }
      }
  }


  final void swapListeners(boolean getPrimary)
  {
    // Saving and clearing the listener and events makes handleIoError and reportExisting hand
    // errors straight to DataSetException.IOException without asking anyone. Passing false
    // restores what was saved.
    if (getPrimary)
    {
        primaryListener = errorListener;
        errorListener   = null;

        primaryEvents = events;
        events = null;
    }
    else
    {
        errorListener = primaryListener;
        events = primaryEvents;
    }
  }

  final void setErrorListener(StreamErrorListener listener)
  {
      errorListener = listener;
      if (persistent)
        primaryListener = errorListener;
  }

  final void setEvents(EventMulticaster multicaster)
  {
    events = multicaster;
  }


  final void closeFiles()
  {
      try
      {
          if (writeFile != null)
          {
              // Locking each file object makes the close wait for any read or write that holds the
              // lock.
              synchronized (writeFile)
              {
                  writeFile.close();
                  writeFile = null;
              }
          }

          if (readFile != null)
          {
              synchronized (readFile)
              {
                  readFile.close();
                  readFile = null;
              }
          }
      }
      catch (IOException ex)
      {
        DataSetException.IOException(ex);
      }
  }

    final void syncFile()
    {
        synchronized (writeFile)
        {
            try
            {
                boolean toSync = false;
                // dirty is cleared only when a sync really happens, so while the pulse is ignored
                // the pending sync is kept for a later call.
                if (dirty)
                {
                  if (pulseUnavailable || !isPulseIgnored())
                  {
                    toSync = true;
                    dirty = false;
                  }
                }
                if (toSync)
                  writeFile.getFD().sync();
            }
            catch (IOException ex)
            {
                DataSetException.IOException(ex);
            }
        }
    }

    final void writeBlocks(int offset, int blockSize, int blocks,
                           byte[] blockBuf)
    {
        synchronized (writeFile)
        {
            // The first block goes through writeBlock, which seeks to offset times blockSize and
            // flips the signature inside blockBuf. The remaining copies follow on from where that
            // write ended, unencrypted and with the same flipped bytes. --blocks > 0 runs blocks -
            // 1 times, twice for blocks = 3, so a count of 1 writes only the first block.
            writeBlock(offset, blockSize, blockBuf, 0, blockSize, false);
            while (--blocks > 0)
            {
                for (;;)
                {
                    try
                    {
                        writeFile.write(blockBuf, 0, blockSize);
                        dirty = true;
                        if (!pulseUnavailable)
                         notifyPause(path, offset, blockBuf, blockBuf.length);
                        break;
                    }
                    catch (IOException ex)
                    {
                        handleIoError(ex);
                    }
                }
            }
        }
    }

    final long fileLength()
    {
        for (;;)
        {
            try
            {
                // Retries until the length is read or handleIoError escalates; the error listener
                // hears of each failure first.
                return readFile.length();
            }
            catch (IOException ex)
            {
                  if (errorListener != null)
                      errorListener.fileLengthError(this.path, ex);

                  handleIoError(ex);
            }
        }
    }

    final static boolean fileExists(String filepath)
    {
        return new File(filepath).exists();
    }

    final void handleIoError(IOException ex)
    {
        // Without an event multicaster there is no one to ask, so the error goes straight to
        // DataSetException.IOException.
        if (events == null)
           DataSetException.IOException(ex);

        ResponseEvent response = new ResponseEvent(this, 7, ex);
        // The event starts out cancelled, so unless a listener changes that, the error is
        // escalated. Otherwise the error listener is told and the caller's loop retries.
        response.cancel();

        events.dispatch(response);
        if (response.isCancel())
            DataSetException.IOException(ex);

        if (errorListener != null)
          errorListener.errorRetry(this.path, ex);
    }

    final void reportExisting(String path)
    {
        if (events != null)
        {
            if (errorListener != null)
                errorListener.fileExistsError(path);

            ResponseEvent response = new ResponseEvent(this, 9, path);
            response.cancel();

            events.dispatch(response);

            // If the user OK's the request, then we must still verify the NON-EXISTANCE
            // of the file. Something must have removed the file in order to honor the
            // request.
            if (response.isOk())
            {
              if (!fileExists(path))
                return;
            }
        }
        // Reached when there are no events, when the request is not approved, or when the file
        // still exists after approval.
        DataSetException.IOException(new IOException(Res.bundle.format(45, path)));
    }

    final int readBlock(int block, int blockSize, byte[] buf, int pos,
                        int len, boolean cipher)
    {
        // Widened to long before multiplying, so large block numbers times blockSize do not
        // overflow int.
        long offset = block;
        offset *= blockSize;

        byte[] readBuf = buf;
        synchronized (readFile)
        {
            for (;;)
            {
                int count = -1;
                try
                {
                    // With encryption, the raw bytes are read into cipherBuffer and decrypted into
                    // buf afterwards.
                    seekRead(offset);
                    if (cipher)
                       readBuf = cipherBuffer;

                    // The slot is taken after the seek and released straight after the read, so it
                    // covers only the transfer.
                    acquireSlot(offset, true);
                    count = readFile.read(readBuf, pos, len);
                    releaseSlot(true);

                    if (cipher)
                    {
                        int  cipherOffset = 0;
                        int  cipherSize = 0;

                        boolean decryptBlock = true;
                        // The header and the flag byte stay plain up to the next 16-byte boundary
                        // past headerSize: headerSize 20 gives (36 / 16) * 16 = 32 plain bytes.
                        // Without a header the whole block is decrypted.
                        if (headerSize != 0)
                        {
                            cipherOffset = (headerSize + 16) / 16;  // Unencrypted header, past the next 16-byte boundary.
                            cipherOffset *= 16;

                            cipherSize = cipherBuffer[headerSize];   // This is our flag.
                            // A block without the flag was stored unencrypted and is copied
                            // through whole.
                            decryptBlock = ((cipherSize & cipherFlag) != 0);

                            if (decryptBlock)   // transfer our unencrypted values back to the read buffer.
                               System.arraycopy(cipherBuffer, 0, buf, pos, cipherOffset);
                        }

                        if (decryptBlock)
                        {
                            cipherSize = cipherBuffer.length - cipherOffset;
                            this.cipher.decrypt((int) offset / this.blockSize, cryptBuffer, 0, cipherBuffer, cipherOffset,
                                     buf, pos + cipherOffset, cipherSize);
                        }
                        else  // Don't decrypt.
                            System.arraycopy(cipherBuffer, 0, buf, pos, cipherBuffer.length);
                    }

                    // The check runs on the final, decrypted bytes: the read must be complete, and
                    // the first and last bytes must be the same signature, either 0x55 or 0xaa.
                    if (count != len || buf[0] != buf[len - 1] ||      // Make sure we didn't garble anything.
                        (buf[0] != 0x55 && buf[0] != (byte)0xaa))
                    {
                        // The signature bytes don't match: report a corrupt block.
                       DataStoreException.badBlockRead(this.path);
                    }

                    return len;

                }
                catch (IOException ioEx)
                {
                    // The slot is released on failure too; otherwise a writer aiming at the same
                    // offset would keep waiting.
                    releaseSlot(true);
                    if (errorListener != null)
                       errorListener.readError(this.path, offset, pos, len, ioEx);
                    handleIoError(ioEx);
                }
            }
        }
    }

    /**
       * Try to read a block WITHOUT triggering all the error machinery.
     */
    final boolean tryReadBlock(int block, int blockSize, byte[] buf, int pos,
                               int len, boolean cipher)
    {
        // Whatever readBlock lets escape is turned into false. For I/O failures the error listener
        // and handleIoError still run before that.
        try
        {
           readBlock(block, blockSize, buf, pos, len, cipher);
           return true;
        }
        catch (Exception ex)
        {
           return false;
        }
    }

    /**
     * Unlike readBlock, this neither decrypts nor checks signatures. It returns
     * RandomAccessFile.read's count, which can be less than len, or -1 at end of file.
     */
    final int readRaw(long offset, byte[] buf, int pos, int len)
    {
        synchronized (readFile)
        {
            for (;;)
            {
                try
                {
                    seekRead(offset);
                    acquireSlot(offset, true);
                    int count = readFile.read(buf, pos, len);
                    releaseSlot(true);
                    return count;
                }
                catch (IOException ioEx)
                {
                    releaseSlot(true);
                    if (errorListener != null)
                       errorListener.readError(this.path, offset, pos, len, ioEx);

                    handleIoError(ioEx);
                }
            }
        }
    }

    final void writeBlock(int block, int blockSize, byte[] buf, int pos,
                          int len, boolean cipher)
    {
        long offset = block;
        offset *= blockSize;

        synchronized (writeFile)
        {
            for (;;)
            {
                try
                {
                    seekWrite(offset);
                    byte signature;
                    // The signature alternates on each write: a stored 0xaa becomes 0x55 and the
                    // other way round. buf is changed in place, so the caller's array carries the
                    // new signature and, with a cipher, the flag.
                    signature = (byte) ~buf[0];

                    // Flip the signature byte; both ends must carry the same valid signature.
                    if ((signature != 0x55 && ~signature != (byte) 0x55) ||
                        buf[0] != buf[len - 1])
                       DataStoreException.badBlockWrite(this.path);

                    buf[0] = signature;
                    buf[len - 1] = signature;

                    if (cipher)
                    {
                        int cipherOffset = 0;

                        if (headerSize != 0)
                        {
                            cipherOffset = (headerSize + 16) / 16;  // Unencrypted header, past the next 16-byte boundary.
                            cipherOffset *= 16;
                            buf[headerSize] |= cipherFlag;   // Flag the block as encrypted so it can be recognized without decrypting.
                            System.arraycopy(buf, 0, blockBuffer, 0, cipherOffset);  // Put back the block headers so we don't mess with them.
                        }
                        // Only the bytes from cipherOffset on are encrypted into blockBuffer,
                        // behind the plain header copied above, and the write then sends
                        // blockBuffer instead of buf.
                        this.cipher.encrypt((int) offset / this.blockSize, writeBuffer, 0,
                                    buf, pos + cipherOffset,
                                    blockBuffer, cipherOffset, len - cipherOffset);
                        buf = blockBuffer;
                    }
                    acquireSlot(offset, false);
                    writeFile.write(buf, pos, len);
                    releaseSlot(false);
                    dirty = true;

                    // Each successful write marks the file dirty for syncFile and, while the
                    // monitor is available, reports the write through notifyPause.
                    if (!pulseUnavailable)
                       notifyPause(this.path, offset, buf, len);
                    return;
                }
                catch (IOException ioEx)
                {
                    releaseSlot(false);
                    if (errorListener != null)
                    {
                        // writeError is reported twice: with false before the handler decides, and
                        // with true once handleIoError has returned and the write is about to be
                        // retried.
                        errorListener.writeError(this.path, offset, pos, len, false, ioEx);
                    }

                    handleIoError(ioEx);

                    if (errorListener != null)
                    {
                        errorListener.writeError(this.path, offset, pos, len, true, ioEx);
                    }
                }
            }
        }
    }

    static final boolean isPulseIgnored()
    {
        if (!pulseUnavailable)
        {
            try
            {
                // Reading IOMonitor.ignorePulse can fail if the class cannot be loaded. Catching
                // Throwable covers such linkage errors and turns the monitor off for good.
                return IOMonitor.ignorePulse;
            }
            catch (Throwable noClass)
            {
                pulseUnavailable = true;
            }
        }
        return false;
    }

    private final void notifyPause(String path, long offset, byte[] buf, int size)
      throws IOException
    {
      if (!pulseUnavailable)
      {
        isPulseIgnored(); // Detects whether the monitor is available at all.
        if (!pulseUnavailable && (IOMonitor.pauseFile != null))
        {
          // The count from metrics, or 0 when there are none, is passed along with the written
          // range.
          IOMonitor.pauseWrites(path, offset, size, (metrics == null) ? 0L : metrics.getCounter());
        }
      }
    }

    /**
     * Writes the bytes at the given file offset just as they are, with no signature flip and no
     * encryption.
     */
    final void writeRaw(long offset, byte[] buf, int pos, int len)
    {
        synchronized (writeFile)
        {
            for (;;)
            {
                try
                {
                    seekWrite(offset);
                    acquireSlot(offset, false);
                    writeFile.write(buf, pos, len);
                    releaseSlot(false);
                    dirty = true;

                    if (!pulseUnavailable)
                       notifyPause(this.path, offset, buf, len);
                    return;
                }
                catch (IOException ioEx)
                {
                    releaseSlot(false);
                    if (errorListener != null)
                       errorListener.writeError(this.path, offset, pos, len, false, ioEx);

                    handleIoError(ioEx);

                    if (errorListener != null)
                       errorListener.writeError(this.path, offset, pos, len, true, ioEx);
                }
            }
        }
    }

    private final void seekRead(long offset) throws IOException
    {
        readFile.seek(offset);
    }

    private final void seekWrite(long offset) throws IOException
    {
        writeFile.seek(offset);
    }

    private final String absolutePath(String filepath)
    {
        return new File(filepath).getAbsolutePath();
    }

}
