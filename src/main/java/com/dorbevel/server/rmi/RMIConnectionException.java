package com.dorbevel.server.rmi;

/**
 * A call could not be sent because the connection is down.
 */
public class RMIConnectionException
  extends OrionRemoteException
{
  protected int code;

  public RMIConnectionException(String message, int code)
  {
    super(message);
    this.code = code;
  }
}
