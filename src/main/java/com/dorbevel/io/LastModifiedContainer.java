package com.dorbevel.io;

import java.io.IOException;

/**
 * A container of named entries that knows when each entry last changed.
 */
public interface LastModifiedContainer
{
  long getLastModified(String name) throws IOException;

  /**
   * Returns false when the container cannot store the time.
   */
  boolean setLastModified(String name, long time) throws IOException;
}
