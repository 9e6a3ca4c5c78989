/*
 * Context view that puts a root path ending in '/' in front of every name and forwards the call to
 * a wrapped context. The constructor adds the '/' if it is missing; getPath and toString strip it
 * again. lookup keeps a one-entry cache of the last name and its prefixed form. Environment
 * changes are ignored, while getEnvironment returns the wrapped context's environment.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This is a context that wraps another context with a sub prefix.
 */
public class SubContext extends FlatContext implements RelativeContext
{
  protected Context context;
  protected String root;
  /**
   * previousLookup and previousResult form a one-entry cache; they are only written together
   * inside the lock on this.
   */
  private String previousLookup;
  private String previousResult;

  public SubContext(Context parent, String root)
  {
    this.context = parent;

    if(!root.endsWith("/"))
    {
      root = root.concat("/");
    }
    
    this.root = root;
  }

  public String getPath()
  {
    // root always ends with '/', so this drops exactly that character: "a/b/" gives "a/b".
    return root.substring(0, root.length() - 1);
  }

  public String getNameInNamespace()
  {
    return toString();
  }

  public Object lookup(String prefix) throws NamingException
  {
    synchronized(this)
    {
      // Compared with ==, so only the same String object hits the cache; an equal but different
      // string recomputes the same value.
      if(prefix == previousLookup)
      {
        prefix = previousResult;
      }
      else
      {
        previousLookup = prefix;
        prefix = root.concat(prefix);
        previousResult = prefix;
      }
    }

    // Forwarded outside the lock, so a slow lookup does not block other callers.
    return context.lookup(prefix);
  }

  public void rebind(String prefix, Object obj) throws NamingException
  {
    context.rebind(root.concat(prefix), obj);
  }

  public void unbind(String prefix) throws NamingException
  {
    context.unbind(root.concat(prefix));
  }

  public void bind(String prefix, Object obj) throws NamingException
  {
    context.bind(root.concat(prefix), obj);
  }
  
  public Context getContext()
  {
    return context;
  }
  
  public void rename(String oldName,String newName) throws NamingException
  {
    context.rename(root.concat(oldName),root.concat(newName));
  }

  public NamingEnumeration list(String root) throws NamingException
  {
    // An empty name lists the root itself without its '/': root "app/" lists "app". listBindings
    // has no such case and passes "app/".
    if(root.equals(""))
    {
      return context.list(this.root.substring(0,this.root.length()-1));
    }
    else
    {
      return context.list(this.root.concat(root));
    }
  }

  public NamingEnumeration listBindings(String root)
    throws NamingException
  {
    return context.listBindings(this.root.concat(root));
  }

  synchronized public void destroySubcontext(String prefix) throws NamingException
  {
    context.destroySubcontext(root.concat(prefix));
  }
  
  synchronized public Context createSubcontext(String prefix) throws NamingException
  {
    return context.createSubcontext(root.concat(prefix));
  }

  synchronized public Object lookupLink(String prefix) throws NamingException
  {
    return context.lookupLink(root.concat(prefix));
  }

  public Object addToEnvironment(String prop, Object obj)
    throws NamingException
  {
    return null;
  }

  public Object removeFromEnvironment(String prop)
    throws NamingException
  {
    return null;
  }

  public Hashtable getEnvironment()
    throws NamingException
  {
    return context.getEnvironment();
  }

  public void close()
  {
  }
  
  public String toString()
  {
    // For example, a wrapped context that prints as "ctx" with root "app/" gives "ctx/app".
    return context + "/" + root.substring(0, root.length() - 1);
  }
  
  public Context getRelative(String name) throws NamingException
  {
    // Returns null, not an exception, when the wrapped context cannot resolve relative names.
    if(context instanceof RelativeContext)
      return ((RelativeContext)context).getRelative(root.concat(name));
    else
      return null;
  }
}
