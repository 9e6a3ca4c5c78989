/*
 * Class loader that, once the standard parent delegation of ClassLoader has failed, first defines
 * classes from byte data registered with it, then tries each context's class loader in array
 * order, then any added parent loaders, before throwing ClassNotFoundException. Each registered
 * class's bytes are defined once and then dropped from the map. Resource lookups consult only the
 * context loaders, not the added parent set.
 */
package com.dorbevel.net;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Loads some classes locally and can reverse to other classloaders for other classes
 */

public class DynamicClassLoader
   extends SecureClassLoader
{
   /**
    * Class name to pending class bytes; an entry is removed when its class is defined.
    */
   private Map classes = new HashMap();
   private Map resources;

   private Set parentLoaders;

   public DynamicClassLoaderContext[] loaders;

// Constructors------------------------------------------------------------------------------------

   public DynamicClassLoader()
   {
   }

   public DynamicClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   public DynamicClassLoader(DynamicClassLoaderContext[] loaders)
   {
      this.loaders = loaders;
   }

   public DynamicClassLoader(String className, byte[] classData, DynamicClassLoaderContext[] loaders)
   {
      classes.put(className, classData);
      this.loaders = loaders;
   }

   public void addClass(String className, ByteString classData)
   {
      classes.put(className, classData);
   }

   public void setLoaders(DynamicClassLoaderContext[] loaders)
   {
      this.loaders = loaders;
   }

   protected Class findClass(String className) throws ClassNotFoundException
   {
      ByteString data = (ByteString)classes.get(className);
      if (data != null)
      {
         // Removing the entry first means a later findClass for that name falls through to the
         // other loaders instead of defining the class a second time.
         classes.remove(className);
         return defineClass(className, data.data, data.offset, data.length);
      }

      if (loaders != null)
      {
         for(int i=0;i<loaders.length;++i)
         {
            try
            {
               // Class.forName with initialize true, so a class found here is also initialized; a
               // ClassNotFoundException just moves on to the next loader.
               return Class.forName(className, true, loaders[i].classLoader);
            }
            catch (ClassNotFoundException e){} // That was a try just go on...
         }
      }

      if (parentLoaders != null)
      {
         Iterator iterator = parentLoaders.iterator();
         while(iterator.hasNext())
         {
            try
            {
               // The parent loaders are kept in a HashSet, so they are not necessarily tried in
               // the order they were added.
               ClassLoader classLoader = (ClassLoader)iterator.next();
               return Class.forName(className, true, classLoader);
            }
            catch(ClassNotFoundException e){} // just go on
         }
      }

      throw new ClassNotFoundException(className);
   }

   public void addParentLoader(ClassLoader classLoader)
   {
      if (parentLoaders == null) parentLoaders = new HashSet();
      parentLoaders.add(classLoader);
   }

   /**
    * Finds the resources with the specified name in all loaders.
    * Returns an enumeration of the URLs found, without duplicates.
    */

   public Enumeration findResources(String name) throws IOException
   {
      // A set drops URLs reported by more than one loader; the order of the resulting enumeration
      // is unspecified.
      Set resources = new HashSet();

      if (loaders != null)
      {
         for(int i=0;i<loaders.length;++i)
         {
            Enumeration theEnum = loaders[i].classLoader.getResources(name);
            if (theEnum != null)
            {
               while(theEnum.hasMoreElements())
               {
                  resources.add(theEnum.nextElement());
               }
            }
         }
      }
      return Collections.enumeration(resources);
   }

   /**
    * Finds the resource with the specified name in the first loader that has it.
    */

   public URL findResource(String name)
   {
      if (loaders != null)
      {
         for(int i=0;i<loaders.length;++i)
         {
            // The first loader that returns a non-null URL wins.
            URL url = loaders[i].classLoader.getResource(name);
            if (url != null) return url;
         }
         return null;
      }
      return null;
   }

   public String toString()
   {
      // Arrays.toString prints "null" when no loaders are set.
      return Arrays.toString(loaders);
   }
}
