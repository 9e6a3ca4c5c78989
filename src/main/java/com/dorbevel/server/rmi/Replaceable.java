package com.dorbevel.server.rmi;

/**
 * An object that is sent as another one.
 */
public interface Replaceable
{
  public Object getReplacement();
}
