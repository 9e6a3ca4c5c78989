/*
 * A topic destination known only by its name, serializable, and equal to any DorbevelTopic of the
 * same name.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.Topic;

public class DorbevelTopic
  implements Topic, Serializable
{
  protected String name;

  public DorbevelTopic(String name)
  {
    this.name = name;
  }

  public String getTopicName()
  {
    return name;
  }

  public boolean equals(Object o)
  {
    // The instanceof test also matches subclasses, so a temporary topic equals a plain topic of
    // the same name.
    return o instanceof DorbevelTopic && name.equals(((DorbevelTopic) o).name);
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
