/*
 * A remote EJBHome that wraps an EJBLocalHome, forwarding both kinds of removal to it and mapping
 * NoSuchObjectLocalException to NoSuchObjectException with the same message. Metadata and the
 * binding path are set from outside. getHomeHandle builds a DorbevelHomeHandle from that path and
 * this home. The binding path can be set only once and is also passed on to the local home.
 */
package com.dorbevel.server.ejb;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.naming.Context;

public abstract class RemoteLocalEntityEJBHome implements EJBHome
{
  private EJBLocalHome home;
  public EJBMetaData ejbMetaData;
  public String bindingPath;

  public RemoteLocalEntityEJBHome (EJBLocalHome localHome)
  {
    this.home = localHome;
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
    try
    {
      this.home.remove (handle);
    }
    catch (NoSuchObjectLocalException e)
    {
      throw new NoSuchObjectException (e.getMessage ());

    }
  }

  public void remove(Object primaryKey)
    throws RemoteException,
           RemoveException
  {
    try
    {
      this.home.remove (primaryKey);
    }
    catch (NoSuchObjectLocalException e)
    {
      throw new NoSuchObjectException (e.getMessage ());

    }
  }

  public String getBindingPath ()
  {
    return this.bindingPath;
  }

  public void setBindingPath (String path)
  {
    // A second call throws, even with the same path. The field is assigned before the forward, so
    // a failure in the local home does not undo it.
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
