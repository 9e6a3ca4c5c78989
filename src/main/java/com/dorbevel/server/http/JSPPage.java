package com.dorbevel.server.http;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * A translated JSP page: its URI, the generated class, and the files it was translated from (the
 * page and its statically included files) with their times, to tell when it must be translated
 * again. The static methods are the run-time support the generated pages call for the bean actions
 * and for literal tag attributes.
 */
public class JSPPage implements Serializable
{
  public String uri;
  public String className;
  public File[] files;
  public long[] lastModified;

  public JSPPage(String uri, String className, File[] files)
  {
    this.uri = uri;
    this.className = className;
    this.files = files;
    lastModified = new long[files.length];
    for (int i = 0; i < files.length; i++)
      lastModified[i] = files[i].lastModified();
  }

  /** True when the page or an included file has changed or disappeared since the translation. */
  public boolean isUpdated()
  {
    for (int i = 0; i < files.length; i++)
      if (files[i].lastModified() != lastModified[i])
        return true;
    return false;
  }

  /** Converts the text of an attribute or request parameter to the given type. */
  public static Object convert(String value, Class type) throws JspException
  {
    try
    {
      if (type == String.class || type == Object.class)
        return value;
      if (type == Boolean.TYPE || type == Boolean.class)
        return Boolean.valueOf(value);
      if (type == Integer.TYPE || type == Integer.class)
        return Integer.valueOf(value.trim());
      if (type == Long.TYPE || type == Long.class)
        return Long.valueOf(value.trim());
      if (type == Short.TYPE || type == Short.class)
        return Short.valueOf(value.trim());
      if (type == Byte.TYPE || type == Byte.class)
        return Byte.valueOf(value.trim());
      if (type == Double.TYPE || type == Double.class)
        return Double.valueOf(value.trim());
      if (type == Float.TYPE || type == Float.class)
        return Float.valueOf(value.trim());
      if (type == Character.TYPE || type == Character.class)
        return value.length() == 0 ? null : Character.valueOf(value.charAt(0));
    }
    catch (NumberFormatException e)
    {
      throw new JspException("'" + value + "' is not a valid " + type.getName());
    }
    PropertyEditor editor = PropertyEditorManager.findEditor(type);
    if (editor == null)
      throw new JspException("Unable to convert '" + value + "' to " + type.getName());
    editor.setAsText(value);
    return editor.getValue();
  }

  /**
   * jsp:setProperty: sets the bean property to value, converting text to the property's type. A
   * value taken from request parameters (String[]) that is absent or empty leaves the property
   * unchanged.
   */
  public static void setProperty(Object bean, String property, Object value) throws JspException
  {
    PropertyDescriptor descriptor = getDescriptor(bean, property);
    Method setter = descriptor.getWriteMethod();
    if (setter == null)
      throw new JspException("Property '" + property + "' of " + bean.getClass().getName() + " is read-only");
    Class type = descriptor.getPropertyType();
    if (value instanceof String[])
    {
      String[] values = (String[]) value;
      if (values.length == 0 || values[0].length() == 0)
        return;
      if (type.isArray())
      {
        value = Array.newInstance(type.getComponentType(), values.length);
        for (int i = 0; i < values.length; i++)
          Array.set(value, i, convert(values[i], type.getComponentType()));
      }
      else
        value = convert(values[0], type);
    }
    else if (value instanceof String && type != String.class)
      value = convert((String) value, type);
    try
    {
      setter.invoke(bean, new Object[] { value });
    }
    catch (Exception e)
    {
      throw new JspException("Unable to set property '" + property + "' of " + bean.getClass().getName() + ": " + e);
    }
  }

  /** jsp:setProperty property="*": every request parameter named like a writable property. */
  public static void setProperties(Object bean, ServletRequest request) throws JspException
  {
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      PropertyDescriptor descriptor = findDescriptor(bean, name);
      if (descriptor != null && descriptor.getWriteMethod() != null)
        setProperty(bean, name, request.getParameterValues(name));
    }
  }

  /** jsp:getProperty: the property's value as a String. */
  public static String getProperty(Object bean, String property) throws JspException
  {
    Method getter = getDescriptor(bean, property).getReadMethod();
    if (getter == null)
      throw new JspException("Property '" + property + "' of " + bean.getClass().getName() + " is write-only");
    try
    {
      return String.valueOf(getter.invoke(bean, new Object[0]));
    }
    catch (Exception e)
    {
      throw new JspException("Unable to get property '" + property + "' of " + bean.getClass().getName() + ": " + e);
    }
  }

  /** jsp:param: appends name=value, URL-encoded in the given charset, to the URL's query. */
  public static String addParameter(String url, String name, String value, String charset) throws UnsupportedEncodingException
  {
    return url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncoder.encode(name, charset) + '=' + URLEncoder.encode(value, charset);
  }

  private static PropertyDescriptor getDescriptor(Object bean, String property) throws JspException
  {
    if (bean == null)
      throw new JspException("No bean found for property '" + property + "'");
    PropertyDescriptor descriptor = findDescriptor(bean, property);
    if (descriptor == null)
      throw new JspException("No property '" + property + "' in " + bean.getClass().getName());
    return descriptor;
  }

  private static PropertyDescriptor findDescriptor(Object bean, String property) throws JspException
  {
    try
    {
      PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
      for (int i = 0; i < descriptors.length; i++)
        if (descriptors[i].getName().equals(property))
          return descriptors[i];
      return null;
    }
    catch (java.beans.IntrospectionException e)
    {
      throw new JspException("Unable to introspect " + bean.getClass().getName() + ": " + e.getMessage());
    }
  }
}
