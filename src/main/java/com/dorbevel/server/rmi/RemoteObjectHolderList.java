/*
 * Caches a DorbevelRemote binding. getActiveBinding returns it while its invocation handler
 * reports active and drops it otherwise, returning null in every other case. The method is
 * synchronized, so the check and the clearing happen under one lock.
 */
package com.dorbevel.server.rmi;

import java.util.ArrayList;
import java.util.List;

public class RemoteObjectHolderList
{
  // not null if known
  private DorbevelRemote remote;

  private List holders = new ArrayList();

  public synchronized Object getActiveBinding (String name, RMIServer server)
  {
    if (remote != null)
    {
      if (remote.getInvocationHandler().isActive())
      {
        return remote;
      }
      else
      {
        remote = null;
      }
    }

    if (holders.isEmpty())
      return null;
    else
      return null;
  }
}
