package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.StorageDataSet;

/**
 * A link of the chain of resources a statement's execution holds (State.plans): the cursors
 * and data sets it opened. release() frees them.
 */
public class QueryPlan {
  public QueryPlan next;
  Cursor cursor;
  StorageDataSet dataSet;

  QueryPlan(Cursor cursor, StorageDataSet dataSet, QueryPlan next) {
    this.cursor = cursor;
    this.dataSet = dataSet;
    this.next = next;
  }

  /**
   * Each field is nulled once closed, so a second call closes nothing twice. Only this link is
   * freed, and next is left untouched.
   */
  public void release() {
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
    if (dataSet != null) {
      dataSet.close();
      dataSet = null;
    }
  }
}
