package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;

import java.rmi.RemoteException;

/**
 * An entity home as seen by generated code that resolves a stored reference to another entity.
 */
public interface EntityContainer
{
  /**
   * The wrapper for the entity with the key, without loading its state.
   */
  public AbstractEJBObject getWrapperByPK(ApplicationServerTransaction transaction, Object primaryKey)
    throws RemoteException;
}
