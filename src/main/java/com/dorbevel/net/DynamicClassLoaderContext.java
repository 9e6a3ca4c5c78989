/*
 * Wraps a class loader built for one URL and records, for each class loaded through it, the file
 * it came from: the .class file under a file directory, otherwise the URL's file or path. flush
 * replaces the loader and clears that record, so a class must be loaded again through
 * loadDynamicClass to be tracked. The constructor calls flush, so a loader exists before first
 * use.
 */
package com.dorbevel.net;

import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import oracle.j2ee.util.URLClassLoaderAction;

/**
 * Holds a class loader for a single URL and records the files
 * the classes loaded through it came from.
 */

public class DynamicClassLoaderContext
{
   private ClassLoader parentClassLoader;
   ClassLoader classLoader;
   private URL url;
   private boolean isDirectory;
   String path;
   private Map classFiles;

// Constructors------------------------------------------------------------------------------------

   public DynamicClassLoaderContext(URL url, ClassLoader parentClassLoader)
   {
      this.url = url;
      path = url.toExternalForm();

      this.parentClassLoader = parentClassLoader;

      // A file URL whose text ends in a slash or the platform separator counts as a directory, and
      // path switches from the full URL text to the URL's file part; otherwise path stays the
      // external form.
      if ((path.endsWith("/") || path.endsWith(File.separator)) &&
          url.getProtocol().equalsIgnoreCase("file"))
      {
         // directories always end with a '/'
         isDirectory = true;

         // get the path of the file
         path = url.getFile();
      }

      path = path;

      flush();

   }

// Operations--------------------------------------------------------------------------------------

   public synchronized Class loadDynamicClass(String className) throws ClassNotFoundException
   {
      Class theClass = Class.forName(className, true, classLoader);

      File classFile = null;
      if (isDirectory)
      {
         // Example: path "/app/classes/" and class "a.b.C" give "/app/classes/a/b/C.class" where
         // the separator is '/'.
         classFile = new File(path, className.replace('.', File.separatorChar).concat(".class"));
      }
      else
      {
         // For a non-directory, a file URL maps to its file part and any other protocol to the URL
         // text.
         classFile = new File(url.getProtocol().equalsIgnoreCase("file") ? url.getFile() : path);
      }

      classFiles.put(className, classFile);

      return theClass;
   }


   public synchronized File getFile(String className)
   {
      return (File)classFiles.get(className);
   }

   public synchronized void flush()
   {
      // Runs URLClassLoaderAction for the single URL under AccessController.doPrivileged; without
      // a given parent, the loader of this class is used, its Class object cached in
      // dynamicClassLoaderContextClass after the first lookup.
      classLoader = (ClassLoader)AccessController.doPrivileged(new URLClassLoaderAction(new URL[]{url}, parentClassLoader == null ? (dynamicClassLoaderContextClass == null ? (dynamicClassLoaderContextClass = classForName("com.dorbevel.net.DynamicClassLoaderContext")) : dynamicClassLoaderContextClass).getClassLoader() : parentClassLoader));

      // Recorded files describe classes from the replaced loader, so they are discarded.
      classFiles = new HashMap();

   }

   public ClassLoader getClassLoader()
   {
      return classLoader;
   }

   public String toString()
   {
      return "[ClassLoaderContext: "+url.toString()+"]";
   }

   static Class dynamicClassLoaderContextClass;

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
         // A missing class here is turned into an unchecked error, since classForName declares no
         // checked exception.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
