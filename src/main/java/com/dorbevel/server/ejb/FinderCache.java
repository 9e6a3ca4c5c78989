package com.dorbevel.server.ejb;

/**
 * One cached result of a finder with a cache-timeout. The generated subclass (see
 * FinderCacheCompilation) holds the finder arguments and compares by them, so an entry serves as
 * its own key; the home drops entries not used for cache-timeout seconds.
 */
public abstract class FinderCache
{
  public Object result;
  public long lastUsed;
}
