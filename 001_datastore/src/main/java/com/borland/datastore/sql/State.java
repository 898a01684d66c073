/*
 * Builds per-statement cursors and caches a temporary table for one SQL session, and releases its
 * results, plans and table model when it is reset or closed. buildCursors walks the FROM clauses
 * twice: first to count base tables, then to fill the parallel tables and cursors arrays, wrapping
 * joined tables in join cursors. cacheTempTable keeps one temp cursor alive across queries, and
 * closeState must uncache it before the model closes.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;

import java.io.InputStream;

public class State {

  /**
   * Running index of base tables, reused as both the count and the next free slot in tables and
   * cursors.
   */
  private int tableCount;
  TableObj[] tables;
  private Cursor[] cursors;
  Object contextObject;

  public TableManager model;
  public QueryPlan plans;
  public int updateCount;

  public Cursor resultCursor;
  ResultHandle resultHandle;

  DataRow currentRow;
  public String sql;
  public AST ast;
  public InputStream blob;

  /* a temp table (Cursor) is cached once at each instance and reused by
     cacheTempTable to minimize overhead */
  Cursor tempCursor;

  /**
   * Shared by every instance; each init call takes the next value as instanceId.
   */
  static int instanceCounter;
  int instanceId;

  private final void countTables(AST clause) {
    switch (clause.tag) {
      case 81: // table reference
        tableCount += 1;
        break;
      case 67: // joined table
        countTables(clause.args[0]);
        countTables(clause.args[1]);
        break;
    }
  }

  /**
   * A table reference fills the next slot and records that slot as the cursor's baseTableIndex;
   * for a join the left side is built before the right, so slots follow left-to-right order. Any
   * other tag yields null.
   */
  private Cursor buildCursor(QueryContext q, AST fclause, AST wclause) {
    switch (fclause.tag) {
      case 81: // table reference
        TableObj tableObj = (TableObj) fclause.value2;
        Cursor cursor = tableObj.cursor;
        cursor.baseTableIndex = tableCount;
        cursors[tableCount] = cursor;
        tables[tableCount] = tableObj;
        tableCount += 1;
        return cursor;
      case 67: // joined table
        Cursor cursorL = buildCursor(q, fclause.args[0], wclause);
        Cursor cursorR = buildCursor(q, fclause.args[1], wclause);
        // The last argument is true only when the WHERE clause node's intValue is 1.
        return SqlJoins.createJoinData
            ( (TableObj)fclause.args[0].value2
            , (TableObj)fclause.args[1].value2
            , cursorL
            , cursorR
            , fclause.args[3]
            , fclause.args[2]
            , fclause.args[4]
            , fclause.intValue
            , fclause.intValue2, q, wclause.intValue == 1);
      default:
        return null;
    }
  }

  /**
   * The arrays are reallocated only when the table count changes, so a second statement with the
   * same count reuses them.
   */
  final Cursor[] buildCursors(QueryContext q, AST[] fclauses, AST wclause) {
    tableCount = 0;
    for (int i = 0; i < fclauses.length; i++)
      countTables(fclauses[i]);
    if (tables == null || tables.length != tableCount) {
      tables = new TableObj[tableCount];
      cursors = new Cursor[tableCount];
    }
    Cursor[] tcursors = new Cursor[fclauses.length];
    // Reset so that buildCursor can use it as the slot index while counting again.
    tableCount = 0;
    for (int i = 0; i < fclauses.length; i++)
      tcursors[i] = buildCursor(q, fclauses[i], wclause);
    return tcursors;
  }

  public DataStoreConnection getCon() {
    return model.db;
  }

  /* Copies the data into the cached temp cursor if it can be reused and has
   the same columns; otherwise creates and caches a new temp table. */
  final Cursor cacheTempTable(QueryContext q, Cursor temp) {

    boolean sameColumns = false;
    if (tempCursor != null) {
      if (tempCursor.canReuse()) {
        Column[] destCol = tempCursor.getColumns();
        Column[] sourceCol = temp.getColumns();
        if (destCol.length == sourceCol.length) {
          sameColumns = true;
          for (int i = 0; i < sourceCol.length; i++) {
            Column sCol = sourceCol[i];
            Column dCol = destCol[i];
            // Names are compared by identity, then data type and scale; any difference forces a
            // new temp table.
            if (sCol.getColumnName() != dCol.getColumnName() ||
                sCol.getDataType() != dCol.getDataType() ||
                sCol.getScale() != dCol.getScale()) {
              sameColumns = false;
              break;
            }
          }
          if (sameColumns) {
            int[] saveOrdinals = temp.getOrdinals(true, sourceCol.length);
            q.connection.copyTemp(temp, tempCursor, saveOrdinals, true, true);
            return tempCursor;
          }
        }
      }
      // Reached when the cached cursor cannot be reused or its columns differ, so it is dropped
      // before a replacement is made.
      uncacheTemp();
    }
    tempCursor = q.connection.makeTempTable(temp, true, true, false);
    tempCursor.cache();
    return tempCursor;
  }

  final void releaseResources() {
    if (resultHandle != null) {
      resultHandle.close();
      resultHandle = null;
    }
    // Each plan in the chain is released in turn, leaving plans null.
    while (plans != null) {
      plans.release();
      plans = plans.next;
    }
    currentRow = null;
  }

  public final void resetState() {
    if (resultCursor != null) {
      resultCursor.close();
      resultCursor = null;
    }
    releaseResources();
    ast = null;
  }

  public void closeState() {
    uncacheTemp();
    resetState();
    if (model != null) {
      model.close();
      model = null;
    }
    cursors = null;
    tables = null;
  }

  private void uncacheTemp() {
    if (tempCursor != null) {
      tempCursor.uncache();
      tempCursor = null;
    }
  }

  public void init(DataStoreConnection con) {
    model = new TableManager(con);
    instanceId = ++instanceCounter;
  }

}
