package com.dorbevel.util;

import java.io.IOException;

/**
 * Knows the length in bytes of the entries it holds.
 */
public interface LengthContainer
{
  public long getLength(String name)
    throws IOException;
}
