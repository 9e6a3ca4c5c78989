/*
 * Gives mutual exclusion per object value. lock waits while an equal object is in the set, and
 * release removes it and wakes every waiter.
 */
package com.dorbevel.util;

import java.util.HashSet;
import java.util.Set;

public class ObjectLock
{
  private Set objects = new HashSet();

  public void lock(Object o)
    throws InterruptedException
  {
    synchronized (objects)
    {
      while (objects.contains(o))
        objects.wait();

      objects.add(o);
    }
  }

  public void release(Object o)
  {
    synchronized (objects)
    {
      objects.remove(o);
      objects.notifyAll();
    }
  }
}
