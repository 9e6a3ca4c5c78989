/*
 * Exposes an ORMap's entries as a Set: the size comes from the map, and iteration comes from an
 * ORMapEntrySetIterator over the same map.
 */
package com.dorbevel.server.ejb;

import java.util.AbstractSet;
import java.util.Iterator;

public class ORMapEntrySet extends AbstractSet
{
  private ORMap map;

  public ORMapEntrySet (ORMap map)
  {
    this.map = map;
  }

  public Iterator iterator ()
  {
    return new ORMapEntrySetIterator (map);
  }

  public int size ()
  {
    return map.size ();
  }
}
