/*
 * Loads classes and resources from entries of one jar, reading each entry fully into memory
 * through getFile, which both findClass and findResource use. The jar handle is either given
 * directly or opened lazily from a file. In burst mode it stays open across reads; otherwise
 * getFile closes it after each access and the next call reopens it from the file. Resource URLs
 * carry the bytes already read, so opening them does not touch the jar again.
 */
package com.dorbevel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarClassLoader
    extends SecureClassLoader
{
  protected File file;
  protected JarFile jar;
  /**
   * Prepended as is to class paths with no separator added, so subPath "lib/" and class a.B give
   * "lib/a/B.class".
   */
  protected String subPath;
  protected boolean burstMode = true;

  public JarClassLoader(File file, String subPath, ClassLoader parent, boolean burstMode)
    throws IOException
  {
    super(parent);
    this.file = file;
    this.subPath = subPath;
    this.burstMode = burstMode;
  }

  public JarClassLoader(JarFile jar, String subPath, ClassLoader parent)
  {
    super(parent);
    this.jar = jar;
    this.subPath = subPath;
  }

  protected Class findClass(String name)
    throws ClassNotFoundException
  {

    String path;

    if (subPath == null)
    {
      path = name.replace('.', '/').concat(".class");
    }
    else
    {
      path = new StringBuffer().append(subPath).append(name.replace('.', '/').concat(".class")).toString();
    }

    // Null here covers both an absent entry and a read error.
    byte[] data = getFile(path);
    if (data == null)
      throw new ClassNotFoundException();

    return defineClass(name, data, 0, data.length);
  }

  protected URL findResource(String name)
  {

    // Resource names are looked up as given, without subPath.
    byte[] data = getFile(name);

    if (data == null)
      return null;

    try
    {
      File base = (file != null) ? file : new File(jar.getName());
      // The URL text is the jar file's URL, then '!', then the entry name, and its handler serves
      // the bytes read above.
      return new URL(null, new StringBuffer().append(base.toURL().toExternalForm()).append('!').append(name).toString(), new MemoryURLStreamHandler(data));
    }
    catch (MalformedURLException ex)
    {
      return null;
    }
  }

/**
 * Yields at most one URL, and an empty enumeration when the entry is absent.
 */
protected Enumeration findResources(String name)
  {
  URL url = findResource(name);

  if (url == null)
    return Collections.enumeration(Collections.EMPTY_LIST);

  return Collections.enumeration(Collections.singleton(url));
  }

  /**
   * Synchronized because every call shares the one jar handle and may open or close it.
   */
  public synchronized byte[] getFile(String path)
  {

    try
    {
      if (jar == null)
      {
        jar = new JarFile(file);
      }

      ZipEntry entry = jar.getEntry(path);

      byte[] retval = null;

      if (entry != null)
      {
        // The buffer is sized from the entry's recorded size, and the loop below reads until the
        // buffer is full or the stream ends.
        retval = new byte[(int) entry.getSize()];
        InputStream in = jar.getInputStream(entry);
        try
        {

        int count, lengthRead = 0;

        while((lengthRead<retval.length) && ((count = in.read(retval, lengthRead, retval.length-lengthRead)) >= 0))
          lengthRead +=count;

        }
        finally
        {
          in.close();
        }
      }
      return retval;
    }
    catch (IOException ex)
    {
      return null;
    }
    finally
    {
      // outside burst mode the jar is closed after every access
      try
      {
        // Runs after the return value is computed, so the bytes are already in memory when the jar
        // is closed.
        if (!burstMode && jar != null)
        {
          jar.close();
          jar = null;
        }
      }
      catch (IOException ex)
      {
        jar = null;
      }
    }
  }
  /**
   * Replaces the handle without closing the previous one.
   */
  public void setJar(JarFile jar)
  {
    this.jar = jar;
  }
  /**
   * Switching off closes any open jar right away; switching on only lets the next getFile keep its
   * handle open.
   */
  public synchronized void setBurstMode(boolean active)
  {
    burstMode = active;

    if (!burstMode && jar != null){
      try{
        if (!burstMode && jar != null)
        {
          jar.close();
          jar = null;
        }
      }
      catch (IOException ex)
      {
        jar = null;
      }
    }
  }
}
