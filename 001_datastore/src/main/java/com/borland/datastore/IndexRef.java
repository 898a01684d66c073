package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

/**
 * Opens its row store lazily. savedPos keeps the cursor position while no store is open.
 */
abstract class IndexRef
{
  /**
   * Opens the row store for this index.
   */
  final void ensureOpen()
  {
    if (!initialized)
    {
      if (owner == null)
      {
        // owner is null after release(true), so the index cannot be reopened until it is rebuilt
        // with new properties.
        DataStoreException.throwNotOpen();
      }
      rowStore = new RowIndex();
      rowStore.reattach(properties, txContext);
      initIndexes();
    }
  }

  final void flush()
  {
    if (owner != null)
    {
      ensureOpen();
      rowStore.clearRowState();
    }
  }

  /**
   * Recreates the row store for this index.
   */
  final void recreateStore()
  {
    rowStore = new RowIndex();
    rowStore.resetWith(properties, txContext);
    initIndexes();
  }

  /**
   * Obtain the row store for this index.
   *
   * @return RowIndex
   */
  final RowIndex getRowStore()
  {
    ensureOpen();
    return rowStore;
  }

  final int getCapacity()
  {
    if (!initialized)
    {
      ensureOpen();
    }
    return capacity;
  }

  final boolean hasData()
  {
    // Returns true without opening the store when not yet initialized. Once open, it returns true
    // only when the index depth is 0.
    if (owner == null)
    {
      return false;
    }
    if (initialized)
    {
      return (rowStore.depth == 0);
    }
    else
    {
      return true;
    }
  }

  /** Whether the store is open: SqlHelp.setBlobOwner hands an open blob store to its cursor. */
  final int getUseCount()
  {
    return rowStore == null ? 0 : 1;
  }

  final void release(boolean nuked)
  {
    if (rowStore != null)
    {
      // The position is saved first so that getCursorPosition still answers after the store is
      // released.
      savedPos = rowStore.position;
      // The index is handed back to the owner only when it is being discarded and has saved state.
      if (nuked && hasSavedState)
      {
        owner.releaseIndex(rowStore, txContext);
      }
      rowStore.releaseStore();
      if (nuked)
      {
        // next opens new ones
        properties = null;
        owner = null;
      }
      rowStore = null;
      auxCursor = null;
      mainCursor = null;
      rowVariants = null;
      blobCodec = null;
      initialized = false;
    }
  }

  /**
   * Attaches this index to the given session.
   *
   * @param session
   */
  abstract void attach(StoreSession session);

  private final void initIndexes()
  {
    attach(owner);
    auxCursor = rowStore.getAuxCursor();
    mainCursor = rowStore.getMainCursor();
    initialized = true;
    // rowVariants must be set before opening, and release clears it. The last column's codec must
    // be a StreamFieldCodec.
    blobCodec = (StreamFieldCodec)auxCursor.getCodecs()[rowVariants.length-1];
  }

  void onSizeChanged(int newLength)
  {
  }

  final void setCursorPosition(int pos)
  {
    if (rowStore == null)
    {
      savedPos = pos;
    }
    else
    {
      rowStore.position = pos;
    }
  }

  final int getCursorPosition()
  {
    if (rowStore == null)
    {
      return savedPos;
    }
    else
    {
      return rowStore.position;
    }
  }

  /**
   * The byte size of one block of a stream read through this index: one segment row.
   */
  final int getBlockSize()
  {
    return getCapacity();
  }

  int getLength()
  {
    if (rowStore == null)
    {
      return 0;
    }
    else
    {
      return rowStore.getRecordCount();
    }
  }

  IndexRef(StreamProperties properties, TxSessionHandle txContext)
  {
    this.owner = properties.session;
    this.properties = properties;
    this.name = properties.name;
    this.savedPos = properties.position;
    this.txContext = txContext;
    this.capacity = properties.capacity;
  }

  String name;
  int rowCount;
  int capacity;
  private int spare;
  boolean initialized;
  boolean hasSavedState;

  private int savedPos;

  StreamProperties properties;
  RowIndex rowStore;

  RowCursor auxCursor, mainCursor;
  RowVariant[] rowVariants;
  StoreSession owner;
  TxSessionHandle txContext;
  DataStoreConnection connection;

  StreamFieldCodec blobCodec;

  // The block and slot a stream bound last, which BlobStream compares with its own to tell whether
  // its bytes are still current. They stay -1 here: the bound bytes are the cached page's, so a
  // stream binds its segment again on each read.
  int blockNumber = -1;
  int slot = -1;


}
