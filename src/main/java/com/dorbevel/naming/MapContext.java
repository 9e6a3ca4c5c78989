package com.dorbevel.naming;

import com.dorbevel.naming.memory.FlatMapContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * An in-memory context over a map of flat names ("ejb/Cart"), such as a component's
 * java:comp/env. A DelayedBinding value is resolved when it is looked up. A context that is not
 * writable refuses changes except rebind(name, value, true). Names with a scheme ("java:...")
 * that are not bound here are looked up in the parent.
 */
public class MapContext
extends FlatMapContext
{
  protected String  name;
  protected boolean writable;
  protected Context parent;

  public MapContext(String name, Map bindings, boolean writable, Context parent)
  {
    super(bindings == null ? new HashMap() : bindings);
    this.name = name;
    this.writable = writable;
    this.parent = parent;
  }

  public Context getParent()
  { return parent; }

  public Object lookup(String name)
  throws  NamingException
  {
    Object o;

    try
    { o = super.lookup(name); }
    catch( NameNotFoundException e )
    {
      if( (parent != null) && (name.indexOf(':') > 0) )
        return parent.lookup(name);
      throw e;
    }

    if( o instanceof DelayedBinding )
      return ((DelayedBinding) o).getInstance();
    else
      return o;
  }

  protected void checkWritable()
  throws  NamingException
  {
    if( ! writable )
      throw new OperationNotSupportedException(this+" is read-only");
  }

  public void bind(String name, Object value)
  throws  NamingException
  {
    checkWritable();
    super.bind(name, value);
  }

  public void rebind(String name, Object value)
  throws  NamingException
  { rebind(name, value, false); }

  /**
   * With force the value is bound even in a read-only context.
   */
  public void rebind(String name, Object value, boolean force)
  throws  NamingException
  {
    if( ! force )
      checkWritable();
    bindInternally(name, value, false);
    save();
  }

  public void unbind(String name)
  throws  NamingException
  {
    checkWritable();
    super.unbind(name);
  }

  public void rename(String oldName, String newName)
  throws  NamingException
  {
    checkWritable();
    super.rename(oldName, newName);
  }

  /**
   * Removes every name below the given one. FlatMapContext declares no checked exceptions here,
   * so a read-only context throws UnsupportedOperationException.
   */
  public void destroySubcontext(String name)
  {
    if( ! writable )
      throw new UnsupportedOperationException(this+" is read-only");
    synchronized( bindings )
    {
      for( Iterator i=bindings.keySet().iterator(); i.hasNext(); )
        if( i.next().toString().startsWith(name+"/") )
          i.remove();
    }
  }

  /**
   * Values are resolved as lookup does. FlatMapContext declares no checked exceptions here, so a
   * NamingException comes out as IllegalStateException.
   */
  public NamingEnumeration listBindings(String name)
  {
    if( name.endsWith("/") )
      name = name.substring(0, name.length()-1);
    String  prefix = (name.length() == 0) ? "" : name+"/";
    Map     map    = new TreeMap();

    try
    {
      for( NamingEnumeration e=list(name); e.hasMore(); )
      {
        NameClassPair ncp = (NameClassPair) e.next();
        Object        o   = lookup(prefix+ncp.getName());
        map.put(ncp.getName(), new Object[] { o.getClass().getName(), o });
      }
    }
    catch( NamingException e )
    { throw new IllegalStateException("Naming error: "+e.getMessage(), e); }

    return new MapNamingEnumeration(map, true);
  }

  public String toString()
  { return "java:comp/env of "+name; }
}
