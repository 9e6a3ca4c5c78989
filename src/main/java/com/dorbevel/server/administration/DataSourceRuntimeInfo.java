package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * The state of one data source as shown to an administrator: its connections in the cache
 * (idle) and in use. Unpooled sources report zero for both.
 */
public class DataSourceRuntimeInfo
  implements Serializable
{
  private String name;
  private int cachedConnections;
  private int usedConnections;
  private boolean pooled;

  public DataSourceRuntimeInfo(String name, int cachedConnections, int usedConnections, boolean pooled)
  {
    this.name = name;
    this.cachedConnections = cachedConnections;
    this.usedConnections = usedConnections;
    this.pooled = pooled;
  }

  public String getName()
  {
    return name;
  }

  public int getCachedConnections()
  {
    return cachedConnections;
  }

  public int getUsedConnections()
  {
    return usedConnections;
  }

  public boolean isPooled()
  {
    return pooled;
  }

  public String toString()
  {
    return name + (pooled ? " (" + usedConnections + " used, " + cachedConnections + " cached)" : "");
  }
}
