package com.dorbevel.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.naming.NamingException;

/**
 * A naming context as a remote object. list maps each name to its class name; listBindings maps
 * each name to { class name, object }.
 */
public interface ContextRemote
extends Remote
{
  public Map list(String name)
  throws  NamingException, RemoteException;

  public Map listBindings(String name)
  throws  NamingException, RemoteException;

  public Object lookup(String name)
  throws  NamingException, RemoteException;

  public void bind(String name, Object obj)
  throws  NamingException, RemoteException;

  public void rebind(String name, Object obj)
  throws  NamingException, RemoteException;

  public void unbind(String name)
  throws  NamingException, RemoteException;

  public void rename(String oldName, String newName)
  throws  NamingException, RemoteException;

  public ContextRemote createSubcontext(String name)
  throws  NamingException, RemoteException;

  public void destroySubcontext(String name)
  throws  NamingException, RemoteException;

  public void storeToParent()
  throws  NamingException, RemoteException;
}
