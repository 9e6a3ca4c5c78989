/*
 * Exposes an application to JMX as a DynamicMBean. getMBeanInfo advertises three parameterless
 * operations, start, stop and restart, and no attributes. The bulk methods setAttributes and
 * getAttributes loop over the single-attribute methods, and while debug is on each call is traced
 * to standard output.
 */
package com.dorbevel.server.jmx;

import com.dorbevel.server.Application;
import com.dorbevel.server.administration.ApplicationAdministrator;

import java.util.Arrays;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

public class ApplicationMBean implements DynamicMBean
{
  private Application application;
  private ApplicationAdministrator administrator;

  /**
   * Starts as true, so construction and every attribute or operation call print a trace line.
   */
  private boolean debug = true;

  public ApplicationMBean()
  {
    if (debug)
    {
      System.out.println("ApplicationMBean created!");
    }

  }

  public synchronized Object getAttribute(String name) throws MBeanException
  {
    if (debug)
    {
      System.out.println("getAttribute: " + name);
    }

    return null;
  }

  public synchronized Object invoke(String action, Object[] args, String[] sig) throws
      MBeanException
  {
    if (debug)
    {
      System.out.println("invoke: " + action + " (" + Arrays.toString(args) + ") (" +
                         Arrays.toString(sig) + ")");
    }

    return null;
  }

  /**
   * Not synchronized itself; each element goes through the synchronized setAttribute and
   * getAttribute, so other callers can interleave between elements.
   */
  public AttributeList setAttributes(AttributeList list)
  {
    if (debug)
    {
      System.out.println("setAttributes: " + list);
    }

    try
    {
      for (int i = 0; i < list.size(); i++)
      {
        // Each entry is updated in place: it is set, read back, and replaced by its name paired
        // with the value's string form, or with null when the read returns null.
        Attribute attribute = (Attribute) list.get(i);
        setAttribute(attribute);
        Object newValue = getAttribute(attribute.getName());
        list.set(i, new Attribute(attribute.getName(),
                                  newValue == null ? null : newValue.toString()));
      }
      return list;
    }
    catch (Throwable t)
    {
      // Any failure, including an element that is not an Attribute, is printed. The same list is
      // then returned with the entries before the failure rewritten and the rest unchanged.
      t.printStackTrace();
    }

    return list;
  }

  public AttributeList getAttributes(String[] attributeNames)
  {
    if (debug)
    {
      System.out.println("getAttributes: " + Arrays.asList(attributeNames));
    }

    AttributeList list = new AttributeList();
    // An MBeanException for one name adds that name with a null value rather than aborting, so the
    // result holds one entry per requested name, in order.
    for (int i = 0; i < attributeNames.length; i++)
    {
      try
      {
        list.add(new Attribute(attributeNames[i],
                               getAttribute(attributeNames[i])));
      }
      catch (MBeanException e)
      {
        list.add(new Attribute(attributeNames[i], null));
      }
    }
    return list;
  }

  public synchronized void setAttribute(Attribute attribute)
  {
    if (debug)
    {
      System.out.println("setAttribute: " + attribute.getName() + "=" +
                         attribute.getValue() + " (" +
                         attribute.getClass() + ")");
    }

    attribute.getName();
  }

  public MBeanInfo getMBeanInfo()
  {

    MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[ 0];

    MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[ 0];

    // Each operation takes no parameters and returns void; ACTION marks it as one that changes
    // state.
    MBeanOperationInfo[] operations = new MBeanOperationInfo[3];
    operations[0] = new MBeanOperationInfo("start", "Starts the server",
                                           new MBeanParameterInfo[ 0], "void",
                                           MBeanOperationInfo.ACTION);
    operations[1] = new MBeanOperationInfo("stop", "Stops the server",
                                           new MBeanParameterInfo[ 0], "void",
                                           MBeanOperationInfo.ACTION);
    operations[2] = new MBeanOperationInfo("restart", "Restarts the server",
                                           new MBeanParameterInfo[ 0], "void",
                                           MBeanOperationInfo.ACTION);

    MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[ 0];

    // A new MBeanInfo is built on every call, and the class name and description it reports are
    // fixed strings.
    return new MBeanInfo("com.dorbevel.server.jmx.OrionMBean",
                         "Orion Application Server", attributes, constructors,
                         operations, notifications);
  }
}
