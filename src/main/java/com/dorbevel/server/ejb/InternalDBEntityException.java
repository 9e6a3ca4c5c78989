package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

/**
 * The per-key wrapper pools of a DBEntityEJBHome got into an inconsistent state.
 */
public class InternalDBEntityException extends RemoteException
{
  public InternalDBEntityException(String message)
  {
    super(message);
  }
}
