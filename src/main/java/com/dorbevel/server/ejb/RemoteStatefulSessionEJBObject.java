/*
 * Remote view of a stateful session. Construction and removal go through the
 * StatefulSessionEJBObject base. This class turns the base's local exceptions into remote ones and
 * builds a handle from the session's id and checksum and the home's binding path.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

/**
 * Base of the generated wrappers of the remote view of a stateful session bean.
 */
public abstract class RemoteStatefulSessionEJBObject
  extends StatefulSessionEJBObject
  implements EJBObject
{
  public RemoteStatefulSessionEJBObject(StatefulSessionContext context, User user, StatefulSessionEJBHome home)
  {
    super(context, user, home);
  }

  public RemoteStatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user, StatefulSessionEJBHome home)
  {
    super(context, id, checksum, user, home);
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

  public void remove()
    throws RemoteException, RemoveException
  {
    // A removed session makes removeSession throw NoSuchObjectLocalException, which is reported
    // remotely as NoSuchObjectException. That catch must stay before the EJBException one because
    // it is a subclass. A RemoveException, raised for a session in a transaction, passes through
    // unchanged.
    try
    {
      removeSession();
    }
    catch (NoSuchObjectLocalException e)
    {
      throw new NoSuchObjectException(e.getMessage());
    }
    catch (EJBException e)
    {
      throw new OrionRemoteException(e.getMessage(), e);
    }
  }

  public Handle getHandle()
  {
    // The id and checksum are the pair that StatefulSessionEJBHome.getSession requires before it
    // hands the session out again.
    return new StatefulSessionHandle(id, checksum, home.bindingPath);
  }

  public boolean isIdentical(EJBObject object)
  {
    return object == this || (object instanceof StatefulSessionEJBObject && ((StatefulSessionEJBObject) object).context == context);
  }
}
