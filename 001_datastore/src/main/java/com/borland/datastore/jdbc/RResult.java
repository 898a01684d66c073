/*
 * Reads a remote query result one row at a time over the connection Stream. Catalog and statement
 * calls create it with a server-side result id. The first next() asks for the row layout, then
 * builds a second Stream for row data plus a BlobStream for large values. From then on, rows
 * arrive in batches whose count tells next() how many rows it can step through locally before
 * asking for more. Column getters decode from that row stream into one shared Variant, which
 * wasNull also reads, and close() releases the id on the server and clears all state.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Implements SQLAdapter so a caller can switch the row stream into typed mode through adapt and
 * revert.
 */
public class RResult extends BResult implements SQLAdapter {

	/**
	 * Leaves stream set but marks the id as gone and drops the row stream. After this, next,
	 * findColumn and getMetaData fail the resultId check and every column getter fails the
	 * rowStream check. Unlike close, nothing is sent to the server.
	 */
	final void invalidate() {
		resultId=-1;
		rowStream=null;
		current=null;
	}

	/**
	 * Asks the server to resolve the name and adds 1 to the zero-based index it returns, so a
	 * reply of 0 yields JDBC column 1.
	 */
	public int findColumn(String columnName) throws SQLException {
		Stream lock;
		if (stream==null||resultId<0) {
			SqlState.resultSetClosed();
		}
		lock=stream;
		// This request goes over the connection stream, not the row stream, and is locked so it
		// cannot interleave with next() or with other users of the stream.
		synchronized (lock) {
			stream.writeReq((byte)11);
			stream.writeInt(resultId);
			stream.writeStringDefault(columnName);
			stream.request();
			stream.read();
			return 1+stream.readInt();
		}
	}

	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		// The timestamp, time and date getters use the Variant returned by readColumn together
		// with the caller's Calendar; the one-argument overloads pass a null Calendar through
		// unchanged.
		Variant value=rowStream.readColumn(columnIndex, Variant.TIMESTAMP, current, calendar);
		return value.isNull()?null:value.getTimestamp();
	}

	public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		Variant value=rowStream.readColumn(columnIndex, Variant.TIME, current, calendar);
		return value.isNull()?null:value.getTime();
	}

	public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		Variant value=rowStream.readColumn(columnIndex, Variant.DATE, current, calendar);
		return value.isNull()?null:value.getDate();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		// The value is read into current and taken from there, so a later wasNull sees this
		// column's null state.
		rowStream.readColumn(columnIndex, Variant.BIGDECIMAL, current, null);
		return current.isNull()?null:current.getBigDecimal();
	}

	/**
	 * Both character-stream getters report "not supported" through SqlState instead of reading
	 * data.
	 */
	public Reader getCharacterStream(String columnName) throws SQLException {
		SqlState.notSupported();
		return null;
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		SqlState.notSupported();
		return null;
	}

	public Object getObject(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.OBJECT, current, null);
		return current.isNull()?null:current.getObject();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		if (stream==null||resultId<0) {
			SqlState.resultSetClosed();
		}
		return new RResultMetaData(stream, resultId);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.INPUTSTREAM, current, null);
		return current.getInputStream();
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		// Passes a ConvStream mode where the other getters pass a Variant type code, in the same
		// argument of readColumn.
		rowStream.readColumn(columnIndex, ConvStream.UNICODE_MODE, current, null);
		return current.getInputStream();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, ConvStream.HEX_MODE, current, null);
		return current.getInputStream();
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException { return this.getTimestamp(columnIndex, null); }

	public Time getTime(int columnIndex) throws SQLException { return this.getTime(columnIndex, null); }

	public Date getDate(int columnIndex) throws SQLException { return this.getDate(columnIndex, null); }

	public byte[] getBytes(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.BYTE_ARRAY, current, null);
		return current.getByteArray();
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.BIGDECIMAL, current, null);
		// Reads the value as a BigDecimal first, then hands it with the requested scale to
		// getScaledBigDecimal from the base class.
		return this.getScaledBigDecimal(current, scale);
	}

	public double getDouble(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.DOUBLE, current, null);
		// Primitive getters return current's value directly; callers use wasNull to tell a SQL
		// null apart.
		return current.getDouble();
	}

	public float getFloat(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.FLOAT, current, null);
		return current.getFloat();
	}

	public long getLong(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.LONG, current, null);
		return current.getLong();
	}

	public int getInt(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.INT, current, null);
		return current.getInt();
	}

	public short getShort(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.SHORT, current, null);
		return current.getShort();
	}

	public byte getByte(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.BYTE, current, null);
		return current.getByte();
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.BOOLEAN, current, null);
		return current.getBoolean();
	}

	public String getString(int columnIndex) throws SQLException {
		if (rowStream==null) {
			SqlState.resultSetClosed();
		}
		rowStream.readColumn(columnIndex, Variant.STRING, current, null);
		return current.isNull()?null:current.getString();
	}

	/**
	 * Before the first column is read, or after close, current is null and this reports false.
	 */
	public boolean wasNull() { return current!=null?current.isNull():false; }

	public void close() throws SQLException {
		Stream lock=stream;
		if (lock!=null) {
			synchronized (lock) {
				if (lock!=null) {
					try {
						// The release request is sent only while the id is valid and the
						// connection is open; no reply is read for it.
						if (resultId>=0&&!stream.isClosed()) {
							stream.writeReq((byte)10);
							stream.writeInt(resultId);
							stream.request();
						}
					} finally {
						// The finally block clears every field even if sending fails, so the
						// object counts as closed from then on; a second close does nothing
						// because stream is null.
						stream=null;
						resultId=-1;
						rowStream=null;
						current=null;
					}
				}
			}
		}
	}

	public boolean next() throws SQLException {
		if (stream==null||resultId<0) {
			SqlState.resultSetClosed();
		}
		Stream lock=stream;
		synchronized (lock) {
			if (pendingStart) {
				// first call: fetch the row layout and open the row stream
				stream.writeReq((byte)8);
				stream.writeInt(resultId);
				stream.request();
				stream.read();
				// Reply layout: the buffer size for the row stream, then the column count, then
				// one byte per column type, read in that order.
				int bufferSize=stream.readInt();
				int columnCount=stream.readInt();
				current=new Variant();
				int[] columnTypes=new int[columnCount];
				for (int column=0; column<columnCount; column++) {
					columnTypes[column]=stream.read();
				}
				// Both new streams wrap the connection stream; the BlobStream is tied to this
				// result id and given to the row stream.
				blobStream=new BlobStream(stream, resultId);
				rowStream=new Stream(stream, bufferSize, columnTypes, blobStream);
				rowStream.writeReq((byte)9);
				rowStream.writeInt(resultId);
				// Flag 1 is sent on the first fetch and 0 on later ones, behind the same request-9
				// header.
				rowStream.write(1);
				// Typed mode requested through adapt before the first next() is applied here,
				// because the row stream did not exist at that time.
				if (adapted) {
					rowStream.setTypedMode(true);
				}
				pendingStart=false;
			} else {
				// Any blob stream left open from the previous row is closed before moving on.
				blobStream.close();
				// Rows already in the batch are stepped through locally: with rowsLeft at 3, two
				// calls decrement it to 1 and return true without any request.
				if (rowsLeft>1) {
					rowsLeft--;
					rowStream.skipRemaining();
					return true;
				}
				// Once the last batch is used up, no further request is made.
				if (endOfRows) {
					return false;
				}
				rowStream.writeReq((byte)9);
				rowStream.writeInt(resultId);
				rowStream.write(0);
			}
			rowStream.request();
			rowStream.read();
			// a non-positive count marks the last batch
			rowsLeft=rowStream.readPackedShort();
			// For example, a reply of -3 sets endOfRows and rowsLeft 3, so this call and the next
			// two return true and the fourth returns false. A reply of 5 leaves endOfRows false,
			// so after five rows another batch is requested. A reply of 0 returns false at once.
			endOfRows=rowsLeft<=0;
			if (rowsLeft<0) {
				rowsLeft=-rowsLeft;
			}
			rowStream.resetPosition(true);
			return rowsLeft!=0;
		}
	}

	/**
	 * Only mode 2 is undone; any other mode leaves the state as it is.
	 */
	public void revert(int mode) throws SQLException {
		if (mode==2) {
			adapted=false;
			if (rowStream!=null) {
				rowStream.setTypedMode(false);
			}
		}
	}

	/**
	 * Mode 1 is accepted with no change. Mode 2 records typed mode in adapted and applies it to
	 * the row stream if one exists. Any other mode is refused with false.
	 */
	public boolean adapt(int mode, Object data) throws SQLException {
		switch (mode) {
			case 1:
				return true;
			case 2:
				adapted=true;
				if (rowStream!=null) {
					rowStream.setTypedMode(true);
				}
				return true;
			default:
				return false;
		}
	}

	RResult(RStatement statement, Stream stream, int resultId) {
		super(statement);
		this.stream=stream;
		this.resultId=resultId;
		// pendingStart makes the first next() fetch the row layout before any row.
		pendingStart=true;
	}

	/**
	 * Set when the server marks the current batch as the last.
	 */
	private boolean endOfRows;
	/**
	 * Rows left in the current batch, counting the current row.
	 */
	private int rowsLeft;
	private boolean adapted;
	private Variant[] values;
	/**
	 * A single Variant reused for every column read; null until the first next().
	 */
	private Variant current;
	private int resultId;
	private BlobStream blobStream;
	/**
	 * Null until the first next(), and again after close or invalidate; every column getter checks
	 * it.
	 */
	private Stream rowStream;
	/**
	 * The connection stream, which is also the lock for every request; null after close.
	 */
	private Stream stream;
	private boolean pendingStart;
}
