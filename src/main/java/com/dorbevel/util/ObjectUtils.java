package com.dorbevel.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ObjectUtils
{
  /**
   * Small values come from a shared cache.
   */
  public static Integer getInteger(int i)
  {
    return Integer.valueOf(i);
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean equals(Object o1, Object o2)
  {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  public static Map getEmptyMap()
  {
    return Collections.EMPTY_MAP;
  }

  /**
   * The value a variable of the given type starts with: zero or false wrapped for primitives,
   * null for references.
   */
  public static Object getDefaultValue(Class type)
  {
    if (!type.isPrimitive() || type == void.class)
      return null;
    if (type == boolean.class)
      return Boolean.FALSE;
    if (type == char.class)
      return Character.valueOf((char) 0);
    if (type == byte.class)
      return Byte.valueOf((byte) 0);
    if (type == short.class)
      return Short.valueOf((short) 0);
    if (type == int.class)
      return getInteger(0);
    if (type == long.class)
      return Long.valueOf(0);
    if (type == float.class)
      return Float.valueOf(0);
    return Double.valueOf(0);
  }

  /**
   * Parses the Locale.toString() form, "language[_COUNTRY[_variant]]"; null stays null.
   */
  public static Locale toLocale(String s)
  {
    if (s == null || s.length() == 0)
      return null;
    String[] parts = s.split("_", 3);
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  public static String toString(Locale locale)
  {
    return locale == null ? null : locale.toString();
  }

  /**
   * Used by generated CMP code to read java.util.Date fields from a timestamp column.
   */
  public static Date toDate(Date timestamp)
  {
    return timestamp == null ? null : new Date(timestamp.getTime());
  }

  public static InternetAddress toInternetAddress(String s)
  {
    if (s == null)
      return null;
    try
    {
      return new InternetAddress(s);
    }
    catch (AddressException e)
    {
      throw new IllegalArgumentException("Invalid address '" + s + "': " + e.getMessage());
    }
  }

  public static BigInteger toBigInteger(String s)
  {
    return s == null ? null : new BigInteger(s.trim());
  }

  private static PropertyDescriptor getProperty(Object o, String name)
    throws IntrospectionException
  {
    PropertyDescriptor[] properties = Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors();
    for (int i=0; i<properties.length; i++)
      if (properties[i].getName().equals(name))
        return properties[i];
    return null;
  }

  /**
   * Reads a bean property as a String. A missing (or write-only) property gives null when
   * ignoreMissing is set; a value that is not a String is converted with toString() when convert
   * is set.
   */
  public static String getStringProperty(Object o, String name, boolean ignoreMissing, boolean convert)
    throws IntrospectionException, IllegalAccessException, InvocationTargetException
  {
    PropertyDescriptor property = getProperty(o, name);
    Method read = property == null ? null : property.getReadMethod();
    if (read == null)
    {
      if (ignoreMissing)
        return null;
      throw new IntrospectionException("No readable property '" + name + "' in " + o.getClass().getName());
    }

    Object value = read.invoke(o);
    if (value == null || value instanceof String)
      return (String) value;
    if (convert)
      return value.toString();
    throw new IntrospectionException("Property '" + name + "' of " + o.getClass().getName() + " is not a String");
  }

  /**
   * Sets a bean property. A missing (or read-only) property is skipped when ignoreMissing is set;
   * with convert, a String value is converted to a primitive or wrapper property type.
   */
  public static void setProperty(Object o, String name, Object value, boolean ignoreMissing, boolean convert)
    throws IntrospectionException, IllegalAccessException, InvocationTargetException
  {
    PropertyDescriptor property = getProperty(o, name);
    Method write = property == null ? null : property.getWriteMethod();
    if (write == null)
    {
      if (ignoreMissing)
        return;
      throw new IntrospectionException("No writable property '" + name + "' in " + o.getClass().getName());
    }

    Class type = property.getPropertyType();
    if (convert && value instanceof String && type != String.class)
    {
      Class wrapper = ClassUtils.getWrapperType(type);
      try
      {
        value = wrapper.getMethod("valueOf", String.class).invoke(null, value);
      }
      catch (NoSuchMethodException e)
      {
        throw new IntrospectionException("Cannot convert '" + value + "' to " + type.getName());
      }
    }
    write.invoke(o, value);
  }
}
