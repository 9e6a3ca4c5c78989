package com.dorbevel.server.rmi;

import java.lang.reflect.Method;

/**
 * The handler of a proxy obtained by lookup or bind: when its connection is down, the name is
 * looked up again (on any server of the context) and the call goes to the object found.
 */
public class NamedObjectRemoteInvocationHandler
  extends RemoteInvocationHandler
{
  protected String contextName;

  public NamedObjectRemoteInvocationHandler(RMIConnection connection, RMIContext context, String contextName)
  {
    super(connection);
    this.context = context;
    this.contextName = contextName;
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    try
    {
      return super.invoke(proxy, method, args);
    }
    catch (RMIConnectionException e)
    {
      Object found = context == null || context.server == null ? null :
        context.server.lookup(context, contextName);

      if (!(found instanceof DorbevelRemote))
        throw e;

      RemoteInvocationHandler fresh = ((DorbevelRemote) found).getInvocationHandler();

      synchronized (this)
      {
        connection = fresh.connection;
        id = fresh.id;
        checksum = fresh.checksum;
        type = fresh.type;
      }

      // the object now belongs to this handler: the new proxy must not release it
      fresh.connection = null;

      return super.invoke(proxy, method, args);
    }
  }
}
