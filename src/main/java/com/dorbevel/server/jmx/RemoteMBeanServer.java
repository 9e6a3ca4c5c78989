package com.dorbevel.server.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * The form in which MBean names and instances cross the wire between an MBeanServerRemote and
 * its clients: an ObjectName travels as its canonical String, an ObjectInstance as
 * {canonical name, class name}.
 */
public class RemoteMBeanServer
{
  public static Object encodeObjectName(ObjectName name)
  {
    return name == null ? null : name.getCanonicalName();
  }

  /**
   * @param name an ObjectName or its String form, may be null
   * @throws IllegalArgumentException if the String is no valid object name
   */
  public static ObjectName decodeObjectName(Object name)
  {
    if (name == null || name instanceof ObjectName)
      return (ObjectName) name;
    try
    {
      return new ObjectName(name.toString());
    }
    catch (MalformedObjectNameException e)
    {
      throw new IllegalArgumentException("Invalid object name '" + name + "': " + e.getMessage());
    }
  }

  public static Object encodeObjectInstance(ObjectInstance instance)
  {
    return instance == null ? null : new String[] { instance.getObjectName().getCanonicalName(), instance.getClassName() };
  }

  public static ObjectInstance decodeObjectInstance(Object instance)
  {
    if (instance == null || instance instanceof ObjectInstance)
      return (ObjectInstance) instance;
    String[] parts = (String[]) instance;
    return new ObjectInstance(decodeObjectName(parts[0]), parts[1]);
  }
}
