package com.dorbevel.server;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * What a thread runs on behalf of (an application, a web application, a bean home, an application
 * client): ThreadState.contextContainer names it, and JNDI lookups resolve through it.
 */
public interface ContextContainer
{
  public Application getApplication() throws NamingException;

  /**
   * The context of the archive the component was assembled from, or null.
   */
  public Context getAssemblyContext();
}
