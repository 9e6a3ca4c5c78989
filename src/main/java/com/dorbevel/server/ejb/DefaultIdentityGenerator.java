package com.dorbevel.server.ejb;

/**
 * Keys for entities with automatic identity. The keys of all homes of a container come from one
 * ascending sequence that starts at the current time in microseconds, so keys stay unique across
 * restarts without a table; only a clock set back can repeat them.
 */
public class DefaultIdentityGenerator implements IdentityGenerator
{
  private final EJBContainer container;

  private static final java.util.Map lastKeys = new java.util.WeakHashMap();

  public DefaultIdentityGenerator(EJBContainer container)
  {
    this.container = container;
  }

  public long getNext()
  {
    synchronized(lastKeys)
    {
      Long last = (Long)lastKeys.get(container);
      long next = Math.max(last == null ? 0 : last.longValue() + 1, System.currentTimeMillis() * 1000);

      lastKeys.put(container, Long.valueOf(next));

      return next;
    }
  }
}
