/*
 * Remote home of a stateless session bean. Removal by handle goes to the object the handle
 * resolves to, and removal by key is always refused. The metadata it builds depends on whether
 * IIOP is in use.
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

/**
 * Base of the generated homes of the remote view of a stateless session bean.
 */
public abstract class RemoteStatelessSessionEJBHome
  extends StatelessSessionEJBHome
  implements EJBHome
{
  public void remove(Handle handle)
    throws RemoteException, RemoveException
  {
    EJBObject object = handle.getEJBObject();
    // A handle that resolves to nothing is reported as a remote exception instead of failing on
    // the remove call.
    if (object == null)
      throw new OrionRemoteException("EJBObject not found");
    object.remove();
  }

  public void remove(Object primaryKey)
    throws RemoteException, RemoveException
  {
    throw new RemoveException("cannot invoke home.remove(Object) on session beans");
  }

  /**
   * The counts are the instances in use and in the pool.
   */
  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    // Under IIOP the metadata holds a stub of this home from the protocol manager, loaded with
    // this class's loader, and a null primary key class.
    if (IIOPUtil.iiop())
      return new EJBMetaDataImpl(getProtocolMgr().getStub(this, getClass().getClassLoader()), metaData.getHomeInterfaceClass(), metaData.getRemoteInterfaceClass(), null, true, true);
    return new DorbevelEJBMetaData(metaData, getBeanDescriptor().__activeInstancesCount, getBeanDescriptor().__poolCount);
  }
}
