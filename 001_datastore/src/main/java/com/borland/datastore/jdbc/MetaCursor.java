package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.sql.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.Variant;

import java.sql.Types;

/**
 * Cursor over the result sets of the database metadata queries. The sets that
 * describe tables, columns and indexes are read from the directory of the
 * connection; the others are built from fixed tables.
 */

public class MetaCursor extends SqlCalcCursor
{
  private int columnIndex;

  private int rowLimit;
  private Column[] resultColumns;
  private DataSetView dataView;
  private DataStoreConnection connection;

  private boolean primaryOnly;
  private boolean uniqueOnly;
  private int unnamedIndexCount;
  private int dataType;
  private int unusedCounter;

  private Column columns[];
  private StreamProperties streamProps;
  private PatternMatch columnMatch;
  private PatternMatch tableMatch;
  private String columnNamePattern;
  private String tableName;
  private int metaType;

  private static final String typeNames[] = {
    "BOOLEAN", "LONG", "INPUTSTREAM", "NUMERIC",
    "INTEGER", "SMALLINT", "FLOAT", "DOUBLE",
    "VARCHAR", "DATE", "TIME", "TIMESTAMP", "OBJECT"
  };

  private static final int sqlTypeCodeSizes[] = {
    1, 19, Integer.MAX_VALUE, 72,
    10, 5, 7, 15,
    Integer.MAX_VALUE, 10, 10, 19, Integer.MAX_VALUE
  };

  private static final short sqlTypeCodes[] = {
    Types.BIT, Types.BIGINT, Types.BINARY, Types.NUMERIC,
    Types.INTEGER, Types.SMALLINT, Types.REAL, Types.DOUBLE,
    Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP,
    Types.OTHER
  };

  private static final String extraDescriptions[] = {
    null, null, null, "precision, scale",
    null, null, null, null,
    "precision, maxInline", null, null, null,
    "java_class"
  };

  static final int SUPER_TYPES = 7;
  static final int TABLE_TYPES = 6;
  static final int VERSION_COLUMNS = 5;
  static final int TYPE_INFO = 4;
  static final int INDEX_INFO = 3;
  static final int PRIMARY_KEYS = 2;
  static final int COLUMNS = 1;
  static final int TABLES = 0;

  private final boolean isSizedType(int typeCode) {
      return (columnIndex != 0x0) && (columnIndex != 0x3);
    }
  private final boolean isFixedPrecision(int typeCode) {
      return (columnIndex == 0x2) || ((columnIndex >= 0x4) && (columnIndex <= 0x8));
    }

  private final void setIndexName(final Variant dest)
  {
    String idxName = streamProps.getIndexName();
    if (idxName == null)
    {
      idxName = "<UNNAMED>[" + unnamedIndexCount + "]";
    }
    dest.setString(idxName);
  }

  private final void setBufferLength(final Variant dest)
  {
    int bufferLength = 0;

    switch (dataType)
    {
      case Variant.BYTE:
      {
        bufferLength = 1;
        break;
      }
      case Variant.SHORT:
      {
        bufferLength = 2;
        break;
      }
      case Variant.INT:
      {
        bufferLength = 4;
        break;
      }
      case Variant.LONG:
      {
        bufferLength = 8;
        break;
      }
      case Variant.FLOAT:
      {
        bufferLength = 4;
        break;
      }
      case Variant.DOUBLE:
      {
        bufferLength = 8;
        break;
      }
      case Variant.STRING:
      case Variant.BIGDECIMAL:
      {
        bufferLength = columns[columnIndex].getPrecision();
        break;
      }
      case Variant.BOOLEAN:
      {
        bufferLength = 4;
        break;
      }
    }
    if (bufferLength > 0)
    {
      dest.setInt(bufferLength);
    }
  }

  void afterOpen() {
    }

  void beforeClose() {
    }

  void onRowChanged() {
    }
  void onReset() {
   }

