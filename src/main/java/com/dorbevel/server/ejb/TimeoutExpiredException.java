package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

/**
 * No bean instance or wrapper became free within the call timeout.
 */
public class TimeoutExpiredException extends RemoteException
{
  public TimeoutExpiredException(String message)
  {
    super(message);
  }
}
