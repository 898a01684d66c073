// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/**
 * A second cursor over the rows of a StorageDataSet: it shares the data set's MatrixData
 * (addDataSet/removeDataSet) and opens an index of its own, in the store's order.
 */
public class DataSetView extends DataSet {
  private StorageDataSet storage;

  public DataSetView() {
  }

  public StorageDataSet getStorageDataSet() {
    return storage;
  }

  /** Shows dataSet's rows from now on; an open view is closed first. */
  public void setStorageDataSet(StorageDataSet dataSet) {
    close();
    storage = dataSet;
    columns = dataSet == null ? new Column[0] : dataSet.getColumns();
  }

  /** Opens the storage data set too, when it is closed. */
  public void open() {
    if (isOpen()) {
      return;
    }
    if (storage == null) {
      throw new DataSetException(NOT_OPEN, "The view has no storage data set");
    }
    storage.open();
    MatrixData md = storage.data;
    columns = storage.getColumns();
    DirectIndex ix;
    synchronized (md.getDataMonitor()) {
      md.addDataSet(this);
      try {
        ix = md.openIndex(this, true);
      } catch (RuntimeException e) {
        md.removeDataSet(this);
        throw e;
      }
    }
    storage.views.add(this);
    opened(md, ix);
  }

  public void close() {
    if (isOpen()) {
      post();
      MatrixData md = data;
      DirectIndex ix = index;
      detachView();
      synchronized (md.getDataMonitor()) {
        ix.close();
        md.removeDataSet(this);
      }
    }
  }

  /** Closed without calling the data: the storage went away. */
  void detachView() {
    storage.views.remove(this);
    detach();
  }
}
