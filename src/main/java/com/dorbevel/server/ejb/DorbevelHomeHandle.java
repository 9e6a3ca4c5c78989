/*
 * Serializable handle of a home: getEJBHome returns the home reference it holds, or, once that is
 * gone, looks the home up by path in a new InitialContext, turning a naming failure into a
 * RemoteException.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handle of a home: its location, and the home itself while in the same server.
 */
public class DorbevelHomeHandle
  implements HomeHandle, Serializable
{
  public String path;
  /**
   * Transient, so a deserialized handle has null here and always resolves the home through its
   * path.
   */
  private transient EJBHome home;

  public DorbevelHomeHandle(String path, EJBHome home)
  {
    this.path = path;
    this.home = home;
  }

  public EJBHome getEJBHome()
    throws RemoteException
  {
    if (home != null)
      return home;
    try
    {
      return (EJBHome) new InitialContext().lookup(path);
    }
    catch (NamingException e)
    {
      throw new RemoteException("Error looking up the home " + path + ": " + e.getMessage(), e);
    }
  }
}
