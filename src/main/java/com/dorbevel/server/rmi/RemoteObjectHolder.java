/*
 * Holds an int address and a port as public, mutable fields.
 */
package com.dorbevel.server.rmi;

public class RemoteObjectHolder
{
  public int address;
  public int port;

  public RemoteObjectHolder (int address, int port)
  {
    this.address = address;
    this.port = port;
  }
}
