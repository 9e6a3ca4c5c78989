package com.dorbevel.server.administration;

import com.dorbevel.server.Server;

/**
 * Base of the administrators of a server.
 */
public class DefaultServerAdministrator
{
  protected Server server;

  public DefaultServerAdministrator(Server server)
  {
    this.server = server;
  }
}
