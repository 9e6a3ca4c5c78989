package com.dorbevel.naming;

import javax.naming.NamingException;

/**
 * A bound value that is only resolved when it is looked up.
 */
public interface DelayedBinding
{
  public Object getInstance()
  throws  NamingException;
}
