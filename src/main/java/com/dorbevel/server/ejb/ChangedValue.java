package com.dorbevel.server.ejb;

/**
 * One changed slot of an O/R collection or map: an added entry has no old value, a removed one
 * has no new value (see ORCollection).
 */
public class ChangedValue
{
  public Object oldValue;
  public Object newValue;

  public ChangedValue(Object oldValue, Object newValue)
  {
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String toString()
  {
    return oldValue + " -> " + newValue;
  }
}
