package com.dorbevel.server.rmi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;

/**
 * A kind of remote object on a connection: on the sending side the class and the remote
 * interfaces sent for it, on the receiving side the interfaces and the constructor of the proxy
 * class implementing them.
 */
public class RMIInterfaceType
{
  public Class objectType;
  public RemoteInvocationHandlerFactory factory;
  public Class[] interfaces;
  public Constructor proxyConstructor;

  /**
   * The public interfaces extending Remote that objectType and its superclasses implement;
   * ClusterOnly ones only for a cluster connection.
   */
  public void initInterfaceTypes(boolean cluster)
  {
    List result = new ArrayList();

    for (Class c = objectType; c != null; c = c.getSuperclass())
    {
      Class[] declared = c.getInterfaces();

      for (int i = 0; i < declared.length; i++)
      {
        Class type = declared[i];

        if (Remote.class.isAssignableFrom(type) && Modifier.isPublic(type.getModifiers()) &&
            !DorbevelRemote.class.isAssignableFrom(type) && !result.contains(type) &&
            (cluster || !ClusterOnly.class.isAssignableFrom(type)))
          result.add(type);
      }
    }

    interfaces = (Class[]) result.toArray(new Class[result.size()]);
  }
}