  private final String getTypeName()
  {
    switch (dataType)
    {
      case Variant.BYTE:
        return "TINYINT";

      case Variant.SHORT:
        return "SMALLINT";

      case Variant.INT:
        return "INTEGER";

      case Variant.LONG:
        return "BIGINT";

      case Variant.FLOAT:
        return "FLOAT";

      case Variant.DOUBLE:
        return "DOUBLE PRECISION";

      case Variant.BIGDECIMAL:
        return "NUMERIC";

      case Variant.BOOLEAN:
        return "BOOLEAN";

      case Variant.INPUTSTREAM:
        return "BINARY";

      case Variant.DATE:
        return "DATE";

      case Variant.TIME:
        return "TIME";

      case Variant.TIMESTAMP:
        return "TIMESTAMP";

      case Variant.STRING:
        return "VARCHAR";

      default:
        return "OBJECT";
    }
  }

  public void close()
  {
    if (dataView != null)
    {
      dataView.close();
    }
  }

  public Column[] getColumns()
  {
    if (resultColumns == null)
    {
      switch(metaType) {
      case TABLES:
        resultColumns = new Column[5];
        defineColumn(0, "CATALOG", Variant.STRING);
        defineColumn(1, "SCHEMA", Variant.STRING);
        defineColumn(2, "TABLE_NAME", Variant.STRING);
        defineColumn(3, "TABLE_TYPE", Variant.STRING);
        defineColumn(4, "REMARKS", Variant.STRING);

        break;

      case COLUMNS:
        resultColumns = new Column[18];
        defineColumn(0, "CATALOG", Variant.STRING);
        defineColumn(1, "SCHEMA", Variant.STRING);
        defineColumn(2, "TABLE_NAME", Variant.STRING);
        defineColumn(3, "COLUMN_NAME", Variant.STRING);
        defineColumn(4, "DATA_TYPE", Variant.SHORT);
        defineColumn(5, "TYPE_NAME", Variant.STRING);
        defineColumn(6, "PRECISION", Variant.INT);
        defineColumn(7, "LENGTH", Variant.INT);
        defineColumn(8, "SCALE", Variant.INT);
        defineColumn(9, "RADIX", Variant.INT);
        defineColumn(10, "NULLABLE", Variant.INT);
        defineColumn(11, "REMARKS", Variant.STRING);
        defineColumn(12, "COLUMN_DEF", Variant.STRING);
        defineColumn(13, "UNUSED_1", Variant.INT);
        defineColumn(14, "UNUSED_2", Variant.INT);
        defineColumn(15, "CHAR_OCTET_LENGTH", Variant.INT);
        defineColumn(16, "ORDINAL_POSITION", Variant.INT);
        defineColumn(17, "IS_NULLABLE", Variant.STRING);

        break;

      case PRIMARY_KEYS:
        resultColumns = new Column[6];
        defineColumn(0, "CATALOG", Variant.STRING);
        defineColumn(1, "SCHEMA", Variant.STRING);
        defineColumn(2, "TABLE_NAME", Variant.STRING);
        defineColumn(3, "COLUMN_NAME", Variant.STRING);
        defineColumn(4, "KEY_SEQ", Variant.SHORT);
        defineColumn(5, "PK_NAME", Variant.STRING);

        break;

      case INDEX_INFO:
        resultColumns = new Column[13];
        defineColumn(0, "CATALOG", Variant.STRING);
        defineColumn(1, "SCHEMA", Variant.STRING);
        defineColumn(2, "TABLE_NAME", Variant.STRING);
        defineColumn(3, "NON_UNIQUE", Variant.SHORT);
        defineColumn(4, "INDEX_QUALIFIER", Variant.STRING);
        defineColumn(5, "INDEX_NAME", Variant.STRING);
        defineColumn(6, "TYPE", Variant.SHORT);
        defineColumn(7, "SEQ_IN_INDEX", Variant.SHORT);
        defineColumn(8, "COLUMN_NAME", Variant.STRING);
        defineColumn(9, "ASC_OR_DESC", Variant.STRING);
        defineColumn(10, "CARDINALITY", Variant.INT);
        defineColumn(11, "PAGES", Variant.INT);
        defineColumn(12, "FILTER_CONDITION", Variant.INT);

        break;

      case TYPE_INFO:
        resultColumns = new Column[15];
        defineColumn(0, "TYPE_NAME", Variant.STRING);
        defineColumn(1, "DATA_TYPE", Variant.SHORT);
        defineColumn(2, "PRECISION", Variant.INT);
        defineColumn(3, "LITERAL_PREFIX", Variant.STRING);
        defineColumn(4, "LITERAL_SUFFIX", Variant.STRING);
        defineColumn(5, "CREATE_PARAMS", Variant.STRING);
        defineColumn(6, "NULLABLE", Variant.SHORT);
        defineColumn(7, "CASE_SENSITIVE", Variant.SHORT);
        defineColumn(8, "SEARCHABLE", Variant.SHORT);
        defineColumn(9, "UNSIGNED_ATTRIBUTE", Variant.SHORT);
        defineColumn(10, "MONEY", Variant.SHORT);
        defineColumn(11, "AUTO_INCREMENT", Variant.SHORT);
        defineColumn(12, "LOCAL_TYPE_NAME", Variant.STRING);
        defineColumn(13, "MINIMUM_SCALE", Variant.SHORT);
        defineColumn(14, "MAXIMUM_SCALE", Variant.SHORT);

        break;

      case VERSION_COLUMNS:
        resultColumns = new Column[8];
        defineColumn(0, "SCOPE", Variant.SHORT);
        defineColumn(1, "COLUMN_NAME", Variant.STRING);
        defineColumn(2, "DATA_TYPE", Variant.SHORT);
        defineColumn(3, "TYPE_NAME", Variant.STRING);
        defineColumn(4, "PRECISION", Variant.INT);
        defineColumn(5, "LENGTH", Variant.INT);
        defineColumn(6, "SCALE", Variant.SHORT);
        defineColumn(7, "PSEUDO_COLUMN", Variant.SHORT);

        break;

      case TABLE_TYPES:
        resultColumns = new Column[1];
        defineColumn(0, "TABLE_TYPE", Variant.STRING);

        break;

      case SUPER_TYPES:
        resultColumns = new Column[6];
        defineColumn(0, "TYPE_CAT", Variant.STRING);
        defineColumn(1, "TYPE_SCHEM", Variant.STRING);
        defineColumn(2, "TYPE_NAME", Variant.STRING);
        defineColumn(3, "CLASS_NAME", Variant.STRING);
        defineColumn(4, "DATA_TYPE", Variant.STRING);
        defineColumn(5, "REMARKS", Variant.STRING);

        break;
      }
    }
    return resultColumns;
  }

