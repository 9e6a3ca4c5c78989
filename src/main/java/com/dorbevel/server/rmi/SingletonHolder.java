package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Stands in a stream for an object the receiving side has once, by name (e.g. "UserTransaction").
 */
public class SingletonHolder
  implements Serializable
{
  private String name;

  public SingletonHolder(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
