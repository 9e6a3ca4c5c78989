/*
 * A remote home for entity beans built on EntityEJBHome. remove(Handle) resolves the handle and
 * calls remove_X on the result as an EntityEJBObject. It reports a ClassCastException as a remote
 * error and a missing entity as RemoveException. getEJBMetaData always builds the server's own
 * metadata with the instance and pool counts.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

public abstract class RemoteEntityEJBHome extends EntityEJBHome
  implements EJBHome
{
  public void remove (Handle handle)
    throws RemoteException, RemoveException
  {
    try
    {
      EJBObject object = handle.getEJBObject ();
      ((EntityEJBObject)object).remove_X ();
    }
    catch (ClassCastException e)
    {
      throw new OrionRemoteException ("Unfamiliar EJBObject");
    }
    catch (NoSuchEntityException e)
    {
      throw new RemoveException ("No such entity");
    }
  }

  public abstract void remove (Object primKey)
    throws RemoteException, RemoveException;

  public EJBMetaData getEJBMetaData ()
    throws RemoteException
  {
    return new DorbevelEJBMetaData (this.metaData, this.instances.size (), getBeanDescriptor ().__poolCount);
  }
}
