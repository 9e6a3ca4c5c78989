package com.dorbevel.naming;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A context that can open another context named relative to its own location, e.g. a jar named
 * in a manifest Class-Path.
 */
public interface RelativeContext
{
  public Context getRelative(String name)
  throws  NamingException;
}
