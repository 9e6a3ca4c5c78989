package com.dorbevel.util;

import java.rmi.RemoteException;

/**
 * Receives errors and messages during long operations, possibly in a remote client.
 * Returns true to go on, false to abort (the caller then rethrows).
 */
public interface ErrorHandler
{
  public boolean handleEvent(String message, int severity)
    throws RemoteException;
}
