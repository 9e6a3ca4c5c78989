/*
 * Wraps a Context and forwards each operation, in both its Name and String forms, to whatever
 * getContext() returns at the time of the call, passing its result and exceptions through
 * unchanged. Because every method goes through getContext, overriding that one method redirects
 * them all, while overriding single methods changes only those operations.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Passes every operation on to the context given by getContext(), which subclasses may override
 * to choose the delegate per call.
 */
public class FilterContext
implements   Context
{
  /**
   * Set by the constructor and returned by the default getContext; a subclass that overrides
   * getContext may ignore it.
   */
  protected Context context;

  public FilterContext(Context context)
  {
    this.context = context;
  }

  /**
   * Called afresh for every operation, so an override may pick a different context on each call; a
   * NamingException it throws comes out of the operation itself.
   */
  protected Context getContext()
  throws  NamingException
  { return context; }

  public Object lookup(Name name) throws NamingException
  { return getContext().lookup(name); }

  public Object lookup(String name) throws NamingException
  { return getContext().lookup(name); }

  public void bind(Name name, Object obj) throws NamingException
  { getContext().bind(name, obj); }

  public void bind(String name, Object obj) throws NamingException
  { getContext().bind(name, obj); }

  public void rebind(Name name, Object obj) throws NamingException
  { getContext().rebind(name, obj); }

  public void rebind(String name, Object obj) throws NamingException
  { getContext().rebind(name, obj); }

  public void unbind(Name name) throws NamingException
  { getContext().unbind(name); }

  public void unbind(String name) throws NamingException
  { getContext().unbind(name); }

  public void rename(Name oldName, Name newName) throws NamingException
  { getContext().rename(oldName, newName); }

  public void rename(String oldName, String newName) throws NamingException
  { getContext().rename(oldName, newName); }

  public NamingEnumeration list(Name name) throws NamingException
  { return getContext().list(name); }

  public NamingEnumeration list(String name) throws NamingException
  { return getContext().list(name); }

  public NamingEnumeration listBindings(Name name) throws NamingException
  { return getContext().listBindings(name); }

  public NamingEnumeration listBindings(String name) throws NamingException
  { return getContext().listBindings(name); }

  public void destroySubcontext(Name name) throws NamingException
  { getContext().destroySubcontext(name); }

  public void destroySubcontext(String name) throws NamingException
  { getContext().destroySubcontext(name); }

  public Context createSubcontext(Name name) throws NamingException
  { return getContext().createSubcontext(name); }

  public Context createSubcontext(String name) throws NamingException
  { return getContext().createSubcontext(name); }

  public Object lookupLink(Name name) throws NamingException
  { return getContext().lookupLink(name); }

  public Object lookupLink(String name) throws NamingException
  { return getContext().lookupLink(name); }

  public NameParser getNameParser(Name name) throws NamingException
  { return getContext().getNameParser(name); }

  public NameParser getNameParser(String name) throws NamingException
  { return getContext().getNameParser(name); }

  /**
   * Composition follows the delegate's name syntax, not anything of the wrapper's.
   */
  public Name composeName(Name name, Name prefix) throws NamingException
  { return getContext().composeName(name, prefix); }

  public String composeName(String name, String prefix) throws NamingException
  { return getContext().composeName(name, prefix); }

  /**
   * Environment changes go to the delegate's environment, so other users of that context see them
   * as well.
   */
  public Object addToEnvironment(String propName, Object propVal) throws NamingException
  { return getContext().addToEnvironment(propName, propVal); }

  public Object removeFromEnvironment(String propName) throws NamingException
  { return getContext().removeFromEnvironment(propName); }

  public Hashtable getEnvironment() throws NamingException
  { return getContext().getEnvironment(); }

  /**
   * Closes the delegate itself, not just this wrapper.
   */
  public void close() throws NamingException
  { getContext().close(); }

  public String getNameInNamespace() throws NamingException
  { return getContext().getNameInNamespace(); }
}
