package com.dorbevel.server.ejb.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the 1-based positions of columns in a statement or result set, in the order they are
 * asked for. A column asked for again gets its first position back, so one column listed once is
 * bound or read at the same place by every field that uses it.
 */
public class TableIteration
{
  private Map positions = new HashMap();
  private int next = 1;

  /**
   * Returns the position of the named column; a new column takes the next count positions. A null
   * name is always new.
   */
  public int getNextPos(String name, int count)
  {
    Integer position = name == null ? null : (Integer)positions.get(name.toLowerCase());

    if(position != null)
      return position.intValue();

    int result = next;
    next += count;

    if(name != null)
      positions.put(name.toLowerCase(), Integer.valueOf(result));

    return result;
  }
}
