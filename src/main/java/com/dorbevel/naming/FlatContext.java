/*
 * Supplies the Name-based half of javax.naming.Context for subclasses that work only with string
 * names. Each Name overload converts its argument with toString() and calls the matching abstract
 * String method. A subclass therefore implements the String forms, environment handling and close.
 * Both getNameParser forms ignore their argument and return FlatNameParser.getInstance().
 * composeName appends the name's components to a copy of the prefix, and getNameInNamespace
 * returns an empty string.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class FlatContext
implements   Context
{
  /**
   * Name.toString() is passed unchanged, so a CompositeName with components a and b reaches
   * bind(String, Object) as a/b.
   */
  public void           bind(Name name, Object obj)
  throws  NamingException
  { bind(name.toString(), obj); }

  public void           rebind(Name name, Object obj)
  throws  NamingException
  { rebind(name.toString(), obj); }

  public void           unbind(Name name)
  throws  NamingException
  { unbind(name.toString()); }

  public void           rename(Name oldName, Name newName)
  throws  NamingException
  { rename(oldName.toString(), newName.toString()); }

  public Context        createSubcontext(Name name)
  throws  NamingException
  { return createSubcontext(name.toString()); }

  public Object         lookup(Name name)
  throws  NamingException
  { return lookup(name.toString()); }

  public NameParser     getNameParser(Name name)
  { return FlatNameParser.getInstance(); }

  public NameParser     getNameParser(String name)
  { return FlatNameParser.getInstance(); }

  public  String composeName(String name, String prefix)
  throws  NamingException
  {
    // Both strings are parsed as CompositeName, so '/' separates components; for example, name c
    // with prefix a/b gives a/b/c.
    Name res = composeName(new CompositeName(name), new CompositeName(prefix));
    return res.toString();
  }

  public Name composeName(Name name, Name prefix)
  throws  NamingException
  {
    // Cloning leaves the caller's prefix unchanged; addAll then appends every component of name.
    prefix = (Name) prefix.clone();
    prefix.addAll(name);
    return  prefix;
  }

  public String getNameInNamespace()
  throws  NamingException
  { return ""; }

  public void           destroySubcontext(Name name)
  throws  NamingException
  { destroySubcontext(name.toString()); }

  public NamingEnumeration
          list(Name name)
  throws  NamingException
  { return list(name.toString()); }

  public NamingEnumeration
          listBindings(Name name)
  throws  NamingException
  { return listBindings(name.toString()); }

  public Object         lookupLink(Name name)
  throws  NamingException
  { return lookupLink(name.toString()); }

  public abstract Object lookup(String name)
  throws  NamingException;
  public abstract void   bind(String name, Object obj)
  throws  NamingException;
  public abstract void   rebind(String name, Object obj)
  throws  NamingException;
  public abstract void   unbind(String name)
  throws  NamingException;
  public abstract void   rename(String oldName, String newName)
  throws  NamingException;
  public abstract NamingEnumeration
                  list(String name)
  throws  NamingException;
  public abstract NamingEnumeration
                  listBindings(String name)
  throws  NamingException;
  public abstract void   destroySubcontext(String name)
  throws  NamingException;
  public abstract Context createSubcontext(String name)
  throws  NamingException;
  public abstract Object  lookupLink(String name)
  throws  NamingException;

  public abstract Object  addToEnvironment(String name, Object value)
  throws  NamingException;
  public abstract Object  removeFromEnvironment(String name)
  throws  NamingException;
  public abstract Hashtable
                          getEnvironment()
  throws  NamingException;
  public abstract void    close()
  throws  NamingException;
}
