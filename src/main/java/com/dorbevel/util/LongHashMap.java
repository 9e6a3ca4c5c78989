package com.dorbevel.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A map with long keys.
 */
public class LongHashMap
{
  private Map map = new HashMap();

  public Object get(long key)
  {
    return map.get(Long.valueOf(key));
  }

  public Object put(long key, Object value)
  {
    return map.put(Long.valueOf(key), value);
  }

  public Object remove(long key)
  {
    return map.remove(Long.valueOf(key));
  }

  public int size()
  {
    return map.size();
  }

  public Collection values()
  {
    return map.values();
  }
}
