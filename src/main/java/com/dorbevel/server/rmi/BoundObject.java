package com.dorbevel.server.rmi;

/**
 * A local object sent to the other side of a connection, kept under its id until released.
 */
public class BoundObject
{
  public Object object;
  public long id;
  public long checksum;
  public RMIInterfaceType type;
}
