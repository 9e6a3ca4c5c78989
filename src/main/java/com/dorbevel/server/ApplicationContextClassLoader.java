package com.dorbevel.server;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * The context class loader of threads working for an application. It stays the same object for
 * the life of the application and always loads through the application's current beans class
 * loader, so code that captured it keeps seeing the application's classes after a redeployment.
 */
public class ApplicationContextClassLoader
  extends ClassLoader
{
  private Application application;

  public ApplicationContextClassLoader(Application application)
  {
    super(application.getServer() == null ? null : application.getServer().getLibraryClassLoader());
    this.application = application;
  }

  protected Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    ClassLoader loader = application.getBeansClassLoader();

    if (loader == null || loader == this)
      return super.loadClass(name, resolve);
    return loader.loadClass(name);
  }

  public URL getResource(String name)
  {
    ClassLoader loader = application.getBeansClassLoader();

    return loader == null || loader == this ? super.getResource(name) : loader.getResource(name);
  }

  public Enumeration getResources(String name)
    throws IOException
  {
    ClassLoader loader = application.getBeansClassLoader();

    return loader == null || loader == this ? super.getResources(name) : loader.getResources(name);
  }

  public String toString()
  {
    return "[ApplicationContextClassLoader: " + application.getName() + "]";
  }
}
