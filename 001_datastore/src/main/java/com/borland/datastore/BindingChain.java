/*
 * Keeps a singly linked list of file-stream table bindings, matched by store name with identifier
 * equality. The static prepend and removeFromChain methods take the head and return the new head,
 * which the caller must store. Lookup, rename and close walk the list recursively and stop at the
 * first match. openAll resets every binding with the connection.
 */
package com.borland.datastore;

import com.borland.dx.dataset.MatrixData;

class BindingChain
{
  private BindingChain next;
  private FileStreamTable binding;

  final FileStreamTable findBinding(String storeName)
  {
    if (matchesName(storeName))
    {
      return binding;
    }

    if (next != null)
    {
      return next.findBinding(storeName);
    }
    return null;
  }

  /**
   * The new node becomes the head. Any next link it had is overwritten only when a chain already
   * exists.
   */
  final static BindingChain prepend(BindingChain chain, BindingChain newBinding)
  {
    if (chain == null)
    {
      return newBinding;
    }

    newBinding.next = chain;
    return newBinding;
  }

  final static BindingChain removeFromChain(DataStoreConnection ds, BindingChain chain, String name)
  {
    BindingChain curr = chain, newChain = chain;
    BindingChain prev = chain;

    while (curr != null)
    {
      if (curr.matchesName(name))
      {
        // The table lock is released only when a transaction manager is present; without one the
        // node is simply unlinked.
        if (ds != null && ds.txManager != null)
        {
          ds.dataStore.lockTable.release(ds, name, 8, 0);
        }
        // When the match is the head, prev and curr are the same node, so this line changes
        // nothing and only the newChain update below removes it.
        prev.next = curr.next;  // unlink below top
        if (curr == newChain)
        {
          newChain = curr.next; // unlink at head
        }
        return newChain;
      }
      prev = curr;
      curr = curr.next;
    }
    return newChain;
  }

  private final boolean matchesName(String name)
  {
    return MatrixData.identifierEquals(binding.name, name);
  }

  final void rename(String oldName, String newName)
  {
    if (matchesName(oldName))
    {
      binding.name = newName;
    }
    else if (next != null)
    {
      next.rename(oldName, newName);
    }
  }

  final void closeByName(String name)
  {
    if (matchesName(name))
    {
      binding.reset(null);
    }
    else if (next != null)
    {
      next.closeByName(name);
    }
  }

  /**
   * Only event 2 is handled, by resetting every binding from this node on; other values are
   * ignored.
   */
  final void handleEvent(DataStoreConnection ds, int what)
  {
    switch (what)
    {
      case 2:
        openAll(ds);
        break;
    }  // END SWITCH
  }

  final void openAll(DataStoreConnection ds)
  {
    binding.reset(ds);
    if (next != null)
    {
      next.openAll(ds);
    }
  }

  /**
   * The name argument is not kept; matching always uses binding.name.
   */
  BindingChain(FileStreamTable binding, String name)
  {
    this.binding = binding;
  }
}
