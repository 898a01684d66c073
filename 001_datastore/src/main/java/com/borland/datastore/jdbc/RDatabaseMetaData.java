/*
 * Implements database metadata for a remote connection by sending each query over a shared Stream
 * and decoding the reply. Every stream-backed method follows the same order: lock the stream,
 * check that it is still open, write request byte 13 plus a per-method sub-code and any arguments,
 * call request(), then read() before decoding the payload. Scalar answers are read straight from
 * the stream as an int, boolean or string. Catalog queries instead return an RResult built on the
 * same stream with the result id the server sends back, so their rows are fetched later through
 * that object.
 */
package com.borland.datastore.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Methods not declared here are inherited from BDatabaseMetaData, which receives the connection;
 * this subclass adds only the stream used to reach the server.
 */
public class RDatabaseMetaData extends BDatabaseMetaData {
	/**
	 * Set by the constructor and handed on to every RResult created here; it is also the lock
	 * object, so one request and its reply cannot interleave with another thread's traffic on the
	 * same stream.
	 */
	private Stream stream;

	/**
	 * Answered locally with a fixed value; no request is sent.
	 */
	public int getMaxConnections() { return 25; }

	/**
	 * Only the type-name pattern goes into the request; the reply is decoded as a result id, as in
	 * the other catalog queries below.
	 */
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		synchronized (stream) {
			// The closed check comes before any write, so a closed connection is reported before
			// the stream is touched.
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(20);
			stream.writeStringDefault(typeNamePattern);
			// The reply is read only after request() has sent the buffered request, and both stay
			// inside the lock so no other request can slip in between.
			stream.request();
			stream.read();
			// null means the result has no owning statement; the int that follows in the reply is
			// the server-side result id the RResult sends with every later call.
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(19);
			// The table name is written before the unique flag, and the order matters because both
			// go into one request.
			stream.writeStringDefault(table);
			stream.writeBoolean(unique);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getTypeInfo() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(18);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(17);
			stream.writeStringDefault(table);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(16);
			stream.writeStringDefault(table);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(15);
			// Two patterns are written, table first and then column.
			stream.writeStringDefault(tableNamePattern);
			stream.writeStringDefault(columnNamePattern);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getTableTypes() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(14);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(13);
			stream.writeStringDefault(tableNamePattern);
			stream.request();
			stream.read();
			return new RResult(null, stream, stream.readInt());
		}
	}

	/**
	 * Unlike the catalog queries, the reply payload is the answer itself: a single int read
	 * directly after the reply header.
	 */
	public int getMaxRowSize() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(12);
			stream.request();
			stream.read();
			return stream.readInt();
		}
	}

	/**
	 * String answers are read with readString right after the reply header; the same layout serves
	 * the other string-valued methods below.
	 */
	public String getExtraNameCharacters() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(11);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getSearchStringEscape() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(10);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getTimeDateFunctions() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(9);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getSystemFunctions() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(8);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getStringFunctions() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(7);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getNumericFunctions() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(6);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getSQLKeywords() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(5);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	public String getDatabaseProductVersion() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(4);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	/**
	 * The server reports the read-only state as a boolean.
	 */
	public boolean isReadOnly() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(3);
			stream.request();
			stream.read();
			return stream.readBoolean();
		}
	}

	public String getUserName() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(2);
			stream.request();
			stream.read();
			return stream.readString();
		}
	}

	/**
	 * Builds the URL locally from the stream's host name and the string returned by the server;
	 * with host "h" and reply "db", the fixed prefix is followed by "h/db".
	 */
	public String getURL() throws SQLException {
		synchronized (stream) {
			if (stream.isClosed()) { SqlState.connectionHasBeenClosed(); }
			stream.writeReq((byte)13); stream.write(1);
			stream.request();
			stream.read();
			return "jdbc:borland:dsremote://"+stream.getHostName()+"/"+stream.readString();
		}
	}

	/**
	 * Package-private, so only code in this package creates it; stream must not be null, since
	 * every method synchronizes on it.
	 */
	RDatabaseMetaData(RConnection connection, Stream stream) {
		super(connection);
		this.stream = stream;
	}
}
