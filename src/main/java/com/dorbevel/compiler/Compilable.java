package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

/**
 * A unit of Java source handed to a compiler: the fully qualified class name and its source text.
 */
public interface Compilable
{
  public String getName();

  public ByteString getSource();

  /** Releases the source text once it is no longer needed. */
  public void cleanSource();
}
