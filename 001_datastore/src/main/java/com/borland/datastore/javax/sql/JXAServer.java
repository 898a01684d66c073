package com.borland.datastore.javax.sql;

/**
 * The XA server of a remote connection, kept by the server connection (JdbcHelp.setJXAServer).
 */
public interface JXAServer
{
}
