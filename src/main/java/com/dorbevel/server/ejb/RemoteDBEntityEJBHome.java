/*
 * A remote home for entity beans built on DBEntityEJBHome, adding removal by handle, object export
 * and metadata. remove(Handle) resolves the handle to its EJB object and removes it, turning a
 * missing entity into RemoveException. getEJBMetaData returns IIOP-portable metadata with a stub
 * when IIOP is active. Otherwise it returns the server's own metadata with the instance and pool
 * counts.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

public abstract class RemoteDBEntityEJBHome extends DBEntityEJBHome
  implements EJBHome
{
  public void remove (Handle handle)
    throws RemoteException, RemoveException
  {
    try
    {
      EJBObject object = handle.getEJBObject ();
      // A resolved object that is also a local object is rejected as a remote error rather than
      // removed.
      if (object instanceof EJBLocalObject)
      {
        throw new OrionRemoteException ("EJBLocalObject was not expected.");
      }
      object.remove ();
    }
    catch (NoSuchEntityException e)
    {
      throw new RemoveException ("No such entity");
    }
  }

  public abstract void remove (Object primKey)
    throws RemoteException, RemoveException;

  public void exportObject (DBEntityEJBObject obj)
  {
    obj.createObjectKey ();
    obj.registerWithPOA ();
  }
  
  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    if (IIOPUtil.iiop())
    {
      return new EJBMetaDataImpl (
        getProtocolMgr ().getStub (this, getClass ().getClassLoader ()),
        this.metaData.getHomeInterfaceClass (),
        this.metaData.getRemoteInterfaceClass (),
        this.metaData.getPrimaryKeyClass (),
        false,
        false);
    }
    return new DorbevelEJBMetaData (this.metaData, this.instances.size (), getBeanDescriptor ().__poolCount);
  }
}
