/*
 * Loads the rows of a source index set into a new temporary table, converting column values whose
 * types differ, then drops the original table and renames the temporary one to its name. loadTable
 * drives the load: buildConversions sets per-column modes and formatters, calculated and aggregate
 * field support is set up, and copyRows runs for the main index and then for any update and delete
 * indices. copyRows writes each row into a row buffer, copying raw bytes for plain columns and
 * using convertValue for mapped ones. Conversion problems go to the store's response listeners,
 * whose answers can cancel the load or silence further reports.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatter;
import com.borland.jb.util.EventMulticaster;

import java.util.TooManyListenersException;

class DataSetLoader implements LoadCancel {
  /**
   * Conversion modes stored in conversionTable and conversionModes; a table entry that is never
   * filled stays MODE_NONE because int arrays start at zero.
   */
  private static final int MODE_COPY = 4;
  private static final int MODE_MISMATCH = 2;
  private static final int MODE_NARROW = 1;
  private static final int MODE_NONE = 0;
  private AggManager aggManager;
  private Variant[] calcValues;
  private boolean cancelled;
  /**
   * Per target column, the source column number from the load plan; an entry with the high bit set
   * goes through convertValue, and -1073741824 is a separate case that reads nothing from the
   * source.
   */
  private int[] columnMap;
  private int columnCount;
  private int[] conversionModes;
  /**
   * Counts every failed string parse, including those never shown to the listener, and is reported
   * once at the end by reportErrorCount.
   */
  private int errorCount;
  private EventMulticaster eventSource;
  private VariantFormatter[] formatters;
  private ColumnMapping loadPlan;
  private DataRow dataRow;
  /**
   * Set only when calculated or aggregate fields exist; true for target columns of calc type 1,
   * which copyRows writes from calcValues instead of the source row.
   */
  private boolean[] calcColumnFlags;
  private boolean hasCalcFields;
  private RowVariant[] rowVariants;
  private StorageDataSet tempSet;
  private CalcFieldsListener calcListener;
  private CalcAggFieldsListener aggListener;
  // flags which are set when errors are ignored and "ignore all" is chosen
  private boolean ignoreFormatErrors;
  private boolean ignoreMismatchErrors;
  private boolean ignoreNarrowErrors;
  /**
   * Indexed [source type][target type], 18 by 18, and built lazily for the first column that needs
   * a check.
   */
  private int[][] conversionTable;

  /**
   * Registered through setLoadCancel in loadTable; copyRows checks the flag before each row and
   * then calls DataStoreException.loadCanceled.
   */
  public final void cancelLoad() {
    cancelled = true;
  }

  // Converts a value from the source column's type to the target column's type
  private final void convertValue(int index, Column sourceColumn, Column targetColumn,
                                  Variant value) {
    // Nulls pass through unchanged, whatever the target type.
    if (value.isNull()) {
      return;
    }
    int targetType = targetColumn.getDataType();
    // Any source type can become a string: the source column formats the value into its text form.
    if (targetType == Variant.STRING) {
      value.setString(sourceColumn.format(value));
    } else if (sourceColumn.getDataType() == Variant.STRING) {
      try {
        // Parsing uses the formatter buildConversions stored for this column, the target column's
        // export formatter, and writes the result into value.
        formatters[index].parse(value.getString(), value);
      } catch (Exception e) {
        reportConversionError(targetColumn, value.getString(), e.getMessage());
        // A value that fails to parse is counted and stored as unassigned null, so the row still
        // loads.
        value.setUnassignedNull();
      }
    } else {
      // Other pairs are coerced in place through the getAs methods; for example an INT of 7 headed
      // for a DOUBLE column becomes 7.0.
      switch (targetType) {
        case Variant.SHORT:
          value.setShort(value.getAsShort());
          break;

        case Variant.INT:
          value.setInt(value.getAsInt());
          break;

        case Variant.LONG:
          value.setLong(value.getAsLong());
          break;

        case Variant.FLOAT:
          value.setFloat(value.getAsFloat());
          break;

        case Variant.DOUBLE:
          value.setDouble(value.getAsDouble());
          break;

        case Variant.BIGDECIMAL:
          value.setBigDecimal(value.getAsBigDecimal());
          break;

        case Variant.BOOLEAN:
          value.setBoolean(value.getAsBoolean());
          break;

        case Variant.DATE:
          value.setAsDate(value);
          break;

        case Variant.TIME:
          value.setAsTime(value);
          break;

        case Variant.TIMESTAMP:
          value.setAsTimestamp(value);
          break;

        // Target types 12 and 17 get no coerced value; the value is cleared to unassigned null.
        case 12:
        case 17:
          value.setUnassignedNull();
          break;

        // STRING is handled above
      }

    }
  }

  // Fills one row of the conversion table with its default modes
  private final void initDateTimeConversionRow(int sourceType) {
    // Same defaults as initDefaultConversionRow; used for the TIME, DATE and TIMESTAMP rows.
    int[] row = conversionTable[sourceType];

    row[Variant.BIGDECIMAL] = MODE_MISMATCH;
    row[Variant.DOUBLE] = MODE_MISMATCH;
    row[Variant.FLOAT] = MODE_MISMATCH;
    row[Variant.LONG] = MODE_MISMATCH;
    row[Variant.INT] = MODE_MISMATCH;
    row[Variant.SHORT] = MODE_MISMATCH;

    row[12] = MODE_NARROW;
    row[17] = MODE_NARROW;

    row[Variant.DATE] = MODE_MISMATCH;
    row[Variant.TIME] = MODE_MISMATCH;
    row[Variant.TIMESTAMP] = MODE_MISMATCH;
    row[Variant.STRING] = MODE_COPY;
    row[Variant.BOOLEAN] = MODE_MISMATCH;
  }

  // Fills one row of the conversion table with its default modes
  private final void initDefaultConversionRow(int sourceType) {
    // Every target defaults to MODE_MISMATCH, except STRING, which is MODE_COPY, and types 12 and
    // 17, which are MODE_NARROW; callers then set the same-type entry to MODE_NONE.
    int[] row = conversionTable[sourceType];

    row[Variant.BIGDECIMAL] = MODE_MISMATCH;
    row[Variant.DOUBLE] = MODE_MISMATCH;
    row[Variant.FLOAT] = MODE_MISMATCH;
    row[Variant.LONG] = MODE_MISMATCH;
    row[Variant.INT] = MODE_MISMATCH;
    row[Variant.SHORT] = MODE_MISMATCH;

    row[12] = MODE_NARROW;
    row[17] = MODE_NARROW;

    row[Variant.DATE] = MODE_MISMATCH;
    row[Variant.TIME] = MODE_MISMATCH;
    row[Variant.TIMESTAMP] = MODE_MISMATCH;
    row[Variant.STRING] = MODE_COPY;
    row[Variant.BOOLEAN] = MODE_MISMATCH;
  }

  private final void initConversionTable() {
    // Rows are filled only for the source types below, so the STRING row and rows 12 and 17 stay
    // all MODE_NONE. Each filled row starts from the defaults; then the same-type entry becomes
    // MODE_NONE and widening pairs such as SHORT to INT become MODE_COPY.
    conversionTable = new int[18][18];

    // BigDecimal
    initDefaultConversionRow(Variant.BIGDECIMAL);
    conversionTable[Variant.BIGDECIMAL][Variant.BIGDECIMAL] = MODE_NONE;

    // Double
    initDefaultConversionRow(Variant.DOUBLE);
    conversionTable[Variant.DOUBLE][Variant.DOUBLE] = MODE_NONE;

    // Float
    initDefaultConversionRow(Variant.FLOAT);
    conversionTable[Variant.FLOAT][Variant.FLOAT] = MODE_NONE;
    // Besides STRING, DOUBLE is the only MODE_COPY target for FLOAT.
    conversionTable[Variant.FLOAT][Variant.DOUBLE] = MODE_COPY;

    // Long
    initDefaultConversionRow(Variant.LONG);
    conversionTable[Variant.LONG][Variant.LONG] = MODE_NONE;
    conversionTable[Variant.LONG][Variant.BIGDECIMAL] = MODE_COPY;

    //Int
    initDefaultConversionRow(Variant.INT);
    conversionTable[Variant.INT][Variant.INT] = MODE_NONE;
    conversionTable[Variant.INT][Variant.LONG] = MODE_COPY;
    conversionTable[Variant.INT][Variant.BIGDECIMAL] = MODE_COPY;
    conversionTable[Variant.INT][Variant.DOUBLE] = MODE_COPY;

    //Short
    initDefaultConversionRow(Variant.SHORT);
    conversionTable[Variant.SHORT][Variant.SHORT] = MODE_NONE;
    conversionTable[Variant.SHORT][Variant.INT] = MODE_COPY;
    conversionTable[Variant.SHORT][Variant.LONG] = MODE_COPY;
    conversionTable[Variant.SHORT][Variant.BIGDECIMAL] = MODE_COPY;
    conversionTable[Variant.SHORT][Variant.FLOAT] = MODE_COPY;
    conversionTable[Variant.SHORT][Variant.DOUBLE] = MODE_COPY;

    // Boolean
    initDefaultConversionRow(Variant.BOOLEAN);
    conversionTable[Variant.BOOLEAN][Variant.BOOLEAN] = MODE_NONE;
    conversionTable[Variant.BOOLEAN][Variant.INT] = MODE_COPY;
    conversionTable[Variant.BOOLEAN][Variant.LONG] = MODE_COPY;
    conversionTable[Variant.BOOLEAN][Variant.BIGDECIMAL] = MODE_COPY;
    conversionTable[Variant.BOOLEAN][Variant.SHORT] = MODE_COPY;
    conversionTable[Variant.BOOLEAN][Variant.FLOAT] = MODE_COPY;
    conversionTable[Variant.BOOLEAN][Variant.DOUBLE] = MODE_COPY;

    // Time
    initDateTimeConversionRow(Variant.TIME);
    conversionTable[Variant.TIME][Variant.TIME] = MODE_NONE;

    // Date
    initDateTimeConversionRow(Variant.DATE);
    conversionTable[Variant.DATE][Variant.DATE] = MODE_NONE;

    // TimeStamp
    initDateTimeConversionRow(Variant.TIMESTAMP);
    conversionTable[Variant.TIMESTAMP][Variant.TIMESTAMP] = MODE_NONE;

    // String
    conversionTable[Variant.BIGDECIMAL][Variant.STRING] = MODE_COPY;
  }

  private final void reportErrorCount() {
    // Nothing is sent when there is no listener or no value failed; the summary carries the full
    // errorCount, including errors hidden by ignore all.
    if (eventSource == null || errorCount <= 0) {
      return;
    }

    String message = Res.messages.format(35, Integer.toString(errorCount));
    ResponseEvent event = new ResponseEvent(this, 4, message);
    eventSource.dispatch(event);

    // User wants to stop the load
    if (event.isCancel() == true) {
      // Only cancel is checked here; an ignore-all answer has no effect on this summary event.
      DataStoreException.loadFailed(message);
    }
  }

  // Counts a value that could not be converted and notifies the listener about it, unless
  // all such errors are being ignored.
  private final void reportConversionError(Column column, String value, String message) {
    // Counted before the early return, so suppressed errors still reach the summary; for example,
    // three bad values with ignore all chosen on the first give errorCount 3 but only one
    // dispatched event.
    errorCount++;

    if (eventSource == null || ignoreFormatErrors == true) {
      return;
    }
    String param = Res.messages.format(34, value, column.getColumnName(), message);
    ResponseEvent event = new ResponseEvent(this, 3, param);
    eventSource.dispatch(event);

    // User wants to stop the load
    if (event.isCancel() == true) {
      DataStoreException.loadFailed(param);
    }
    if (event.isIgnoreAll() == true) {
      // From here on only the count grows; no further per-value events are sent by this loader.
      ignoreFormatErrors = true;
    }
  }

  private final void reportTypeMismatch(Column sourceColumn, Column targetColumn) {
    // Mismatch events stop once ignore all has been chosen; unlike parse failures, mismatches are
    // not added to errorCount.
    if (eventSource == null || ignoreMismatchErrors == true) {
      return;
    }

    String message = Res.messages.format(33, targetColumn.getColumnName(),
                                    Variant.typeName(sourceColumn.getDataType()),
                                    Variant.typeName(targetColumn.getDataType()));
    ResponseEvent event = new ResponseEvent(this, 2, message);
    eventSource.dispatch(event);

    // User wants to stop the load
    if (event.isCancel() == true) {
      // Cancelling on a mismatch goes through typeMismatch rather than loadFailed.
      DataStoreException.typeMismatch(message);
    }
    if (event.isIgnoreAll() == true) {
      ignoreMismatchErrors = true;
    }
  }

  private final void reportNarrowing(Column sourceColumn, Column targetColumn) {
    if (eventSource == null || ignoreNarrowErrors == true) {
      return;
    }

    String message = Res.messages.format(32,
                                    targetColumn.getColumnName(),
                                    Variant.typeName(sourceColumn.getDataType()),
                                    Variant.typeName(targetColumn.getDataType()));
    ResponseEvent event = new ResponseEvent(this, 1, message);
    eventSource.dispatch(event);

    // User wants to stop the load
    if (event.isCancel() == true) {
      // Cancelling on a narrowing goes through narrowingConversion.
      DataStoreException.narrowingConversion(message);
    }
    if (event.isIgnoreAll() == true) {
      ignoreNarrowErrors = true;
    }
  }

  // True when neither column has calc type 2 or 3
  private final boolean canCopyDirectly(Column sourceColumn, Column targetColumn) {
    return ((sourceColumn.getCalcType() != 2 &&
             sourceColumn.getCalcType() != 3) &&
            (targetColumn.getCalcType() != 2 &&
             targetColumn.getCalcType() != 3));
  }

  // True when either column has calc type 2 or 3
  private final boolean needsCalculation(Column sourceColumn, Column targetColumn) {
    return (sourceColumn.getCalcType() == 2 ||
            sourceColumn.getCalcType() == 3) ||
            (targetColumn.getCalcType() == 2 ||
             targetColumn.getCalcType() == 3);
  }

  // Returns false only for two plain data columns of type BIGDECIMAL with the same precision
  // and scale; every other pair of columns is treated as needing a conversion check.
  private final boolean needsPrecisionCheck(Column sourceColumn, Column targetColumn) {
    int sourceType = sourceColumn.getDataType();
    int targetType = targetColumn.getDataType();
    // are both column types the same ?
    if (sourceType != targetType) {
      return true;
    }
    // are both columns data columns ?
    if (sourceColumn.getCalcType() != 0 ||
        sourceColumn.getCalcType() != targetColumn.getCalcType()) {
      return true;
    }
    // verify proper precision and scale for decimal types
    switch (sourceType) {
      // For example, two BIGDECIMAL data columns with precision 10 and scales 2 and 3 need a
      // check, while equal precision and scale do not; same-type non-decimal pairs always need
      // one.
      case Variant.BIGDECIMAL:
        return sourceColumn.getPrecision() != targetColumn.getPrecision() ||
            sourceColumn.getScale() != targetColumn.getScale();
      default:
        return true;
    }
  }

  // Builds conversionModes with the kind of conversion each mapped column needs before it can
  // be stored, and reports mismatches to the listener. Returns true if any column needs one.
  private final boolean buildConversions(DataStoreConnection con, StorageDataSet source,
                                         StorageDataSet target, int[] columnLookup) {
    // Every mode starts as MODE_NONE, and columns that are skipped keep it.
    conversionModes = new int[columnLookup.length];

    Column sourceColumn;
    Column targetColumn;
    boolean hasPrecisionDifference = false;

    for (int i = 0; i < columnLookup.length; i++) {
      int columnNumber = columnLookup[i];

      // Only entries with the high bit set are examined, and -1073741824 is excluded; the mask
      // recovers the source column number, so 0x80000003 gives column 3.
      if (columnNumber < 0 && columnNumber != -1073741824) {
        columnNumber &= 0x7fffffff;
        sourceColumn = source.getColumn(columnNumber);
        targetColumn = target.getColumn(i);

        if (needsPrecisionCheck(sourceColumn, targetColumn) == false) {
          continue;
        }

        // Set for any column that needs a check, even one whose mode ends as MODE_NONE; loadTable
        // uses the result to force BLOB mode for the whole load.
        hasPrecisionDifference = true;
        if (conversionTable == null) {
          initConversionTable();
        }

        if (formatters == null) {
          formatters = new VariantFormatter[columnLookup.length];
        }

        // When either column is calculated the table is not consulted; otherwise the mode comes
        // from conversionTable by source and target data type.
        if (needsCalculation(sourceColumn, targetColumn) == true) {
          if (canCopyDirectly(sourceColumn, targetColumn) == true) {
            conversionModes[i] = MODE_NARROW;
          } else {
            conversionModes[i] = MODE_NONE;
          }
        } else {
          conversionModes[i] = conversionTable[sourceColumn.getDataType()]
              [targetColumn.getDataType()];
        }

        // report the conversion to the listener
        switch (conversionModes[i]) {
          // Only mismatch and narrowing reach the listener; MODE_COPY and MODE_NONE stay silent.
          case MODE_MISMATCH:
            reportTypeMismatch(sourceColumn, targetColumn);
            break;

          case MODE_NARROW:
            reportNarrowing(sourceColumn, targetColumn);
            break;
        }

        // string conversions need a formatter
        if (sourceColumn.getDataType() == Variant.STRING) {
          // Both directions use the target column's export formatter, though convertValue reads it
          // only when parsing from a string.
          formatters[i] = targetColumn.getExportFormatter();
        } else if (targetColumn.getDataType() == Variant.STRING) {
          formatters[i] = targetColumn.getExportFormatter();
        }

      }
    }
    return hasPrecisionDifference;
  }

  // Copies the index entries of the source cursor into the target's index, remapping the
  // column ids through the load plan. Entries whose column is not mapped are skipped.
  private final void copyIndexEntries(ColumnMapping columnLookup, RowCursor srcCursor,
                                      RowCursor dstCursor) {
    // Nothing is copied unless both cursors have an index reference.
    if (srcCursor.indexRef == null || dstCursor.indexRef == null) {
      return;
    }

    Variant v = new Variant();
    RowIndex dstIndex = dstCursor.indexRef.getRowStore();
    RowIndex srcIndex = srcCursor.indexRef.getRowStore();
    RowCursor srcCur = srcIndex.getAuxCursor();
    RowCursor dstCur = dstIndex.getAuxCursor();
    int columnBase = srcCursor.getColumnBase();
    int columncount = columnLookup.columnSet.getColumnCount();

    // For each new column map the columnIndex to the column internalIndex
    // If the column was not found
    int[] newMap = new int[columnBase + columncount];
    int index;
    // newMap maps each source column id, columnBase plus its number, to the index findIndex
    // returns, or to -1 when none is found or that mapping has the high bit set, so index entries
    // on converted columns are dropped.
    for (int i = 0; i < columncount; i++) {
      index = columnLookup.findIndex(i);
      if (index > -1 && (columnLookup.columnMap[index] & 0x80000000) != 0) {
        index = -1;
      }
      newMap[columnBase + i] = index;
    }
    int recordCount = srcIndex.getRecordCount();
    if (recordCount > 0) {
      srcCur.findPosition(0);
      // Whether the destination index was empty is read once, before any entry is added, and
      // passed to every beginEdit.
      boolean empty = dstIndex.getRecordCount() == 0;
      for (int row = 0; row < recordCount; row++) {
        srcCur.readField(1, v);
        // Field 1 of each index entry holds the column id; negative ids are passed over.
        short columnID = v.getShort();
        if (columnID > -1) {

          if (newMap[columnID] != -1) {
            dstCur.copyFrom(srcCur, true);
            int newID = newMap[columnID];

            // The id is rewritten only when the column moved; for example, with columnBase 2,
            // source id 5 mapped to index 1 is rewritten to 3.
            if (newID > -1 && newID + columnBase != columnID) {
              v.setShort((short) (newID + columnBase));
              dstCur.writeField(1, v);
            }
            dstIndex.beginEdit(dstCur, empty);
          }
        }
        srcCur.next();
      }
    }
  }

  /**
   * One RowVariant per column, typed by that column's data type, in column order.
   */
  static RowVariant[] createRowVariants(StorageDataSet dataSet) {
    RowVariant[] retVal = new RowVariant[dataSet.getColumnCount()];
    for (int i = 0; i < retVal.length; i++) {
      retVal[i] = new RowVariant(dataSet.getColumn(i).getDataType());
    }
    return retVal;
  }

  /**
   * Appends the rows of the source index to the target index through a RowBuffer: for each row it
   * reads the source row offsets, writes a header, writes each column in target order and then the
   * column masks. After the rows it copies the base key and remaps the index entries.
   */
  private final void copyRows(IndexSet source, Column[] sourceColumns, IndexSet target,
                              Column[] targetColumns, boolean forceBLOBLoad) {

    RowIndex srcIndex = source.rowIndex;
    RowCursor srcCursor = source.cursor;
    // raw access to the source node, so values can be copied without going through a Variant
    NodeReader src = srcCursor.reader;

    RowIndex dstIndex = target.rowIndex;
    // Transaction handle, advanced after each row only when aggregate or calculated fields exist;
    // otherwise it is cleared below.
    Transaction tx = (dstIndex.tx == null) ? null : dstIndex.tx.handle;

    RowCursor destCursor = target.cursor;
    RowBuffer buffer = new RowBuffer();
    buffer.open(dstIndex, dstIndex.rowHandle);
    if (forceBLOBLoad == true) {
      destCursor.blobMode = true;
    }

    int count = 0;

    int rowCount = srcIndex.getRecordCount();
    srcCursor.findPosition(0);
    // A record count below 1 while the cursor still finds a row is treated as one row, so the loop
    // runs and the rule at its bottom can pick up later rows.
    if (rowCount < 1 && srcCursor.next()) {
      srcCursor.findPosition(0);
      rowCount = 1;
    }

    boolean useIndices = target instanceof IndexSet;
    Variant value = new Variant();

    if (aggManager == null && calcValues == null) {
      tx = null;
    }

    if (rowCount > 0) {
      for (;;) {
        // cancelLoad can set the flag at any time; it is checked once per row, before anything is
        // written.
        if (cancelled == true) {
          DataStoreException.loadCanceled();
        }
        // get the row data offsets before every insert
        srcCursor.getRowOffsets();

        buffer.reserve();

        byte[] dstBuffer = buffer.data;
        // The row is built from buffer.offset onward and committed with its length, posInBuffer
        // minus that offset.
        int posInBuffer = buffer.offset;

        if (useIndices == true) {
          posInBuffer += srcCursor.writeHeader(dstBuffer, posInBuffer);
        }
        if (forceBLOBLoad == true) {
          destCursor.rowId = srcCursor.readLong(0);
        }

        // With calculated fields a DataRow is filled first, so calcFields and the aggregate
        // manager see the row: converted columns always, plain columns only when hasCalcFields is
        // set.
        if (calcColumnFlags != null) {
          for (int targetColNo = 0; targetColNo < columnCount; targetColNo++) {
            int sourceColNo = columnMap[targetColNo];
            if ((sourceColNo & 0x80000000) != 0) {
              if (sourceColNo == -1073741824) {
                continue;
              }
              sourceColNo &= 0x7fffffff;
              srcCursor.readField(sourceColNo, value);
              convertValue(targetColNo, sourceColumns[sourceColNo], targetColumns[targetColNo],
                           value);
              dataRow.setVariant(targetColNo, value);
            } else {
              if (hasCalcFields == true) {
                srcCursor.readField(sourceColNo, value);
                dataRow.setVariant(targetColNo, value);
              }
            }
          }
          if (calcValues != null) {
            MatrixData.calcFields(tempSet, dataRow);
          }
          if (aggManager != null) {
            aggManager.add(dataRow, destCursor.rowId);
          }
        }

        for (int targetColNo = 0; targetColNo < columnCount; targetColNo++) {
          // at the start of every group of 8 columns after the first, record its offset
          if (targetColNo > 7 && (targetColNo & 7) == 0) {
            // Stores each column group's offset from the row start; for example, column 16 stores
            // its offset in maskOffsets[2], and columns 0 to 7 need no entry.
            destCursor.maskOffsets[targetColNo >> 3] = posInBuffer - buffer.offset;
          }

          int sourceColNo = columnMap[targetColNo];

          // Calculated columns are written from calcValues, which MatrixData.calcFields filled for
          // this row.
          if (calcColumnFlags != null && calcColumnFlags[targetColNo] == true) {
            int offset = posInBuffer;
            posInBuffer += destCursor.writeColumn(targetColNo, dstBuffer, offset, calcValues[targetColNo]);
          } else if ((sourceColNo & 0x80000000) != 0) {
            if (sourceColNo == -1073741824) {
              // This special entry writes a single byte of -128 and reads nothing from the source.
              dstBuffer[posInBuffer++] = -128;
            } else {
              sourceColNo &= 0x7fffffff;
              srcCursor.readField(sourceColNo, value);
              convertValue(targetColNo, sourceColumns[sourceColNo], targetColumns[targetColNo],
                           value);
              posInBuffer += destCursor.writeColumn(targetColNo, dstBuffer, posInBuffer, value);
            }
          } else {

            // getKeyElement supplies the field type; the raw copy then reads bytesRead bytes from
            // the reader's current offset.
            FieldType fType = srcCursor.getKeyElement(sourceColNo);

            int bytesRead = fType.getLengthAt(fType.dataOffset);

            // A first byte of 12 confirmed by isBlobTag switches the rest of the load to BLOB
            // mode, and the value goes through a Variant instead of a raw byte copy.
            if (src.data[src.offset] == 12 &&
                fType.isBlobTag(src.data, src.offset)) {
              if (!forceBLOBLoad) {
                // Once switched, forceBLOBLoad stays on for the remaining rows of this call.
                forceBLOBLoad = true;
                destCursor.blobMode = true;
                destCursor.rowId = srcCursor.readLong(0);
              }

              srcCursor.readField(sourceColNo, value);
              posInBuffer += destCursor.writeColumn(targetColNo, dstBuffer, posInBuffer, value);
            } else {
              // copy the raw bytes from the source node
              System.arraycopy(src.data, src.offset, dstBuffer, posInBuffer, bytesRead);
              posInBuffer += bytesRead;
            }

          }
        }

        // Masks are written only when there are more than 8 columns, matching the group offsets
        // recorded above.
        if (useIndices == true && columnCount > 7) {
          posInBuffer = destCursor.writeMasks(dstBuffer, posInBuffer);
        }

        buffer.commit(posInBuffer - buffer.offset);

        if (tx != null) {
          tx.advance();
        }

        count++;
        // Once the expected count is reached, rows continue only while each row id is larger than
        // the previous one; an equal or smaller id, or no next row, ends the copy.
        if (count >= rowCount) {
          // past the expected count, keep going only while the row ids keep increasing
          long lastRowID = srcCursor.readLong(0);
          if (srcCursor.next()) {
            long newRecordID = srcCursor.readLong(0);
            if (newRecordID > lastRowID) {
              continue;
            }
          }
          break;
        } else {
          if (!srcCursor.next()) {
            break;
          }
        }
      }
    }

    dstIndex.setBaseKey(srcIndex.getTotalKey());
    destCursor.blobMode = false;
    buffer.close();
    copyIndexEntries(loadPlan, srcCursor, destCursor);
  }

  /**
   * Replaces the destination table's contents with the rows of sourceIndexSet, mapped through
   * loadPlan, by building a temporary table and swapping it in only when every copy succeeds.
   */
  final void loadTable(StorageDataSet destinationTable, IndexSet sourceIndexSet,
                       ColumnMapping loadPlan, CalcFieldsListener calcListener,
                       CalcAggFieldsListener aggListener) {
    // indices created for the temporary table; they are dropped again if the load fails
    RowIndex newMaster = null;
    // Indices created for the temporary table, dropped again in the finally block if the load does
    // not finish.
    RowIndex newDeletes = null;
    RowIndex newUpdates = null;

    // With no plan, a default ColumnMapping over the destination table is used.
    if (loadPlan == null) {
      loadPlan = new ColumnMapping(destinationTable);
    }
    this.loadPlan = loadPlan;
    this.calcListener = calcListener;
    this.aggListener = aggListener;

    // the rows are loaded into a temporary table which then replaces the original one
    String oldTableName = loadPlan.dataSet.getStoreName();
    // The temporary name is the old name plus :temp: and the current time in milliseconds, so T
    // loaded at time 1000 becomes T:temp:1000.
    String newTableName = oldTableName + ":temp:" + System.currentTimeMillis();

    boolean successful = false;
    DataStoreConnection con = (DataStoreConnection) loadPlan.dataSet.getStore();
    columnMap = loadPlan.columnMap;
    columnCount = columnMap.length;

    eventSource = con.dataStore.getResponseListeners();
    boolean forceLoadOfBLOBs = buildConversions(con, loadPlan.columnSet, loadPlan.dataSet, columnMap);

    tempSet = new TableDataSet();

    aggManager = null;
    SortDescriptor[] sorts = null;

    // Only sorts of SortedIndex source indices without a row filter listener are kept, to be
    // reapplied after the rename; the other slots stay null.
    DirectIndex[] localIndices = sourceIndexSet.getIndices();
    if (localIndices != null) {
      sorts = new SortDescriptor[localIndices.length];
      for (int i = 0; i < localIndices.length; i++) {
        if (localIndices[i] instanceof SortedIndex) {
          DataIndex index = localIndices[i];
          if (index.getRowFilterListener() == null) {
            sorts[i] = index.getSort();
          }
        }
      }
    }

    try {
      // The whole load runs while holding the lock of the source column set's storage data set.
      synchronized (loadPlan.columnSet.getStorageDataSet()) {

        tempSet.setTableName(destinationTable.getTableName());
        tempSet.setStoreName(newTableName);

        tempSet.setColumns(destinationTable.cloneColumns());

        if (calcListener != null) {
          // A TooManyListenersException is ignored, so the load goes on without that listener.
          try {
            tempSet.addCalcFieldsListener(calcListener);
          } catch (TooManyListenersException ex) {
          }
        }

        tempSet.setStore(con);
        try {
          if (loadPlan.dataSet.getCalcAggFieldsListener() != null) {
            tempSet.addCalcAggFieldsListener(loadPlan.dataSet.getCalcAggFieldsListener());
          }
        } catch (TooManyListenersException ex) {
        }

        MatrixData.setResolvable(tempSet, destinationTable.isResolvable() ? 1 : 0);
        // The temporary set is opened before its index set is fetched and its table initialized;
        // setLoadCancel then wires this loader's cancelLoad to the new index set.
        tempSet.open();

        IndexSet newIndexSet = IndexSet.getIndexSet(tempSet);

        con.initTable(tempSet, 2055, true);

        newIndexSet.setLoadCancel(tempSet, this); // allows the load to be cancelled

        rowVariants = createRowVariants(loadPlan.columnSet);
        dataRow = null;

        boolean forceBLOBLoad = false;
        Column[] sourceColumns = loadPlan.columnSet.getColumns();
        Column[] targetColumns = tempSet.getColumns();

        aggManager = MatrixData.getAggManager(tempSet);
        calcValues = MatrixData.getCalcFieldsValues(tempSet);

        // Either aggregates or calculated values turn on hasCalcFields; the aggregate manager is
        // marked as loading until the finally block.
        if (aggManager != null || calcValues != null) {
          hasCalcFields = true;
          if (aggManager != null) {
            aggManager.setLoading(true);
          }
        }

        // Calculated fields or any needed conversion force BLOB mode from the first row.
        if (hasCalcFields == true || forceLoadOfBLOBs) {
          forceBLOBLoad = true;
          if (hasCalcFields == true) {
            // needed for calcFields callback
            dataRow = new DataRow(tempSet);
            calcColumnFlags = new boolean[loadPlan.columnMap.length];

            for (int i = 0; i < columnCount; i++) {
              calcColumnFlags[i] = targetColumns[i].getCalcType() == 1;
            }
          }
        }

        IndexSet targetSet = newIndexSet;
        // Recorded before copying, so a failing copy can still drop this index.
        newMaster = targetSet.rowIndex;

        copyRows(sourceIndexSet, sourceColumns, targetSet, targetColumns, forceBLOBLoad);

        // For resolvable tables, the destination's update and delete indices, when the catalog has
        // them, are copied into the matching indices of the temporary set.
        if (destinationTable.isResolvable() == true &&
            con.catalog.hasIndex(con, oldTableName, -16382)) {
          targetSet = IndexSet.getIndexSet(tempSet).getUpdateIndexData();
          newUpdates = targetSet.rowIndex;
          copyRows(IndexSet.getIndexSet(destinationTable).getUpdateIndexData(), sourceColumns, targetSet, targetColumns,
                   forceBLOBLoad);
        }

        if (destinationTable.isResolvable() == true &&
            con.catalog.hasIndex(con, oldTableName, -16380)) {
          targetSet = IndexSet.getIndexSet(tempSet).getDeleteIndexData();
          newDeletes = targetSet.rowIndex;
          copyRows(IndexSet.getIndexSet(destinationTable).getDeleteIndexData(), sourceColumns, targetSet, targetColumns,
                   forceBLOBLoad);
        }

        // Reached only when every copy finished; the conversion error summary is sent before the
        // swap.
        reportErrorCount();
        successful = true;
      }
    } finally {
      // On success the temporary table replaces the original: the insert index is linked when rows
      // were inserted, the state is reset, the old table is dropped and the temporary one is
      // renamed to the old name.
      if (successful == true) {
        tempSet.close();
        if (aggManager != null) {
          aggManager.setLoading(false);
        }

        if (MatrixData.getData(destinationTable).getInsertedRowCount() > 0) {
          BTreeIndex insertIndex = (BTreeIndex) sourceIndexSet.getInsertIndex();
          con.catalog.linkIndex(con, destinationTable.getStoreName(), TableData.INSERT_INDEX, insertIndex.rowIndex.getRowHandle(),
                   newTableName);
        }

        con.catalog.resetState(destinationTable, 1, true, 7, true);

        con.catalog.dropTable(con, loadPlan.dataSet.getStorageDataSet().getStoreName());

        con.getStoreInternals().rename(newTableName, oldTableName);

        tempSet.close();

        // reapply the sorts of the source indices to the renamed table
        if (sorts != null) {
          // The renamed table is reopened under the old name only to reapply the sorts; a sort
          // that fails with DataSetException is skipped.
          tempSet.setStoreName(oldTableName);
          tempSet.open();
          try {
            for (int i = 0; i < sorts.length; i++) {
              if (sorts[i] != null) {
                try {
                  tempSet.setSort(sorts[i]);
                } catch (DataSetException ex) {
                }
              }
            }
          } finally {
            tempSet.close();
          }
        }
      } else {
        // drop the indices created for the temporary table
        if (newMaster != null) {
          // On failure only indices that were created are dropped and their cursors closed; the
          // original table is not touched.
          con.catalog.dropIndex(con, newTableName, newMaster);
          newMaster.closeCursor();
        }
        if (newUpdates != null) {
          con.catalog.dropIndex(con, newTableName, newUpdates);
          newUpdates.closeCursor();
        }
        if (newDeletes != null) {
          con.catalog.dropIndex(con, newTableName, newDeletes);
          newDeletes.closeCursor();
        }
      }
    }
  }
}
