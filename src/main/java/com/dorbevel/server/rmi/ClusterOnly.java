package com.dorbevel.server.rmi;

import java.rmi.Remote;

/**
 * Marks a remote interface that is offered to the servers of the cluster only, not to clients.
 */
public interface ClusterOnly
  extends Remote
{
}
