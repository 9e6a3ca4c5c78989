package com.dorbevel.server.ejb.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote administration of one deployed EJB module.
 */
public interface EJBPackageAdministrator
  extends Remote
{
  /**
   * An administrator for each bean of the module.
   */
  public List getBeans() throws RemoteException, InstantiationException;

  public void uninstall(boolean deleteFiles) throws RemoteException;
}
