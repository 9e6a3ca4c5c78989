/*
 * Finds classes by asking each given loader in array order and returning the first that succeeds,
 * once the usual parent delegation has failed.
 */
package com.dorbevel.util;

import java.security.SecureClassLoader;

public class MultipleClassLoader
    extends SecureClassLoader
{
  protected ClassLoader[]    loaders;

  public MultipleClassLoader(ClassLoader[] loaders)
  {
    this.loaders = loaders;
  }

  protected Class findClass(String name)
    throws ClassNotFoundException
  {
    for (int i=0; i<loaders.length; i++)
    {
      try
      {
        // Initializes the class on load; only ClassNotFoundException moves on to the next loader,
        // so other errors propagate.
        return Class.forName(name,true,loaders[i]);
      }
      catch (ClassNotFoundException ignored)
      {
        // try the next loader
      }
    }

    throw new ClassNotFoundException(name);
  }
}
