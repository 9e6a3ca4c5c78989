package com.dorbevel.server.ejb;

/**
 * Marks the entity homes that hand out pooled per-key wrappers (DBEntityEJBHome).
 */
public interface DummyRemote
{
}
