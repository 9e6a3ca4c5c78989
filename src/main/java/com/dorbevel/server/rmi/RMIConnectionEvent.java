/*
 * Carries a connection and a message about it to RMIConnectionEventListener callbacks, which read
 * them back through the two getters.
 */
package com.dorbevel.server.rmi;

public class RMIConnectionEvent
{
  public RMIConnectionEvent(RMIConnection connection,String message)
  {
    this.connection  = connection;
    this.message     = message;
  }

  public RMIConnection getConnection()
  {
    return connection;
  }

  public String getMessage()
  {
    return message;
  }

  private RMIConnection  connection;
  private String        message;
}
