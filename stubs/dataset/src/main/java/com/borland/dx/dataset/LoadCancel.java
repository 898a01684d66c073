// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** Asked to stop a long load or restructure. */
public interface LoadCancel {
  void cancelLoad();
}