  private final void defineColumn(final int idx, final String colName, final int dataType)
  {
    resultColumns[idx] = new Column(colName, null, dataType);
  }

  public void calc(final int columnNumber, final Variant dest)
  {
    if ((metaType <= INDEX_INFO) && (columnNumber == 2))
    { // TABLE_NAME, several metadata sets
      dest.setString(tableName);
    }
    else
    {
      dest.setAssignedNull();
      switch (metaType)
      {
        case COLUMNS:

          if (columnNumber == 3)
          {
            dest.setString(columns[columnIndex].getColumnName());
          }
          else
            if (columnNumber == 4)
          {
            dest.setShort((short) BConnection.jdbcTypes[dataType]);
          }
          else
            if (columnNumber == 5)
          {
            dest.setString(getTypeName());
          }
          else
            if (columnNumber == 6)
          {
            setBufferLength(dest);
          }
          else
            if ((columnNumber) == 8)
          {
            if (dataType == Variant.BIGDECIMAL)
            {
              dest.setInt(columns[columnIndex].getScale());
            }
          }
          if ((columnNumber) == 9)
          {
            if (dataType <= Variant.BIGDECIMAL)
            {
              dest.setInt(10);
            }
          }
          else
            if ((columnNumber) == 10)
          { // NULLABLE
            dest.setInt(1);
          }
          else
            if ((columnNumber) == 11)
          { // REMARKS
            dest.setNull(1);
          }
          else
            if ((columnNumber) == 12)
          { // COLUMN_DEF
            String defaultText = columns[columnIndex].getDefault();
            if (defaultText != null)
            {
              dest.setString(defaultText);
            }
          }
          else
            if ((columnNumber) == 15)
          {
            dest.setInt(columns[columnIndex].getWidth());
          }
          else
            if (columnNumber == 16)
          {
            dest.setInt(columnIndex + 1); // ORDINAL_POSITION counts from 1
          }
          else
            if (columnNumber == 17)
          { // Assume all columns can be nullable (without checks)
            dest.setString("YES");
          }
          break;

        case PRIMARY_KEYS:

          switch (columnNumber)
          {
            case 3:
              dest.setString(columns[columnIndex].getColumnName());
              break;

            case 4:
              dest.setShort((short)(columnIndex + 1));
              break;

            case 5:
              dest.setString(streamProps.getIndexName());
              break;
          }
          break;

        case INDEX_INFO:
          switch (columnNumber)
          {
            case 3:
              dest.setShort((short)(streamProps.isUnique() ? 0 : 1));
              break;

            case 5:
              setIndexName(dest);
              break;

            case 6:
              dest.setShort((short)3); // DatabaseMetaData.tableIndexOther
              break;

            case 7:
              dest.setShort((short)(columnIndex + 1));
              break;

            case 8:
              dest.setString(columns[columnIndex].getColumnName());
              break;

            case 9:
              dest.setString(streamProps.isDescending(columnIndex) ? "D" : "A");
              break;
          }
          break;

        case SUPER_TYPES:
          break;

        case TYPE_INFO:

          switch (columnNumber)
          {
            case 0:
              dest.setString(typeNames[columnIndex]);
              break;

            case 1:
              dest.setShort(sqlTypeCodes[columnIndex]);
              break;

            case 2:
              dest.setInt(sqlTypeCodeSizes[columnIndex]);
              break;

            case 3:
            case 4:

              if (columnIndex >= 9)
              {
                dest.setString("'");
              }
              break;

            case 5:
              dest.setString(extraDescriptions[columnIndex]);
              break;

            case 6:
              dest.setShort((short)1);
              break;

            case 7:
              dest.setShort((short)((columnIndex == 9) ? 1 : 0));
              break;

            case 8:

              // SEARCHABLE
              dest.setShort((short)(isSizedType(columnIndex) ? 3 : 0));
              break;

            case 9:

              if (isFixedPrecision(columnIndex))
              {
                dest.setShort((short)(0));
              }
              break;

            case 10:

              // MONEY
              dest.setShort((short)((columnIndex == 4) ? 1 : 0));
              break;

            case 11:

              if (isFixedPrecision(columnIndex))
              {
                dest.setShort((short)(0));
              }
              break;

            case 13:

              if (columnIndex == 4)
              {
                dest.setShort((short)(0));
              }
              break;

            case 14:

              if (columnIndex == 4)
              {
                dest.setShort((short)127);
              }
              break;
          }
          break;

        case TABLE_TYPES:
          dest.setString("TABLE");
          break;

        case VERSION_COLUMNS:

          switch (columnNumber)
          {
            case 0:
              dest.setShort((short)0);
              break;

            case 1:
              dest.setString("INTERNALROW");
              break;

            case 2:
              dest.setShort((short)-5);
              break;

            case 3:
              dest.setString(typeNames[2]);
              break;

            case 4:
              dest.setInt(19);
              break;

            case 7:
              dest.setShort((short)2);
              break;
          }
          break;

        case TABLES:

          if (columnNumber == 3)
          {
            dest.setString("TABLE");
          }
          else
          {
            dest.setAssignedNull();
          }
          break;
      }
    }
  }

