package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an input stream for the reading of large
 * fields (BLOBs). The data is fetched from the store one block at a time.
 */
public abstract class BlobStream extends InputStream
{
    /**
     * The parent of this stream.
     */
    int ownerBlock;
    int ownerSlot;
    private int totalLength;

    /**
     * Attached cell data (if any).
     */
    int blockStart;
    int blockEnd;
    private int blockSize;

    int blockLength;
    int readPos;
    byte[] blockBuf;
    int blockIndex;

    private int markPos;
    private IndexRef cachedHandle;

    /**
     * The store handle used for reading the data.
     */
    IndexRef storeHandle;

    int getTotalLength()
    {
        return totalLength;
    }

    final void bindBuffer(NodeReader extent, int block)
    {
        blockIndex = block;
        // readPos sits one byte before the next byte to read, so every read pre-increments or adds
        // one before indexing blockBuf.
        readPos    = extent.offset - 1;
        blockBuf   = extent.data;

        blockStart = readPos;
        // Only the last block can be shorter: with blockSize 4096, totalLength 10000 and block 2,
        // the remainder is 1808, so blockEnd becomes blockStart + 1808.
        blockEnd   = getTotalLength() - (block * blockSize);
        if (blockEnd > blockSize)
            blockEnd = blockStart + blockSize;
        else
            blockEnd += blockStart;

        // blockLength is what the extent holds past its offset, which can differ from the logical
        // span blockStart..blockEnd.
        blockLength = extent.getLength() - extent.offset;
    }

    String readString(StringDecoder decoder)
    {
        try
        {
            // blockIndex < 0 means no block is loaded yet, so the first fetch is forced; later
            // blocks load only while the previous one was full.
            while (available() > 0 &&
                   advanceTo(blockIndex + 1, 0, blockIndex < 0))
            {
                // Hands over readPos + 1 through blockEnd inclusive, the unread rest of the
                // current block.
                decoder.decode(blockBuf, readPos + 1, blockEnd - readPos);
                readPos = blockEnd;
            }
        }
        catch (IOException ex)
        {
            DataSetException.IOException(ex);
        }
        return decoder.getDecodedString();
    }

    final void throwClosed() throws IOException
    {
        throw new IOException(Res.bundle.getString(38));
    }

    private final boolean isValidPos(int block, int offset)
    {
        // If block < 0, then we're already at end of data.
        if (block > -1)
        {
          // If blockIndex == -1, there are no current cells, so we can seek anywhere.
          return (blockIndex == -1) || (block == 0) || (block < blockIndex);
        }
        return false;
    }

    //  return true if we successfully fetched the next piece
    final boolean advanceTo(int block, int offset, boolean force)
         throws IOException
    {
        if (storeHandle.owner == null)
            throwClosed();

        // Only fetch if forced, at the first block, or the current block is full.
        if (block > -1)
        {
            // A block shorter than blockSize can only be the last one, so an unforced advance past
            // it reports end of data.
            if (!force && (block != 0) && ((blockEnd - blockStart) != blockSize))
                return false;

            try
            {
                if (loadBlock(block))
                {
                    readPos += offset;
                    return true;
                }
            }
            catch (DataSetException ex)
            {
                throw new IOException(ex.getMessage());
            }
        }
        return false;
    }

    abstract boolean loadBlock(int block);

    public void seek(int position) throws IOException
    {
        if (storeHandle.owner == null)
            throwClosed();

        if (position < 0)                  // scan from head
          position = 0;

      /*
       *    Drop the current block and load the one holding the position;
       *    a position on a block boundary lands at the end of the previous block.
       */
        blockIndex = -1;
        readPos   = -1;
        blockEnd = -1;
        // position 8192 with blockSize 4096 gives block 1 and offset 4096, the end of block 1,
        // rather than block 2 at offset 0.
        int offset = position % blockSize;
        int block  = position / blockSize;
        if ((offset == 0) && (position > 0))
        {
            block--;
            offset = blockSize;
        }
        advanceTo(block, offset, true);
    }

    final int remainingInBlock()
    {
        if (blockIndex < 0)
            return getTotalLength();
        // readPos is clamped to blockEnd because read() can step one past blockEnd before the next
        // block is fetched.
        return getTotalLength()
                       - (blockIndex * blockSize)
                       - ((readPos > blockEnd ? blockEnd : readPos) - blockStart);
    }

    public int available() throws IOException
    {
        if (storeHandle.owner == null)
            throwClosed();

        return remainingInBlock();
    }

    public boolean isOpen()
    {
        return storeHandle.owner != null;
    }

  /*
   *  reload the block if it's changed; does not advance the stream
   */
    private final void reloadBlock() throws IOException
    {
        // Steps back so that the reload, which adds the offset to the new readPos, leaves the
        // stream on the same byte; the increment afterwards restores the pre-advanced position.
        readPos--;
        advanceTo(blockIndex, readPos - blockStart, true);
        readPos++;
    }

    public int read(byte buf[], int pos, int len) throws IOException
    {
        if (storeHandle.owner == null)
            throwClosed();

        int n = len;
        while (len > 0)
        {

      /*
       *  Get the next block if needed, or reload the current one
       *  if the owner has moved.
       */
            if (readPos + 1 > blockEnd)
            {
                if (!advanceTo(blockIndex + 1, 0, needsReload()))
                   break;
            }
            else if (storeHandle.blockNumber != ownerBlock
                     || storeHandle.slot != ownerSlot)
            {
                reloadBlock();
            }

            int transfer = blockEnd - readPos;
            if (transfer > len)
                transfer = len;

            System.arraycopy(blockBuf, readPos + 1, buf, pos, transfer);
            pos += transfer;
            len -= transfer;
            readPos += transfer;
        }
        // -1 only when bytes were asked for and none was copied (the end); a read of 0 bytes returns
        // 0, and a partial read the bytes that were transferred.
        return (n == len && n > 0) ? -1 : (n - len);
    }

    private final boolean needsReload()
    {
        return storeHandle.blockNumber != ownerBlock
                   || storeHandle.slot != ownerSlot;
    }

    public int read() throws IOException
    {
        if (storeHandle.owner == null)
            throwClosed();

        if (++readPos > blockEnd)
        {
            if (!advanceTo(blockIndex + 1, 0, needsReload()))
                return -1;
            // After loading, readPos points one before the first byte, so it is advanced to the
            // byte to return.
            readPos++;
        }
        else if (storeHandle.blockNumber != ownerBlock
                 || storeHandle.slot != ownerSlot)
        {
            reloadBlock();
        }
        return (blockBuf[readPos] & 0xff);
    }

    public void mark(int readlimit)
    {
        // Stored as an absolute position, so reset can seek back even after other blocks were
        // loaded; readlimit has no effect.
        markPos = getTotalLength() - remainingInBlock();
    }

    public boolean markSupported()
    {
        return true;
    }

    public void reset() throws IOException
    {
        seek(markPos);
    }

    final void attachOwner(IndexRef owner, int length)
    {
        storeHandle  = owner;
        cachedHandle = storeHandle;
        totalLength = length;

        blockSize = owner.getBlockSize();
        // All positions start at -1, meaning no block is bound; the first read then forces a load.
        blockIndex = -1;
        blockStart = -1;
        readPos   = -1;
        blockEnd = -1;
        ownerSlot = -1;
    }

}
