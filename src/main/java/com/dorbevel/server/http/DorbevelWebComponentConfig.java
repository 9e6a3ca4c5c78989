/*
 * Holds the servlet context and init parameters that servlet and filter configurations share,
 * answering parameter lookups straight from the Properties.
 */
package com.dorbevel.server.http;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * What servlets and filters share in their configuration: the context and the init parameters.
 */
class DorbevelWebComponentConfig
{
  protected ServletContext context;
  protected Properties properties;

  public DorbevelWebComponentConfig(ServletContext context, Properties properties)
  {
    this.context = context;
    // A null set becomes empty, so lookups return null and the name enumeration is empty instead
    // of failing.
    this.properties = properties == null ? new Properties() : properties;
  }

  public String getInitParameter(String name)
  {
    return properties.getProperty(name);
  }

  public Enumeration getInitParameterNames()
  {
    return properties.propertyNames();
  }

  public ServletContext getServletContext()
  {
    return context;
  }
}
