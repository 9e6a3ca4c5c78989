package com.dorbevel.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A serializable Enumeration over a copy of a collection, returned to (remote) callers of finders
 * declared to return java.util.Enumeration.
 */
public class CollectionEnumeration
  implements Enumeration, Serializable
{
  private List elements;
  private int position;

  public CollectionEnumeration(Collection c)
  {
    elements = new ArrayList(c);
  }

  public boolean hasMoreElements()
  {
    return position < elements.size();
  }

  public Object nextElement()
  {
    if (position >= elements.size())
      throw new NoSuchElementException();
    return elements.get(position++);
  }

  /**
   * The number of elements in all, read or not.
   */
  public int size()
  {
    return elements.size();
  }
}
