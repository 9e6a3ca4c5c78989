package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;

/**
 * Resolves the references of a component that name no location: resources by their type, EJBs
 * by their link or interfaces.
 */
public interface ResourceFinder
  extends Remote
{
  /**
   * @param name the name of the reference, for messages
   * @param type the qualified name of the resource's class, e.g. javax.sql.DataSource
   * @return the JNDI location of the only resource of that type
   * @throws InstantiationException if there is no such resource, or more than one
   */
  public String getLocation(String name, String type)
    throws RemoteException, InstantiationException;

  /**
   * @param link the ejb-link (bean name, or module path#bean name), may be null
   * @return the home of the bean the reference designates
   */
  public EJBHome getEJBHome(String name, String homeName, String remoteName, String type, String link, boolean local)
    throws RemoteException, InstantiationException;
}