  private boolean advance(final int kind)
  {
    switch (kind)
    {
      case TABLES:

        if ((dataView.getShort(0) == (short)1) &&
            (dataView.getShort(3) == -32768))
        {
          if ((tableMatch != null) &&
              (!tableMatch.match(dataView.getString(2))))
          {
            return false;
          }
          tableName = dataView.getString(2);
          break;
        }
        return false;

      case COLUMNS:

        if (columns == null)
        { // Start on the columns of the current table
          if (!advance(TABLES)) {
            return false;
          }
          if (!SqlHelp.parseProperties(connection, streamProps, dataView.getString(5), -32768))
          {
            return false;
          }
          tableName = dataView.getString(2);
          columns = streamProps.getColumns();
          columnIndex = -1;
        }
        while (++columnIndex < columns.length)
        { // Skip columns whose names do not match the pattern
          if ((columnMatch == null) || columnMatch.match((columns[columnIndex]).getColumnName()))
          {
            break;
          }
        }
        if (columnIndex == columns.length)
        {
          columns = null;
          return false;
        }
        dataType = (columns[columnIndex]).getDataType();
        break;

      case PRIMARY_KEYS:
      case INDEX_INFO:

        if (columns == null)
        {
          tableName = dataView.getString(2);
          if ((tableMatch != null) &&
              (!tableMatch.match(tableName)))
          {
            return false;
          }
          else
              if ((dataView.getShort(0) != (short)1) ||
                 (dataView.getShort(3) != -16377))
          {
            return false;
          }

          if (!SqlHelp.parseProperties(connection, streamProps, dataView.getString(5), -16377))
          {
            return false;
          }
          if (uniqueOnly && !streamProps.isUnique())
          {
            return false;
          }
          else
              if (primaryOnly && !streamProps.isPrimary())
          {
            return false;
          }
          columns = streamProps.getColumns();
          columnIndex = -1;
          if (streamProps.getIndexName() == null)
          { // Numbers the unnamed indexes
            unnamedIndexCount++;
          }
        }

        if (++columnIndex >= (columns.length - 1))
        { // the last column of the index is not reported
          columns = null;
          return false;
        }
        break;

      case SUPER_TYPES:
        return false;

      default:

        if (++columnIndex >= rowLimit)
        {
          return false;
        }
        break;
    }
    if (kind == metaType)
    {
      calc();
    }
    return true;
  }

