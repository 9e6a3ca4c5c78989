/*
 * Implements the String-named half of the JNDI Context interface by parsing each string as a
 * CompositeName and forwarding to the matching Name-based method, which subclasses supply along
 * with environment and lifecycle methods. Name composition is fixed here by appending to a copy of
 * the prefix, getNameParser(String) returns FlatNameParser.getInstance() whatever the string, and
 * the name in namespace is the empty string.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class CompositeContext implements Context {
  public void bind(String name, Object value) throws NamingException {
    // Parsing the string may throw InvalidNameException, a NamingException, before the subclass is
    // reached.
    bind(new CompositeName(name), value);
  }

  public void rebind(String name, Object value) throws NamingException {
    rebind(new CompositeName(name), value);
  }

  public void unbind(String name) throws NamingException {
    unbind(new CompositeName(name));
  }

  public void rename(String from, String to) throws NamingException {
    rename(new CompositeName(from), new CompositeName(to));
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(new CompositeName(name));
  }

  public Object lookup(String name) throws NamingException {
    return lookup(new CompositeName(name));
  }

  /**
   * Ignores the name; the Name overload is abstract, so the two overloads may return different
   * parsers.
   */
  public NameParser getNameParser(String name) {
    return FlatNameParser.getInstance();
  }

  public String composeName(String name, String prefix) throws NamingException {
    // Both strings are parsed as composite names; e.g. name "b/c" with prefix "a" yields "a/b/c".
    Name result = composeName(new CompositeName(name), new CompositeName(prefix));
    return result.toString();
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    // Cloning keeps the caller's prefix unchanged, since addAll mutates the Name it is called on.
    Name result = (Name) prefix.clone();

    result.addAll(name);
    return result;
  }

  public String getNameInNamespace() throws NamingException {
    // Reports an empty full name for every subclass, as if each context were a namespace root.
    return "";
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(new CompositeName(name));
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(new CompositeName(name));
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(new CompositeName(name));
  }

  public Object lookupLink(String name) throws NamingException {
    return lookupLink(new CompositeName(name));
  }

  /**
   * The rest is left to subclasses: environment handling, close, and the Name-based operations the
   * String overloads above delegate to.
   */
  public abstract void close() throws NamingException;

  public abstract Hashtable getEnvironment() throws NamingException;

  public abstract Object removeFromEnvironment(String name) throws NamingException;

  public abstract Object addToEnvironment(String name, Object value) throws NamingException;

  public abstract NameParser getNameParser(Name name) throws NamingException;

  public abstract Object lookupLink(Name name) throws NamingException;

  public abstract Context createSubcontext(Name name) throws NamingException;

  public abstract void destroySubcontext(Name name) throws NamingException;

  public abstract NamingEnumeration listBindings(Name name) throws NamingException;

  public abstract NamingEnumeration list(Name name) throws NamingException;

  public abstract void rename(Name oldName, Name newName) throws NamingException;

  public abstract void unbind(Name name) throws NamingException;

  public abstract void rebind(Name name, Object obj) throws NamingException;

  public abstract void bind(Name name, Object obj) throws NamingException;

  public abstract Object lookup(Name name) throws NamingException;
}
