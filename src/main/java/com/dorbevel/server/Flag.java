package com.dorbevel.server;

/**
 * A boolean that a method can set for its caller, like an out parameter.
 */
public class Flag
{
  private boolean value;

  public Flag(boolean value)
  {
    this.value = value;
  }

  public void set(boolean value)
  {
    this.value = value;
  }

  public boolean get()
  {
    return value;
  }
}
