package com.dorbevel.util;

/**
 * Equality and hashing supplied from outside the compared objects (see ExternalHashSet).
 */
public interface ExternalComparator
{
  public boolean equals(Object o1, Object o2);

  public int hashCode(Object o);
}
