/*
 * Adapts a JNDI Context to the ContextRemote interface by forwarding each operation to the wrapped
 * context. Enumerations become maps: list maps each name to its class name, and listBindings maps
 * it to a class-name and object pair; a name repeated in an enumeration keeps its last entry.
 * lookup and createSubcontext wrap a returned context in a new DefaultContextRemote, so nested
 * contexts come back behind this interface. storeToParent delegates to ContextUtils.flush.
 */
package com.dorbevel.naming;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DefaultContextRemote implements ContextRemote
{
  private Context  context;

  public  DefaultContextRemote(Context context)
  {
    this.context = context;
  }

  public  Map    list(String name)
  throws  NamingException
  {
    NamingEnumeration   ne = context.list(name);
    Map               map = new HashMap();

    while( ne.hasMore() )
    {
      NameClassPair ncp = (NameClassPair) ne.next();
      map.put(ncp.getName(), ncp.getClassName());
    }

    return  map;
  }

  public  Map    listBindings(String name)
  throws  NamingException
  {
    NamingEnumeration   ne = context.listBindings(name);
    Map               map = new HashMap();

    while( ne.hasMore() )
    {
      Binding ncp = (Binding) ne.next();
      // Element 0 is the class name and element 1 the bound object; for example, "a" maps to
      // ["java.lang.String", "x"].
      map.put(ncp.getName(), new Object[] { ncp.getClassName(), ncp.getObject() });
    }

    return  map;
  }

  public  Object lookup(String name)
  throws  NamingException
  {
    Object obj = context.lookup(name);

    if( obj instanceof Context )
      return  new DefaultContextRemote((Context) obj);
    else
      return  obj;
  }

  public  void    bind(String name, Object obj)
  throws  NamingException
  {
    context.bind(name, obj);
  }

  public  void    rebind(String name, Object obj)
  throws  NamingException
  {
    context.rebind(name, obj);
  }

  public  void    unbind(String name)
  throws  NamingException
  {
    context.unbind(name);
  }

  public  void    rename(String oldname, String newname)
  throws  NamingException
  {
    context.rename(oldname, newname);
  }

  public  ContextRemote
          createSubcontext(String name)
  throws  NamingException
  {
    return new DefaultContextRemote(context.createSubcontext(name));
  }

  public  void    destroySubcontext(String name)
  throws  NamingException
  {
    context.destroySubcontext(name);
  }

  public  void    storeToParent()
  throws  NamingException
  {
    // An IOException from the flush is rethrown as a NamingException whose message is prefixed
    // with "IO Error: ".
    try
    { ContextUtils.flush(context); }
    catch( IOException e )
    { throw new NamingException("IO Error: "+e.getMessage()); }
  }
}
