package com.dorbevel.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the state of a web application (its sessions and their values) with the application's
 * class loader, and tells the objects read which application they belong to.
 */
public class HttpApplicationInputStream extends ObjectInputStream
{
  private HttpApplication application;

  public HttpApplicationInputStream(InputStream in, HttpApplication application)
    throws IOException
  {
    super(in);
    this.application = application;
  }

  public HttpApplication getApplication()
  {
    return application;
  }

  protected Class resolveClass(ObjectStreamClass description)
    throws IOException, ClassNotFoundException
  {
    try
    {
      return Class.forName(description.getName(), false, application.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      return super.resolveClass(description);
    }
  }
}
