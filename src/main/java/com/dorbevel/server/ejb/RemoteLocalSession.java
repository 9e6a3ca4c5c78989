/*
 * An abstract EJBObject for sessions with no state or behavior. It only redeclares isIdentical,
 * getPrimaryKey, remove, getHandle and getEJBHome as abstract, so subclasses supply each one.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteLocalSession implements EJBObject
{
  public abstract boolean isIdentical (EJBObject obj)
    throws RemoteException;
  
  public abstract Object getPrimaryKey ()
    throws RemoteException;

  public abstract void remove ()
    throws RemoteException, RemoveException;

  public abstract Handle getHandle ()
    throws RemoteException;

  public abstract EJBHome getEJBHome ()
    throws RemoteException;
}
