// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TooManyListenersException;
import java.util.function.Supplier;

/**
 * A data set whose rows a Store keeps. open() asks store.opening(this) for the serving store and
 * its StoreInternals; holding getOpenMonitor(this) it calls attach(this) and open(...), whose
 * MatrixData then gets openData(this, true), setColumns(this, columns) and openIndex(this, true).
 * From then on every row is read and written through that MatrixData and the DirectIndex, under
 * the data's monitor, until close() ends with closeDataSet. Closing fires AccessEvent(2, 7).
 * While a data set opens, its store may give it the stored columns through setColumns.
 */
public class StorageDataSet extends DataSet {
  static final int NO_STORE = 104;
  static final int VALUE_REQUIRED = 105;
  static final int ACCESS_CLOSE = 2;
  static final int REASON_STORAGE_GONE = 7;

  private Store store;
  private String storeName;
  String tableName;
  private String schemaName;
  int resolvable = 1;                 // -1: as the store has it, 0: no, 1: yes
  StoreInternals internals;           // of the current or last open
  private MatrixData previousData;    // what the last closeDataSet returned
  private boolean restructuring;      // prepareRestructure was called during this open
  private CalcFieldsListener calcListener;
  private CalcAggFieldsListener aggListener;
  private AggManager aggManager;
  private Variant[] calcValues;
  private EventMulticaster accessListeners;
  final ArrayList<DataSetView> views = new ArrayList<>();

  public StorageDataSet() {
  }

  public StorageDataSet getStorageDataSet() {
    return this;
  }

  // ---- store binding and properties

  public Store getStore() {
    return store;
  }

  public void setStore(Store store) {
    this.store = store;
    previousData = null;
  }

  public String getStoreName() {
    return storeName;
  }

  public void setStoreName(String storeName) {
    this.storeName = storeName;
    previousData = null;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
    propertiesChanged();
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
    propertiesChanged();
  }

  /** True only when set so (or by the store, for -1). */
  public boolean isResolvable() {
    return resolvable > 0;
  }

  public void setResolvable(boolean resolvable) {
    this.resolvable = resolvable ? 1 : 0;
    propertiesChanged();
  }

  private void propertiesChanged() {
    if (isOpen()) {
      internals.updateProperties(this);
    }
  }

  /** The locale of the store, or null without one. */
  public Locale getLocale() {
    StoreInternals si = internals != null ? internals : store != null ? store.getStoreInternals() : null;
    return si == null ? null : si.getLocale();
  }

  // ---- open and close

  public void open() {
    if (!isOpen()) {
      openStorage(true);
    }
  }

  /** Opens the data; withIndex false leaves the data set without a row order. */
  private void openStorage(boolean withIndex) {
    if (store == null) {
      throw new DataSetException(NO_STORE, "No store is set for " + storeName);
    }
    StoreInternals si = store.opening(this).getStoreInternals();
    synchronized (si.getOpenMonitor(this)) {
      si.attach(this);
      internals = si;
      MatrixData md = si.open(this, previousData, 0, -1, aggManager(), false);
      previousData = null;
      DirectIndex ix = null;
      try {
        synchronized (md.getDataMonitor()) {
          md.openData(this, true);
          md.setColumns(this, columns);
          if (withIndex) {
            ix = md.openIndex(this, true);
          }
        }
      } catch (RuntimeException e) {
        try {
          md.closeDataSet(this, columns.length, aggManager, null, -1, true);
        } catch (RuntimeException ignored) {
          // the first failure is the one reported
        }
        throw e;
      }
      restructuring = false;
      opened(md, ix);
    }
  }

  public void close() {
    if (isOpen()) {
      post();
      shut(true);
    }
  }

  /** Closes the views, the index and the data; fire tells the access listeners. */
  private void shut(boolean fire) {
    MatrixData md = data;
    DirectIndex ix = index;
    boolean commit = restructuring;
    restructuring = false;
    try {
      for (DataSetView view : views.toArray(new DataSetView[0])) {
        view.close();
      }
      detach();
      synchronized (md.getDataMonitor()) {
        if (ix != null) {
          ix.close();
        }
        if (commit && md.getNeedsRestructure()) {
          md.commitRestructure(this);
        }
        previousData = md.closeDataSet(this, columns.length, aggManager, null, -1, true);
      }
    } finally {
      detach();
      if (fire) {
        fireClosed();
      }
    }
  }

  /** The store closed the storage (MatrixData.closeStorage). */
  void storageClosed(boolean fire) {
    if (isOpen()) {
      for (DataSetView view : views.toArray(new DataSetView[0])) {
        view.detachView();
      }
      previousData = null;
      restructuring = false;
      detach();
      if (fire) {
        fireClosed();
      }
    }
  }

