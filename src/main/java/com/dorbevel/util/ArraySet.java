package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A Set that keeps its elements in insertion order, in a list, and can insert at a position.
 */
public class ArraySet
  extends AbstractSet
{
  private List elements = new ArrayList();

  public ArraySet()
  {
  }

  public ArraySet(Collection c)
  {
    addAll(c);
  }

  public boolean add(Object o)
  {
    if (elements.contains(o))
      return false;
    return elements.add(o);
  }

  /**
   * Puts o at index; an element equal to o that the set already holds is moved there.
   * Returns false in that case.
   */
  public boolean add(int index, Object o)
  {
    boolean added = !elements.remove(o);
    elements.add(Math.min(index, elements.size()), o);
    return added;
  }

  public Iterator iterator()
  {
    return elements.iterator();
  }

  public int size()
  {
    return elements.size();
  }
}
