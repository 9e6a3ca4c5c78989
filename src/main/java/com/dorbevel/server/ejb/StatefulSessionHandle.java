/*
 * Serializable handle that reaches a stateful session again. getEJBObject looks up the container
 * bound at homePath through a new InitialContext, then asks it for the session with the stored id
 * and checksum.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handle of a stateful session object: the location of its home and the session's id.
 */
public class StatefulSessionHandle
  implements Handle, Serializable
{
  public long id;
  public long checksum;
  public String homePath;

  public StatefulSessionHandle(long id, long checksum, String homePath)
  {
    this.id = id;
    this.checksum = checksum;
    this.homePath = homePath;
  }

  public EJBObject getEJBObject()
    throws RemoteException
  {
    try
    {
      return (EJBObject) ((SessionContainer) new InitialContext().lookup(homePath)).getSession(id, checksum);
    }
    catch (NamingException e)
    {
      // A naming failure becomes a RemoteException, as Handle.getEJBObject declares, keeping the
      // cause.
      throw new RemoteException("Error looking up the home " + homePath + ": " + e.getMessage(), e);
    }
  }
}
