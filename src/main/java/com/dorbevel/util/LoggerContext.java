package com.dorbevel.util;

/**
 * The owner a logger writes for; MemoryLogger keeps it.
 */
public interface LoggerContext
{
}
