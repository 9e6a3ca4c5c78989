package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Serves the classes of an application to its remote clients (bound in the application's RMI
 * context as java:comp/ApplicationClientConnector).
 */
public interface ApplicationClientConnector
  extends Remote
{
  /**
   * @param className the qualified name of the class
   * @param lastModified the modification time of the client's copy, 0 if it has none
   * @return null if there is no such class; RemoteData with null data if the client's copy is
   *         current; else the bytes of the class file
   */
  public RemoteData getClassData(String className, long lastModified)
    throws RemoteException;
}
