package com.dorbevel.server.rmi;

import com.dorbevel.util.ByteString;

/**
 * A transaction of a server as its client knows it: the id of the server that created it and its
 * global id.
 */
public class RMIClientTransaction
{
  public RMIConnection connection;
  public long serverID;
  public ByteString id;
  public boolean active;

  public RMIClientTransaction(RMIConnection connection, long serverID, ByteString id, boolean active)
  {
    this.connection = connection;
    this.serverID = serverID;
    this.id = id;
    this.active = active;
  }
}
