package com.dorbevel.compiler;

/**
 * Thrown when source code cannot be generated or compiled.
 */
public class CompilationException extends Exception
{
  public CompilationException(String message)
  {
    super(message);
  }
}
