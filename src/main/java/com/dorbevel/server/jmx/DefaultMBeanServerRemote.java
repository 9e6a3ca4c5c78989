/*
 * Adapts a local MBeanServer to the MBeanServerRemote interface. Object names arrive as plain
 * Objects and are turned into server names with RemoteMBeanServer.decodeObjectName before each
 * call. createMBean results go back through RemoteMBeanServer.encodeObjectInstance, while other
 * results and all exceptions pass through unchanged.
 */
package com.dorbevel.server.jmx;

import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.ReflectionException;

public class DefaultMBeanServerRemote implements MBeanServerRemote
{
  /**
   * Package-private and set only by the constructor; every method delegates to it.
   */
  MBeanServer server;

  public DefaultMBeanServerRemote(MBeanServer server)
  {
    this.server = server;
  }

  public void addNotificationListener(Object name, Object listener,
                                      NotificationFilter filter,
                                      Object handback) throws
      InstanceNotFoundException
  {
    // Both the source and the listener are decoded as object names before the listener is
    // registered.
    server.addNotificationListener(RemoteMBeanServer.decodeObjectName(name),
                                   RemoteMBeanServer.decodeObjectName(listener),
                                   filter, handback);
  }

  public Object createMBean(String className, Object name) throws
      ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException
  {
    // The four createMBean overloads differ only in whether a class loader name and constructor
    // arguments are passed. A loader name is decoded the same way as the MBean name.
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className,
        RemoteMBeanServer.decodeObjectName(name)));
  }

  public Object createMBean(String className, Object name, Object loaderName) throws
      ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException,
      InstanceNotFoundException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className,
        RemoteMBeanServer.decodeObjectName(name),
        RemoteMBeanServer.decodeObjectName(loaderName)));
  }

  public Object createMBean(String className, Object name, Object[] param,
                            String[] signature) throws
      ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className,
        RemoteMBeanServer.decodeObjectName(name), param, signature));
  }

  public Object createMBean(String className, Object name, Object loaderName,
                            Object[] param,
                            String[] signature) throws
      ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException, InstanceNotFoundException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className,
        RemoteMBeanServer.decodeObjectName(name),
        RemoteMBeanServer.decodeObjectName(loaderName), param, signature));
  }

  /**
   * The default domain and the MBean count pass straight through, since they involve no name
   * conversion.
   */
  public String getDefaultDomain()
  {
    return server.getDefaultDomain();
  }

  public int getMBeanCount()
  {
    return server.getMBeanCount();
  }

  public Object invoke(Object objectName, String operationName, Object[] params,
                       String[] signature) throws InstanceNotFoundException,
      MBeanException,
      ReflectionException
  {
    // The operation's result is returned exactly as the server gives it, without encoding.
    return server.invoke(RemoteMBeanServer.decodeObjectName(objectName),
                         operationName, params, signature);
  }

  public boolean isRegistered(Object objectName)
  {
    return server.isRegistered(RemoteMBeanServer.decodeObjectName(objectName));
  }

  public List getAttributes(Object objectName, String[] attributes) throws
      InstanceNotFoundException,
      ReflectionException
  {
    // Copies the server's AttributeList into a new ArrayList, so the caller gets a plain list of
    // Attribute entries.
    return new ArrayList(server.
                         getAttributes(RemoteMBeanServer.decodeObjectName(
        objectName),
                                       attributes));
  }
}
