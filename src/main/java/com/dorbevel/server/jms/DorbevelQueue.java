/*
 * Names a queue by its string alone: equals and hashCode compare only the name, so two instances
 * with the same name count as one destination.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.Queue;

public class DorbevelQueue
  implements Queue, Serializable
{
  protected String name;

  public DorbevelQueue(String name)
  {
    this.name = name;
  }

  public String getQueueName()
  {
    return name;
  }

  public boolean equals(Object o)
  {
    return o instanceof DorbevelQueue && name.equals(((DorbevelQueue) o).name);
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public String toString()
  {
    return name;
  }
}
