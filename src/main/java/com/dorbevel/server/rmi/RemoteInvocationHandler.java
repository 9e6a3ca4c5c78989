package com.dorbevel.server.rmi;

import com.dorbevel.reflect.InvocationHandler;

import java.lang.reflect.Method;

/**
 * The handler of a proxy of a remote object: calls go over the connection to the object with the
 * given id and checksum; equals, hashCode and toString are answered here. When the proxy is
 * collected, the object is released on the other side.
 */
public class RemoteInvocationHandler
  implements InvocationHandler
{
  public RMIConnection connection;
  public long id;
  public long checksum;
  public RMIInterfaceType type;
  public Object object;
  /**
   * The context the object was received in; calls are made in it.
   */
  public RMIContext context;

  public RemoteInvocationHandler(RMIConnection connection)
  {
    this.connection = connection;
    this.context = connection.currentRemoteDomain;
  }

  public boolean isActive()
  {
    return connection != null && connection.getConnection() != null;
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    Class declaring = method.getDeclaringClass();

    if (declaring == DorbevelRemote.class)
      return this;

    if (declaring == Object.class)
    {
      if (method.getName().equals("equals"))
        return Boolean.valueOf(args[0] instanceof DorbevelRemote &&
                               equals(((DorbevelRemote) args[0]).getInvocationHandler()));

      if (method.getName().equals("hashCode"))
        return Integer.valueOf(hashCode());

      return toString();
    }

    return connection.invokeMethod(context, id, checksum, method, args);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof RemoteInvocationHandler))
      return false;

    RemoteInvocationHandler other = (RemoteInvocationHandler) o;

    return other.id == id && other.checksum == checksum && other.connection == connection;
  }

  public int hashCode()
  {
    return (int) (id ^ (id >>> 32));
  }

  public String toString()
  {
    return (type == null || type.interfaces == null || type.interfaces.length == 0 ?
            "RemoteObject" : type.interfaces[0].getName()) + "#" + id + " via " + connection;
  }

  /**
   * The proxy, the only holder of this handler, is gone.
   */
  protected void finalize()
  {
    try
    {
      if (connection != null)
        connection.releaseObject(id);
    }
    catch (Throwable t)
    {
    }
  }
}
