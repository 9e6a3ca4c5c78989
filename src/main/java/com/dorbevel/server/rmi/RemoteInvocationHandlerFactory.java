package com.dorbevel.server.rmi;

import java.rmi.RemoteException;

/**
 * Makes the handlers of the proxies of a kind of remote object, and what is sent for such an
 * object.
 */
public interface RemoteInvocationHandlerFactory
{
  public RemoteInvocationHandler getHandler(RMIConnection connection, ObjectInfo info)
    throws RemoteException;

  public ObjectInfo getObjectInfo(Object object, RMIInterfaceType type)
    throws RemoteException;
}
