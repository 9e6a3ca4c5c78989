package com.dorbevel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one instance per distinct byte string, so often repeated strings are kept once.
 */
public class ByteStringCache
{
  private Map instances = new HashMap();

  /**
   * The cached instance equal to s; s itself (copied, so later changes to its buffer do not reach
   * the cache) when there is none yet.
   */
  public synchronized ByteString getInstance(ByteString s)
  {
    ByteString instance = (ByteString) instances.get(s);
    if (instance == null)
    {
      instance = (ByteString) s.clone();
      instances.put(instance, instance);
    }
    return instance;
  }

  public synchronized void flushInstances()
  {
    instances.clear();
  }
}
