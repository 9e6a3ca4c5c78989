package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;

/**
 * Handle of a stateless session object: the location of its home.
 */
public class StatelessSessionHandle
  implements Handle, Serializable
{
  public String bindingPath;
  private boolean local;

  public StatelessSessionHandle(String bindingPath, boolean local)
  {
    this.bindingPath = bindingPath;
    this.local = local;
  }

  public boolean isLocal()
  {
    return local;
  }

  /**
   * Looks the home up and creates an object through it.
   */
  public EJBObject getEJBObject()
    throws RemoteException
  {
    try
    {
      Object home = new InitialContext().lookup(bindingPath);
      if (home instanceof StatelessSessionEJBHome)
        return (EJBObject) ((StatelessSessionEJBHome) home).getSingletonInstance();
      return (EJBObject) home.getClass().getMethod("create").invoke(home);
    }
    catch (Exception e)
    {
      throw new RemoteException("Error getting the stateless session object at " + bindingPath, e);
    }
  }
}
