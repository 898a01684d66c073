/*
 * Describes the columns of a remote result by fetching all column metadata from the server once,
 * in the constructor. Every later call is served from parallel arrays indexed by zero-based
 * column. Public methods take JDBC's 1-based column numbers and check and convert them through
 * toIndex. Boolean properties are read from bits of a per-column flag word. No stream reference is
 * kept, so answers need no further server traffic.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RResultMetaData implements ResultSetMetaData {
	/**
	 * Parallel arrays with one entry per column, all sized to columnCount.
	 */
	private String[] columnClassNames;
	private String[] columnNames;
	private int[] columnFlags;
	private int[] columnPrecisions;
	private int[] columnScales;
	private int[] columnTypes;
	private int columnCount;

	/**
	 * Holds the stream lock for the request and the whole reply, so the arrays are filled from a
	 * single response.
	 */
	private void readMetaData(Stream stream, int resultId) throws SQLException {
		synchronized (stream) {
			stream.writeReq((byte)12);
			stream.writeInt(resultId);
			stream.request();
			stream.read();
			columnCount=stream.readInt();
			columnTypes=new int[columnCount];
			columnScales=new int[columnCount];
			columnFlags=new int[columnCount];
			columnPrecisions=new int[columnCount];
			columnNames=new String[columnCount];
			columnClassNames=new String[columnCount];
			for (int column=0; column<columnCount; column++) {
				// Each column record begins with the offset of the next record; seeking there
				// after reading the known fields moves to the next record even if this one carries
				// more bytes.
				int nextOffset=stream.readShortOffset();
				columnNames[column]=stream.readString();
				columnTypes[column]=stream.readInt();
				columnPrecisions[column]=stream.readInt();
				columnScales[column]=stream.readInt();
				columnFlags[column]=stream.readInt();
				columnClassNames[column]=stream.readString();
				stream.seekTo(nextOffset);
			}
		}
	}

	/**
	 * For example, a flag word of 9 for a column makes it both read-only (bit 1) and nullable (bit
	 * 8).
	 */
	private boolean hasFlag(int column, int flag) throws SQLException {
		int index=toIndex(column);
		return (columnFlags[index]&flag)!=0;
	}

	/**
	 * Converts a 1-based column to an array index: with 3 columns, 3 becomes 2, while 0 or 4 is
	 * reported through SqlState.invalidColumnIndex.
	 */
	private int toIndex(int column) throws SQLException {
		if (column<=0||column>columnCount) {
			SqlState.invalidColumnIndex();
		}
		return column-1;
	}

	public String getColumnClassName(int column) throws SQLException { return columnClassNames[toIndex(column)]; }

	/**
	 * Writability is the inverse of flag bit 1, and both writable checks give the same answer.
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException { return !hasFlag(column, 1); }

	public boolean isWritable(int column) throws SQLException { return !hasFlag(column, 1); }

	public boolean isReadOnly(int column) throws SQLException { return hasFlag(column, 1); }

	/**
	 * The stored value is an internal type code; its name comes from Variant, and the JDBC type
	 * comes from the lookup table in BConnection.
	 */
	public String getColumnTypeName(int column) throws SQLException { return Variant.typeName(columnTypes[toIndex(column)]); }

	public int getColumnType(int column) throws SQLException { return BConnection.jdbcTypes[columnTypes[toIndex(column)]]; }

	/**
	 * Catalog, table and schema names are always empty strings, as the reply carries none.
	 */
	public String getCatalogName(int column) throws SQLException { return ""; }

	public String getTableName(int column) throws SQLException { return ""; }

	public int getScale(int column) throws SQLException { return columnScales[toIndex(column)]; }

	public int getPrecision(int column) throws SQLException { return columnPrecisions[toIndex(column)]; }

	public String getSchemaName(int column) throws SQLException { return ""; }

	public String getColumnName(int column) throws SQLException { return columnNames[toIndex(column)]; }

	/**
	 * The label and the name are the same stored value.
	 */
	public String getColumnLabel(int column) throws SQLException { return columnNames[toIndex(column)]; }

	/**
	 * The display size depends on type and precision together, both taken at the same index.
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		column=toIndex(column);
		return BConnection.displaySize(columnTypes[column], columnPrecisions[column]);
	}

	public boolean isSigned(int column) throws SQLException { return hasFlag(column, 16); }

	public int isNullable(int column) throws SQLException { return hasFlag(column, 8)?columnNullable:columnNoNulls; }

	public boolean isCurrency(int column) throws SQLException { return hasFlag(column, 4); }

	public boolean isSearchable(int column) throws SQLException { return hasFlag(column, 2); }

	public boolean isCaseSensitive(int column) throws SQLException { return hasFlag(column, 32); }

	public boolean isAutoIncrement(int column) throws SQLException { return false; }

	public int getColumnCount() throws SQLException { return columnCount; }

	public RResultMetaData(Stream stream, int resultId) throws SQLException { this.readMetaData(stream, resultId); }

	/**
	 * Unwrapping is delegated to BConnection, while isWrapperFor only checks whether this object
	 * is an instance of iface.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return BConnection.unwrap(this, iface); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
