/*
 * Presents the element in first and the elements in array as one list, with array shifted one
 * place so that index i above zero reads array[i-1].
 */
package com.dorbevel.util;

import java.util.AbstractList;

/**
 * AbstractList-implementation based on objects
 */
public class LazyArrayList extends AbstractList
{
  private Object       first;
  private Object[]     array;
  private int size;

  public Object get(int index)
  {
    if (index >= size)
      throw new IndexOutOfBoundsException(String.valueOf(index));

    if (index == 0)
      return first;

    return array[index-1];
  }

  public int size()
  {
    return size;
  }
}
