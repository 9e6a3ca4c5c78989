/*
 * A remote EJBHome for session beans that wraps an EJBLocalHome, forwarding handle removal to it.
 * It keeps metadata, a binding path and a stateful flag, all set from outside. getHomeHandle
 * builds a DorbevelHomeHandle from the binding path and this home. The binding path can be set
 * only once and is also passed to the local home when that home accepts the cast. setContext casts
 * the local home without that guard.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.naming.Context;

public abstract class RemoteLocalSessionEJBHome implements EJBHome
{
  private EJBLocalHome home;
  public EJBMetaData ejbMetaData;
  public String bindingPath;
  /**
   * A plain public flag with no setter in this class; isStateful only reports it.
   */
  public boolean stateful;

  public RemoteLocalSessionEJBHome (EJBLocalHome localHome)
  {
    this.home = localHome;
  }

  /**
   * Returns whether or not this is a stateful session bean
   * 
   * @return true, if this is a stateful session bean, false otherwise
   */
  public boolean isStateful ()
  {
    return stateful;
  }
  
  public EJBMetaData getEJBMetaData()
  {
    return this.ejbMetaData;
  }

  public HomeHandle getHomeHandle()
  {
    return new DorbevelHomeHandle (this.bindingPath, this);
  }
  
  public void remove (Handle handle)
    throws RemoteException,
           RemoveException
  {
    // Unlike the entity variant, no exception is mapped here, so whatever the local home throws
    // propagates unchanged.
    this.home.remove (handle);
  }

  public void remove(Object primaryKey)
    throws RemoteException, RemoveException
  {
  }

  public String getBindingPath ()
  {
    return this.bindingPath;
  }

  public void setBindingPath (String path)
  {
    if (this.bindingPath != null)
    {
      throw new SecurityException ("bindingPath already set");
    }

    this.bindingPath = path;

    try
    {
      ((AbstractEJBHome)this.home).setBindingPath (path);
    }
    catch (java.lang.Throwable e)
    {
      // Ignored: the local home need not be an AbstractEJBHome
    }
  }

  public void setContext (Context context)
  {
    ((AbstractEJBHome)this.home).setContext (context);
  }

  public void setEJBMetaData (EJBMetaData metaData)
  {
    this.ejbMetaData = metaData;
  }
}
