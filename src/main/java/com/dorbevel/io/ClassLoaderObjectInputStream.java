package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * An object stream that resolves classes with a given loader (getClassLoader, which subclasses
 * may override); with no loader it falls back to the default resolution.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
  protected ClassLoader loader;

  public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
  {
    super(in);
    this.loader = loader;
  }

  public ClassLoader getClassLoader()
  {
    return loader;
  }

  protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException
  {
    ClassLoader classLoader = getClassLoader();
    if (classLoader != null)
    {
      try
      {
        return Class.forName(description.getName(), false, classLoader);
      }
      catch (ClassNotFoundException e)
      {
        // primitive types and classes of the default loaders
      }
    }
    return super.resolveClass(description);
  }

  protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
  {
    ClassLoader classLoader = getClassLoader();
    if (classLoader == null)
      return super.resolveProxyClass(interfaces);

    Class[] classes = new Class[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
      classes[i] = Class.forName(interfaces[i], false, classLoader);
    return Proxy.getProxyClass(classLoader, classes);
  }
}
