package com.dorbevel.server;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI factory for application clients: the initial context is the one registered for the
 * calling thread's group or the nearest of its parents.
 */
public class ApplicationClientInitialContextFactory
  implements InitialContextFactory
{
  private static Map contexts = new WeakHashMap();

  public static void setContext(ThreadGroup group, Context context)
  {
    synchronized (contexts)
    {
      if (context == null)
        contexts.remove(group);
      else
        contexts.put(group, context);
    }
  }

  public Context getInitialContext(Hashtable environment)
    throws NoInitialContextException
  {
    synchronized (contexts)
    {
      for (ThreadGroup group = Thread.currentThread().getThreadGroup(); group != null; group = group.getParent())
      {
        Context context = (Context) contexts.get(group);

        if (context != null)
          return context;
      }
    }

    throw new NoInitialContextException("Not inside an application client");
  }
}
