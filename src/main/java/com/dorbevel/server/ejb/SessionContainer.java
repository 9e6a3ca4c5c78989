package com.dorbevel.server.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A home holding stateful sessions, by id; the checksum guards against guessed ids.
 */
public interface SessionContainer
  extends Remote
{
  public Object getSession(long id, long checksum) throws RemoteException;
}
