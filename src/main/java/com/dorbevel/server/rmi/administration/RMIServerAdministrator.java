package com.dorbevel.server.rmi.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Remote administration of the RMI server.
 */
public interface RMIServerAdministrator
  extends Remote
{
  /**
   * One Map per open client connection, with the keys host, port, user, type, calls, application
   * and cluster.
   */
  public List getClientInfo()
    throws RemoteException;

  /**
   * The keys host, port, connections and calls.
   */
  public Map getStatistics()
    throws RemoteException;

  /**
   * Closes the connections described by the maps of getClientInfo (host and port).
   */
  public void disconnectClients(List clients, String adminName)
    throws RemoteException;
}
