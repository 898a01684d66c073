package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message strings of the JDBC driver and server, indexed by message id. New messages go at the
 * end; unused ids stay null so the ids other files use keep their texts.
 */

public class ResTable extends StringArrayResourceBundle {

  /**
   * Message ids are positions in this array.
   */
  public ResTable() {
    // Every id is its index here, so the nulls keep ids 32 onward in place. Inserting or dropping
    // an entry shifts every later id to another text. The {n} markers are the arguments listed in
    // each entry's comment.
    super.strings = new String[] {
      /* 0 SqlState.connectionHasBeenClosed */
      "Connection has been closed",
      /* 1 SqlState.resultSetClosed */
      "Result set has been closed",
      /* 2 SqlState.invalidColumnIndex */
      "Invalid column index",
      /* 3 SqlState.invalidUrl */
      "Invalid URL",
      /* 4 SqlState.notSupported */
      "Operation not supported",
      /* 5 SqlState.communicationFailure */
      "Communication failure with the server",
      /* 6 SqlState.versionMismatch: {0} server version, {1} client version */
      "Protocol version mismatch: server version {0}, client version {1}",
      /* 7 SqlState.connectionRefused: {0} host, {1} port */
      "Connection refused by host {0} on port {1}",
      /* 8 SqlState.ioFailure: {0} the IOException's message */
      "I/O failure: {0}",
      /* 9 SqlState.stringTooLong: {0} the string */
      "String too long to send: {0}",
      /* 10 SqlState.throwConversionException: {0} requested type, {1} value type */
      "Cannot convert a value of type {1} to type {0}",
      /* 11 SqlState.throwConnectFailed */
      "Could not connect to the datastore",
      /* 12 SqlState.throwDataStoreReadOnly */
      "The datastore is open read-only and cannot be opened for writing",
      /* 13 SqlState.throwDataStoreNotReadOnly */
      "The datastore is open for writing and cannot be opened read-only",
      /* 14 invalid parameter index */
      "Invalid parameter index",
      /* 15 executeQuery on a statement that returns no rows */
      "The statement did not return a result set",
      /* 16 statement closed */
      "Statement has been closed",
      /* 17 findColumn: {0} the column name */
      "Column not found: {0}",
      /* 18 a getter before next() or after the last row */
      "No current row",
      /* 19 execute without a statement */
      "No SQL statement has been prepared",
      /* 20 executeUpdate on a statement that returns rows */
      "The statement returned a result set",
      /* 21 an error without a message: {0} the exception */
      "{0}",
      null, null, null, null, null, null, null, null, null, null,
      /* 32 Stream: a packet that cannot be read */
      "Bad packet received",
      /* 33 BlobStream: the stream is closed */
      "Stream has been closed",
      null, null,
      /* 36 server log: connect */
      "Connect",
      /* 37 server log: disconnect */
      "Disconnect",
      /* 38 server log: access error */
      "Access error",
      /* 39 server log: server error */
      "Server error",
    };
  }
}
