/*
 * RMI interface mirroring part of the JMX MBeanServer API. Object names, loader names and created
 * instances are typed as Object so they can cross the wire in an encoded form.
 * DefaultMBeanServerRemote implements it over a local MBeanServer and decodes names on the way in.
 * Every method declares RemoteException in addition to the JMX exceptions of the matching
 * MBeanServer method.
 */
package com.dorbevel.server.jmx;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.ReflectionException;

public interface MBeanServerRemote extends Remote
{
  public int getMBeanCount() throws RemoteException;

  public void addNotificationListener(Object source, Object listener,
                                      NotificationFilter filter,
                                      Object handback) throws
      RemoteException, InstanceNotFoundException;

  /**
   * The four createMBean overloads cover each combination of an optional class loader name and
   * optional constructor arguments. In DefaultMBeanServerRemote each one returns the encoded
   * ObjectInstance of the new MBean.
   */
  public Object createMBean(String className, Object objectName) throws
      RemoteException, ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

  public Object createMBean(String className, Object objectName, Object loaderName) throws
      RemoteException, ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
      InstanceNotFoundException;

  public Object createMBean(String className, Object objectName, Object[] params,
                            String[] signature) throws RemoteException,
      ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException;

  public Object createMBean(String className, Object objectName, Object loaderName,
                            Object[] params,
                            String[] signature) throws
      RemoteException, ReflectionException, InstanceAlreadyExistsException,
      MBeanRegistrationException,
      MBeanException, NotCompliantMBeanException,
      InstanceNotFoundException;

  public boolean isRegistered(Object objectName) throws RemoteException;

  public String getDefaultDomain() throws RemoteException;

  public Object invoke(Object objectName, String operationName, Object[] params,
                       String[] signature) throws
      RemoteException, InstanceNotFoundException,
      MBeanException,
      ReflectionException;

  /**
   * Returns a List of Attribute entries rather than an AttributeList.
   */
  public List getAttributes(Object objectName, String[] attributes) throws
      RemoteException,
      InstanceNotFoundException, ReflectionException;

}
