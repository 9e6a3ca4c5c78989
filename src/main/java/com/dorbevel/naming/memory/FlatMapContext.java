/*
 * Implements a flat naming context whose names are keys in one map, with slash-separated names
 * treated as paths rather than as nested contexts. The map is filled lazily: lookup, bind, rebind,
 * unbind and list call load while bindings is null, and unload clears it so the next access
 * reloads. Writes go through bindInternally and, for bind, rebind and unbind, are followed by
 * save, which a subclass can override to persist the map. A lookup miss falls back to a prefix
 * scan so that a path prefix yields a subcontext, and list folds deeper names into context
 * entries.
 */
package com.dorbevel.naming.memory;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AwareSubContext;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.util.LengthContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FlatMapContext
      extends FlatContext
{
   /**
    * Name-to-object bindings; null means not yet loaded, and the accessors that load check for
    * null before using it.
    */
   protected Map bindings;

// Constructor-------------------------------------------------------------------------------------

   public FlatMapContext()
   {
   }

   public FlatMapContext(Map bindings)
   {
      this.bindings = bindings;
   }

   /**
    * Override if you need some persistency
    */

   public void save()
      throws NamingException
   {
   }

// Context implementation--------------------------------------------------------------------------

   /**
    * Looks up and returns the object associated with Name
    * Throws: NameNotFoundException,NamingException
    */

   public Object lookup(String name)
      throws NamingException
   {
      // An empty name denotes this context itself.
      if (name.length() == 0) return this;

      Object object;
      synchronized (this)
      {
         try
         {
            // Loading under the lock on this keeps two threads from each installing a fresh map;
            // an IOException from load is rewrapped as a NamingException carrying its message.
            if (bindings == null) load();
         }
         catch (IOException e)
         {
            throw new NamingException("IO error: "+e.getMessage());
         }
         object = bindings.get(name);
      }

      // A null result covers both an absent key and a key bound to null.
      if (object == null)
      {
         // may be this name refers to a directory!

         synchronized(bindings)
         {
            // Appending the slash means that for name "a", a key "a/b" matches but "ab" does not;
            // the first matching key returns a subcontext rooted at "a/".
            String directory = name + '/';
            Iterator iterator = bindings.keySet().iterator();
            while (iterator.hasNext())
            {
               if (iterator.next().toString().startsWith(directory)) return createSubcontext(directory);
            }
         }

         throw new NameNotFoundException(name);
      }

      return object;
   }


   /**
    * Binds object to name.
    * Throws: NameAlreadyBoundException,NamingException
    */

   public void bind(String name, Object object)
      throws NamingException
   {
      // The existence check in bindInternally makes bind fail with NameAlreadyBoundException when
      // the name already maps to a non-null value; save runs only after the put succeeded.
      bindInternally(name, object, true);
      save();
   }

   /**
    * Shared by bind, rebind and rename; with doCheckForExistence false an existing binding is
    * overwritten. verifyBoundValue runs before the put, so a subclass that throws from it leaves
    * the map unchanged.
    */
   protected void bindInternally(String name, Object object, boolean doCheckForExistence)
      throws NamingException
   {
      // An empty name refers to this context, which counts as already bound.
      if (name.length() == 0) throw new NameAlreadyBoundException(toString());

      synchronized(this)
      {
         try
         {
            if (bindings == null) load();
         }
         catch (IOException e)
         {
            throw new NamingException("IO error: "+e.getMessage());
         }

         if (doCheckForExistence && (bindings.get(name) != null))
            throw new NameAlreadyBoundException(name.toString());
      }

      synchronized(this)
      {
         try
         {
            if (bindings == null) load();
         }
         catch (IOException e)
         {
            throw new NamingException("IO error: "+e.getMessage());
         }

         if (doCheckForExistence && (bindings.get(name) != null))
            throw new NameAlreadyBoundException(name.toString());

         verifyBoundValue(object);

         bindings.put(name, object);
      }
   }

   /**
    * Throws: NameAlreadyBoundException,NamingException
    */

   public void rebind(String name, Object object)
      throws NamingException
   {
      // The lock on this is held while bindInternally reacquires it, which Java allows
      // reentrantly; no existence check is made, so an existing binding is replaced.
      if (name.length() == 0) throw new NameAlreadyBoundException(toString());

      synchronized (this)
      {
         try
         {
            if (bindings == null) load();
         }
         catch (IOException e)
         {
            throw new NamingException("IO error: "+e.getMessage());
         }

         bindInternally(name, object, false);
      }

      save();
   }


   /**
    * Removes name from this context.
    * Throws: NameNotFoundException,NamingException
    */

   public void unbind(String name)
      throws NamingException
   {
      synchronized (this)
      {
         try
         {
            if (bindings == null) load();
         }
         catch (IOException e)
         {
            throw new NamingException("IO error: "+e.getMessage());
         }

         // remove returns null for an absent key, reported as NameNotFoundException; the throw
         // also skips save.
         if (bindings.remove(name) == null) throw new NameNotFoundException(name);
      }

      save();
   }


   /**
    * Renames the object named by oldName to newName.
    * Throws: NamingException,NameAlreadyBoundException, NameNotFoundException
    */

   public void rename(String oldName, String newName)
      throws NamingException
   {
      // Looking up first makes a missing oldName fail before anything changes, and binding newName
      // before unbinding means a NameAlreadyBoundException leaves the old binding in place; only
      // the final unbind calls save.
      Object object = lookup(oldName);
      bindInternally(newName, object, true);
      unbind(oldName);
   }

   /**
    * Environment properties are not kept: add and remove report no previous value, and
    * getEnvironment returns a new empty table each call.
    */
   public Object addToEnvironment(String key, Object value) { return null; }

   public Object removeFromEnvironment(String key) { return null; }

   public Hashtable getEnvironment() { return new Hashtable(); }

   public void close() { }

   public Context createSubcontext(String name)
   {
      // AwareSubContext is chosen only when a subclass implements both LengthContainer and
      // LastModifiedContainer; otherwise a plain SubContext over the same prefix.
      if ((this instanceof LengthContainer) && (this instanceof LastModifiedContainer))
         return new AwareSubContext(this, name);

      return new SubContext(this, name);
   }


   /**
    * Not supported.
    */

   public void destroySubcontext(String name) { throw new UnsupportedOperationException(); }

   /**
    * Lists the names directly below name with the class names of their values;
    * deeper names are listed as contexts.
    * Throws: NamingException
    */

   public NamingEnumeration list(String name)
      throws NamingException
   {
      // The trailing slash makes "a" list only keys under "a/"; an empty name lists from the root
      // with nothing stripped.
      if ((name.length() > 0)) name += "/";

      try
      {
         if (bindings == null) load();
      }
      catch (IOException e)
      {
         throw new NamingException("IO error: "+e.getMessage());
      }

      Map directoryMap = new HashMap();

      synchronized(bindings)
      {

         Iterator iterator = bindings.entrySet().iterator();
         while (iterator.hasNext())
         {
            Map.Entry entry = (Map.Entry)iterator.next();

            String entryName = entry.getKey().toString();
            if (!entryName.startsWith(name)) continue;

            // Example: with name "a/", key "a/b/c" becomes "b/c" and is listed as "b" of type
            // javax.naming.Context, while "a/d" becomes "d" with its value's class name; repeated
            // first segments collapse into one map entry.
            entryName = entryName.substring(name.length());

            int i = entryName.indexOf('/');
            if (i < 0)
            {
               directoryMap.put(entryName, entry.getValue().getClass().getName());
            }
            else
            {
               directoryMap.put(entryName.substring(0, i), "javax.naming.Context");
            }
         }

         return new MapNamingEnumeration(directoryMap, false);
      }
   }


   /**
    * Not supported.
    */

   public NamingEnumeration listBindings(String name)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Not supported.
    */

   public Object lookupLink(String name) { throw new UnsupportedOperationException(); }

   /**
    * The next accessor that checks for null will call load again.
    */
   public void unload()
   {
      synchronized(this)
      {
         bindings = null;
      }
   }

   public void load()
      throws NamingException, IOException
   {
      // The default load starts with an empty map; a subclass overriding it may throw IOException,
      // which callers rewrap as NamingException.
      bindings = new HashMap(); // empty implementation
   }

   /**
    * Add to the binding map. Just for convenience in local access
    */

   public void addBinding(String name, Object value)
   {
      // Writes without loading, locking or saving, so bindings must already be non-null from the
      // constructor or an earlier load.
      verifyBoundValue(value);
      bindings.put(name, value);
   }

   protected void verifyBoundValue(Object object) { } // override if you have restrictions

}
