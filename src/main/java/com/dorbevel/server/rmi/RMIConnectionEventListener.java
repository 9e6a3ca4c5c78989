/*
 * Callbacks that receive an RMIConnectionEvent when a connection opens or closes.
 */
package com.dorbevel.server.rmi;

public interface RMIConnectionEventListener
{
  public void connected(RMIConnectionEvent event);
  public void disconnected(RMIConnectionEvent event);
}
