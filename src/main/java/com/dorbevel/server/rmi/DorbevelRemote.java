package com.dorbevel.server.rmi;

import java.rmi.Remote;

/**
 * Implemented by every proxy of a remote object.
 */
public interface DorbevelRemote
  extends Remote
{
  public RemoteInvocationHandler getInvocationHandler();
}