  public boolean next()
  {
    if (metaType <= INDEX_INFO)
    {

      do {
        if ((metaType >= COLUMNS) && advance(metaType))
        {
          return true;
        }
        if (!dataView.next())
        {
          return false;
        }
      } while (!advance(metaType));
      return true;
    }
    else
    {
      return advance(metaType);
    }
  }

  public boolean first()
  {
    if (metaType == SUPER_TYPES)
    {
      return false;
    }
    if (metaType <= INDEX_INFO)
    {

      if (dataView.getRowCount() == 0)
      {
        return false;
      }
      return advance(metaType) ? true : next();
    }
    else
    {
      columnIndex = -1;
      return advance(metaType);
    }
  }

  MetaCursor(final DataStoreConnection connection, final int kind, final String tableNamePattern,
             final String columnNamePattern, final boolean uniqueOnly)
  {
    this.connection = connection;
    this.metaType = kind;
    this.columnNamePattern = columnNamePattern;
    this.uniqueOnly = uniqueOnly;
    getColumns();
    int[] qualifierSources = null;
    int colCount = 0;
    switch (kind)
    {
      case SUPER_TYPES:
        colCount = 6;
        break;

      case TABLE_TYPES:
        colCount = 1;
        rowLimit = 1;
        break;

      case VERSION_COLUMNS:
      {
        colCount = 8;
        rowLimit = 1;
        break;
      }
      case TYPE_INFO:
      {
        colCount = 15;
        rowLimit = typeNames.length;
        break;
      }
      case INDEX_INFO:
      {
        streamProps = SqlHelp.createStreamProperties();
        colCount = 13;
        break;
      }
      case PRIMARY_KEYS:
      {
        colCount = 6;
        this.uniqueOnly = primaryOnly = true;
        streamProps = SqlHelp.createStreamProperties();
        rowLimit = 0;
        break;
      }
      case COLUMNS:
      {
        streamProps = SqlHelp.createStreamProperties();
        colCount = 18;
        if ((columnNamePattern != null) && (!columnNamePattern.equals("%")))
        {
          columnMatch = QueryEngine.createPatternMatch(0, columnNamePattern, '\u0000');
        }
        break;
      }
      case TABLES:
      {
        colCount = 5;
        break;
      }
    }
    qualifierSources = new int[colCount];
    for (int qsIdx = 0; qsIdx < qualifierSources.length; qsIdx++)
    {
      qualifierSources[qsIdx] = -1;
    }

    if (kind <= INDEX_INFO)
    { // read the rows from the directory of the connection

      if (tableNamePattern != null)
      {
        tableMatch = QueryEngine.createPatternMatch(0, tableNamePattern, '\u0000');
      }
      dataView = new DataSetView();
      dataView.setStorageDataSet(connection.openDirectory());
      dataView.open();
    }

    init(connection, null, qualifierSources, colCount, resultColumns, false);
  }
}
