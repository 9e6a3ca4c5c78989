package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Base of the generated wrappers of the remote view of a stateless session bean.
 */
public abstract class RemoteStatelessSessionEJBObject
  extends StatelessSessionEJBObject
  implements EJBObject
{
  public RemoteStatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    super(home);
  }

  public EJBHome getEJBHome()
  {
    return (EJBHome) home;
  }

  public Object getPrimaryKey()
    throws RemoteException
  {
    throw new RemoteException("Session beans have no primary key");
  }

  /**
   * Nothing to do: a stateless session object is not bound to a bean instance.
   */
  public void remove()
    throws RemoteException, RemoveException
  {
  }

  public Handle getHandle()
  {
    return new StatelessSessionHandle(home.bindingPath, false);
  }

  /**
   * All objects of one stateless home are identical.
   */
  public boolean isIdentical(EJBObject object)
  {
    return object == this || (object instanceof StatelessSessionEJBObject && ((StatelessSessionEJBObject) object).home == home);
  }
}
