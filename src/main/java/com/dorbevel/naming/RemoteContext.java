/*
 * Client-side naming context that forwards each operation to a ContextRemote stub and turns any
 * RemoteException into a NamingException. Results that are themselves ContextRemote stubs, from
 * lookup and createSubcontext, are wrapped in a new RemoteContext, so callers keep working through
 * remote calls at every level. list and listBindings wrap the remote result in
 * MapNamingEnumeration. No environment is kept: the environment methods return null or an empty
 * table, and close does nothing.
 */
package com.dorbevel.naming;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This is the class client applications uses as a remote context.
 */
public class RemoteContext extends FlatContext
{
  /**
   * Stub that receives every call; it is set once by the constructor and never null-checked, so a
   * null stub fails on first use.
   */
  ContextRemote remote;

  public RemoteContext(ContextRemote remote) {
    this.remote = remote;
  }

  public Object addToEnvironment(String name, Object obj)
  {
    return null;
  }

  public void bind(String str, Object obj) 
    throws NamingException
  {
    try
    {
      remote.bind(str,obj);
    }
    catch(RemoteException re)
    {
      // The RemoteException only appears in the message text; every remote method in this class
      // uses this same translation.
      throw new NamingException("Communication error: " + re);
    }
  }

  public void close()
  {    
  }

  public Context createSubcontext(String str)  
    throws NamingException
  {
    try
    {
      // Wrapping the returned stub makes the new subcontext forward its own calls remotely too.
      return new RemoteContext(remote.createSubcontext(str));
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public void destroySubcontext(String str)  
    throws NamingException
  {
    try
    {
      remote.destroySubcontext(str);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public NamingEnumeration list(String str) 
    throws NamingException
  {
    try
    {
      // The false flag is what tells this apart from listBindings, which builds the same
      // enumeration with true.
      return new MapNamingEnumeration(remote.list(str), false);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public NamingEnumeration listBindings(String str)  
    throws NamingException
  {
    try
    {
      return new MapNamingEnumeration(remote.listBindings(str), true);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }
    
  public Hashtable getEnvironment()
  {
    // A new empty table on each call, so changes a caller makes to it have no effect.
    return new Hashtable();
  }

  public Object lookup(String str) 
    throws NamingException
  {
    try
    {
      Object o  = remote.lookup(str);

      // Only remote contexts get wrapped; any other object is returned exactly as the stub gave
      // it.
      if(o instanceof ContextRemote)
        return new RemoteContext((ContextRemote) o);
      else
        return o;
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }    
  }

  public Object lookupLink(String name) 
    throws NamingException
  {
    // This is unchecked, so callers that only catch NamingException will not catch it.
    throw new UnsupportedOperationException("lookupLink is not supported");
  }

  public void rebind(String str, Object obj) 
    throws NamingException
  {
    try
    {
      remote.rebind(str, obj);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public void unbind(String str) 
    throws NamingException
  {
    try
    {
      remote.unbind(str);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public void rename(String oldName, String newName) 
    throws NamingException
  {
    try
    {
      remote.rename(oldName,newName);
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }

  public Object removeFromEnvironment(String str)
  {
    // Like addToEnvironment, this ignores the argument because there is no environment to change.
    return null;
  }

  public void storeToParent() 
    throws NamingException
  {
    try
    {
      remote.storeToParent();
    }
    catch(RemoteException re)
    {
      throw new NamingException("Communication error: " + re);
    }
  }
}
