package com.dorbevel.util;

/**
 * A resource whose destruction reports its problems to a logger.
 */
public interface LoggingDestroyable
{
  public void destroy(Logger logger);
}
