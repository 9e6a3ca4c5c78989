package com.dorbevel.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The server's default JNDI factory (java.naming.factory.initial inside the server): a new
 * InitialContext is the naming context of the application the calling thread works for.
 */
public class ApplicationInitialContextFactory
  implements InitialContextFactory
{
  public Context getInitialContext(Hashtable environment)
  {
    return new PreemptiveApplicationContext();
  }
}
