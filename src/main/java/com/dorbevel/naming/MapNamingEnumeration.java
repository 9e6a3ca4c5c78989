package com.dorbevel.naming;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * Enumerates a map as naming pairs. Without bindings each value is the class name; with bindings
 * each value is an Object[] { class name, object }.
 */
public class MapNamingEnumeration
implements   NamingEnumeration
{
  private Iterator  iterator;
  private boolean   bindings;

  public MapNamingEnumeration(Map map, boolean bindings)
  {
    this.iterator = map.entrySet().iterator();
    this.bindings = bindings;
  }

  public boolean hasMore()
  { return iterator.hasNext(); }

  public boolean hasMoreElements()
  { return iterator.hasNext(); }

  public Object nextElement()
  { return next(); }

  public Object next()
  throws  NoSuchElementException
  {
    Map.Entry entry = (Map.Entry) iterator.next();
    String    name  = (String) entry.getKey();

    if( bindings )
    {
      Object[] value = (Object[]) entry.getValue();
      return new Binding(name, (String) value[0], value[1]);
    }
    else
      return new NameClassPair(name, (String) entry.getValue());
  }

  public void close()
  {}
}
