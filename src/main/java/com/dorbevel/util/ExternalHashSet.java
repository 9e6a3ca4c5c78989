package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash set whose elements are compared and hashed by an ExternalComparator instead of their own
 * equals and hashCode.
 */
public class ExternalHashSet
  extends AbstractSet
{
  private ExternalComparator comparator;
  private Map elements = new HashMap();

  public ExternalHashSet(ExternalComparator comparator)
  {
    this.comparator = comparator;
  }

  private class Key
  {
    Object object;

    Key(Object object)
    {
      this.object = object;
    }

    public boolean equals(Object o)
    {
      return o instanceof Key && comparator.equals(object, ((Key) o).object);
    }

    public int hashCode()
    {
      return comparator.hashCode(object);
    }
  }

  /**
   * The element held that the comparator finds equal to o, or null.
   */
  public Object get(Object o)
  {
    return elements.get(new Key(o));
  }

  /**
   * Adds o unless an equal element is held already (that one is kept).
   */
  public boolean add(Object o)
  {
    Key key = new Key(o);
    if (elements.containsKey(key))
      return false;
    elements.put(key, o);
    return true;
  }

  public boolean remove(Object o)
  {
    return elements.remove(new Key(o)) != null;
  }

  public boolean contains(Object o)
  {
    return elements.containsKey(new Key(o));
  }

  public Iterator iterator()
  {
    return elements.values().iterator();
  }

  public int size()
  {
    return elements.size();
  }

  public void clear()
  {
    elements.clear();
  }
}
