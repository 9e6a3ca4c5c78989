package com.dorbevel.server.administration;

import java.rmi.Remote;

/**
 * Remote handle on one application-client module of an application.
 */
public interface ApplicationClientAdministrator
  extends Remote
{
}
