package com.borland.datastore.javax.sql;

/**
 * The XA side of a store connection, kept by the connection as its XA listener
 * (XAHelp.setXAListener).
 */
public interface XAItem
{
}
