package com.dorbevel.server.ejb;

/**
 * Hands out primary keys for entities with automatic identity.
 */
public interface IdentityGenerator
{
  public long getNext();
}
