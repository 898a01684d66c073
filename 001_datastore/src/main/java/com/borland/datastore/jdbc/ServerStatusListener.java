package com.borland.datastore.jdbc;

import java.util.EventListener;

/**
 * Receives the status events of a DataStoreServer (connect, disconnect, access and server errors).
 */
public interface ServerStatusListener extends EventListener
{
  /**
   * Called by ServerStatusEvent.dispatch; getServerConnection is null for server-wide events.
   */
  void serverStatusMessage(ServerStatusEvent event);
}