  /** The rows changed outside (MatrixData.processDataChanged): read them again. */
  void dataChanged() {
    refresh();
    for (DataSetView view : views) {
      view.refresh();
    }
  }

  private void fireClosed() {
    if (accessListeners != null) {
      accessListeners.dispatch(new AccessEvent(this, ACCESS_CLOSE, REASON_STORAGE_GONE));
    }
  }

  public void addAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.add(accessListeners, listener);
  }

  public void removeAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.remove(accessListeners, listener);
  }

  /** Runs work on the open data, opening it without an index (and closing it again) if closed. */
  private <T> T withData(Supplier<T> work) {
    boolean closed = !isOpen();
    if (closed) {
      openStorage(false);
    }
    try {
      synchronized (lock()) {
        return work.get();
      }
    } finally {
      if (closed && isOpen()) {
        shut(false);
      }
    }
  }

  // ---- rows

  /**
   * Inserts a row with the values of source's columns of the same names (by ordinal when source
   * has this data set's columns); a required column must get a value.
   */
  public void addRow(ReadRow source) {
    lock();
    post();
    RowVariant[] values = newRow(columns.length);
    boolean same = source.columns == columns;
    for (int i = 0; i < columns.length; i++) {
      int from = same ? i : source.find(columns[i].getColumnName());
      if (from >= 0) {
        values[i].setVariant(source.value(from));
      }
      if (values[i].isNull() && columns[i].isRequired()) {
        throw new ValidationException(VALUE_REQUIRED,
            "Column " + columns[i].getColumnName() + " requires a value");
      }
      values[i].changed = true;
    }
    synchronized (lock()) {
      data.insertRow(source, values, isResolvable() ? 4 : 0);
    }
    refresh();
  }

  /** Deletes every row through the store; data sets the store closed to do so are reopened. */
  public void empty() {
    boolean wasOpen = isOpen();
    StoreInternals si = wasOpen ? internals : storeInternals();
    StorageDataSet[] closed = si.empty(this);
    if (closed != null) {
      for (StorageDataSet other : closed) {
        if (other != null && other != this && !other.isOpen()) {
          other.open();
        }
      }
    }
    if (wasOpen && !isOpen()) {
      open();
    }
    row = 0;
    dataChanged();
  }

  private StoreInternals storeInternals() {
    if (store == null) {
      throw new DataSetException(NO_STORE, "No store is set for " + storeName);
    }
    return store.getStoreInternals();
  }

  // ---- sort and indexes

  /** Orders the rows by sort; on an open data set the index is opened (built) at once. */
  public void setSort(SortDescriptor newSort) {
    if (!isOpen()) {
      sort = newSort;
      return;
    }
    post();
    synchronized (lock()) {
      if (newSort != null && newSort.isUnique()) {
        internals.deleteDuplicates(this);
      }
      SortDescriptor old = sort;
      if (index != null) {
        index.close();
        index = null;
      }
      sort = newSort;
      try {
        index = data.openIndex(this, true);
      } catch (RuntimeException e) {
        sort = old;
        index = data.openIndex(this, true);
        throw e;
      }
    }
    row = 0;
    refresh();
  }

  /** Drops the index of the current sort, if there is one. */
  public void dropIndex() {
    if (sort != null) {
      dropIndex(sort, null);
    }
  }

  /**
   * Drops the index for dropSort; when it is the index this open data set reads, the data set
   * goes back to the store's order.
   */
  public boolean dropIndex(SortDescriptor dropSort, RowFilterListener filter) {
    return withData(() -> {
      boolean current = index != null && sameSort(dropSort, sort);
      if (current) {
        index.close();
        index = null;
      }
      boolean dropped = data.dropIndex(dropSort, getLocale(), filter, 0, 0);
      if (current) {
        sort = null;
        index = data.openIndex(this, true);
        row = 0;
        refresh();
      }
      return dropped;
    });
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return withData(() -> data.indexExists(sort, filter));
  }

  private static boolean sameSort(SortDescriptor a, SortDescriptor b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (a.getIndexName() != null || b.getIndexName() != null) {
      return MatrixData.identifierEquals(a.getIndexName(), b.getIndexName());
    }
    return Arrays.equals(a.getKeys(), b.getKeys()) && a.isDescending() == b.isDescending()
        && a.isUnique() == b.isUnique() && a.isCaseInsensitive() == b.isCaseInsensitive();
  }

  /** The open table of the rows the last unique sort found duplicated, or null. */
  public StorageDataSet getDuplicates() {
    return (isOpen() ? internals : storeInternals()).getDuplicates(this);
  }

  // ---- columns and restructure

  /** Takes columns (in this order, numbering them); an open data set hands them to its data. */
  public void setColumns(Column[] newColumns) {
    columnsChanged(newColumns == null ? new Column[0] : newColumns.clone());
    if (isOpen()) {
      synchronized (lock()) {
        data.setColumns(this, columns);
      }
    }
  }

  public Column[] cloneColumns() {
    Column[] copy = new Column[columns.length];
    for (int i = 0; i < copy.length; i++) {
      copy[i] = (Column) columns[i].clone();
    }
    return copy;
  }

  public void addColumn(Column column) {
    beforeChange();
    Column[] grown = Arrays.copyOf(columns, columns.length + 1);
    grown[columns.length] = column;
    columnsChanged(grown);
    if (isOpen()) {
      synchronized (lock()) {
        data.addColumn(column);
      }
    }
  }

  public void dropColumn(String name) {
    int at = ordinalOf(name);
    beforeChange();
    Column[] shrunk = new Column[columns.length - 1];
    System.arraycopy(columns, 0, shrunk, 0, at);
    System.arraycopy(columns, at + 1, shrunk, at, shrunk.length - at);
    columnsChanged(shrunk);
    if (isOpen()) {
      synchronized (lock()) {
        data.dropColumn(at);
      }
    }
  }

  /** Puts column in the place of the column at ordinal. */
  public void changeColumn(int ordinal, Column column) {
    Column old = columns[ordinal];
    beforeChange();
    Column[] changed = columns.clone();
    changed[ordinal] = column;
    columnsChanged(changed);
    if (isOpen()) {
      synchronized (lock()) {
        data.changeColumn(ordinal, old, column);
      }
    }
  }

  /** The first change of an open data set lets its data record the columns as they were. */
  private void beforeChange() {
    if (isOpen() && !restructuring) {
      post();
      synchronized (lock()) {
        data.prepareRestructure(this);
      }
      restructuring = true;
    }
  }

  private void columnsChanged(Column[] newColumns) {
    for (int i = 0; i < newColumns.length; i++) {
      newColumns[i].setOrdinal(i);
    }
    columns = newColumns;
    calcValues = null;
    refresh();
    for (DataSetView view : views) {
      view.columns = newColumns;
      view.refresh();
    }
  }

  /** True when the open data's columns differ from the stored ones. */
  public boolean getNeedsRestructure() {
    if (!isOpen()) {
      return false;
    }
    synchronized (lock()) {
      return data.getNeedsRestructure();
    }
  }

  /**
   * Has the store copy the rows into the data set's columns, then opens the data set on the
   * result. Column changes not followed by restructure are committed when the data set closes.
   */
  public void restructure() {
    open();
    post();
    synchronized (lock()) {
      data.restructure(this, calcListener, aggListener);
    }
    restructuring = false;
    if (isOpen()) {
      shut(true);
    }
    previousData = null;
    open();
  }

  // ---- calculated fields, validations

  public CalcFieldsListener getCalcFieldsListener() {
    return calcListener;
  }

  public void addCalcFieldsListener(CalcFieldsListener listener)
      throws TooManyListenersException {
    if (calcListener != null) {
      throw new TooManyListenersException();
    }
    calcListener = listener;
  }

  public CalcAggFieldsListener getCalcAggFieldsListener() {
    return aggListener;
  }

  public void addCalcAggFieldsListener(CalcAggFieldsListener listener)
      throws TooManyListenersException {
    if (aggListener != null) {
      throw new TooManyListenersException();
    }
    aggListener = listener;
  }

  /** True when a column requires a value, which addRow checks. */
  public boolean hasValidations() {
    for (Column column : columns) {
      if (column.isRequired()) {
        return true;
      }
    }
    return false;
  }

  /** This library makes no store classes: always null. */
  public Object getStoreClassFactory() {
    return null;
  }

  /** Null without an aggregate listener. */
  AggManager aggManager() {
    if (aggListener != null && aggManager == null) {
      aggManager = new AggManager();
    }
    return aggManager;
  }

  /** By ordinal, a value for each calculated column (calc type 1); null without one. */
  Variant[] calcValues() {
    if (calcValues == null) {
      for (int i = 0; i < columns.length; i++) {
        if (columns[i].getCalcType() == 1) {
          if (calcValues == null) {
            calcValues = new Variant[columns.length];
          }
          calcValues[i] = new Variant();
        }
      }
    }
    return calcValues;
  }
}
