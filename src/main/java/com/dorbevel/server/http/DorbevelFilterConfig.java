package com.dorbevel.server.http;

import java.io.File;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of one filter and, once created, its instance. In development mode a filter
 * whose class file changed is out of date.
 */
class DorbevelFilterConfig
  extends DorbevelWebComponentConfig
  implements FilterConfig
{
  private String name;
  Filter instance;
  File classFile;
  long classLastModified;

  public DorbevelFilterConfig(ServletContext context, Properties properties, String name, Filter instance)
  {
    super(context, properties);
    this.name = name;
    this.instance = instance;
  }

  public String getFilterName()
  {
    return name;
  }

  public boolean isUpToDate()
  {
    return classFile == null || classFile.lastModified() == classLastModified;
  }
}
