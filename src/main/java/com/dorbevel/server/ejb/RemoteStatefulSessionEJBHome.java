/*
 * A remote home for stateful session beans built on StatefulSessionEJBHome. remove(Handle)
 * resolves the handle to its EJB object and removes it. A failed lookup and a null result are
 * reported as the same remote error. Removal by primary key always throws RemoveException.
 * getEJBMetaData returns IIOP-portable metadata with a stub and no primary key class when IIOP is
 * active. Otherwise it returns the server's own metadata with a pool count of 0.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteStatefulSessionEJBHome
  extends StatefulSessionEJBHome
  implements EJBHome
{
  public void remove (Handle handle)
    throws RemoteException, RemoveException
  {
    EJBObject object = null;
    try
    {
      object = handle.getEJBObject ();
    }
    catch (RemoteException e)
    {
      throw new OrionRemoteException ("EJBObject not found");
    }
    if (object == null)
    {
      throw new OrionRemoteException ("EJBObject not found");
    }
    object.remove ();
  }

  public void remove (Object pk)
    throws RemoveException, RemoteException
  {
    throw new RemoveException ("cannot invoke home.remove(Object) on session beans");
  }

  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    if (IIOPUtil.iiop())
    {
      return new EJBMetaDataImpl (
        getProtocolMgr().getStub (this, getClass ().getClassLoader()),
        this.metaData.getHomeInterfaceClass(),
        this.metaData.getRemoteInterfaceClass(),
        null,
        true,
        false);
    }
    return new DorbevelEJBMetaData (this.metaData, this.instances.size (), 0);
  }
}
