/*
 * A remote-view base for entity bean objects built on EntityEJBObject, passing true as the
 * superclass constructor's third argument. The _X and _Y methods forward to the abstract EJBObject
 * methods that subclasses implement. getHandle always builds an EntityHandle from the primary key,
 * the home's binding path and this object, without an IIOP branch.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteEntityEJBObject extends EntityEJBObject
  implements EJBObject
{
  public RemoteEntityEJBObject (DorbevelEntityContext context, boolean useCache)
  {
    super (context, useCache, true);
  }

  public AbstractEJBHome getEJBHome_X ()
  {
    return (getMyHome ());
  }

  public EJBHome getEJBHome ()
    throws RemoteException
  {
    return ((EJBHome)getEJBHome_X ());
  }

  public Handle getHandle ()
    throws RemoteException
  {
    EntityHandle handle = new EntityHandle (this);
    handle.key = getPrimaryKey ();
    handle.homePath = getMyHome ().getBindingPath ();
    handle.object = this;
    return (handle);
  }

  public abstract boolean isIdentical (EJBObject obj)
    throws RemoteException;

  public boolean isIdentical_Y (AbstractEJBObject obj)
  {
    try
    {
      // A failed cast or any exception thrown by isIdentical yields false instead of propagating.
      return isIdentical ((EJBObject)obj);
    }
    catch (Exception e)
    {
      return (false);
    }
  }
  
  public abstract Object getPrimaryKey ()
    throws RemoteException;

  public Object getPrimaryKey_X ()
    throws RemoteException
  {
    return (getPrimaryKey ());
  }

  public abstract void remove ()
    throws RemoteException, RemoveException;

  public void remove_X ()
    throws RemoveException, RemoteException
  {
    remove ();
  }
}
