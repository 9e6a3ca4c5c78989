package com.dorbevel.server.http.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote administration of the HTTP server.
 */
public interface HttpServerAdministrator extends Remote {
  /**
   * Figures of the running server: the connections being served ("runningHandlers"), the
   * connection limit ("maxConnections"), and per web-site name its requests in the current minute.
   */
  public Map getStatistics() throws RemoteException;
}
