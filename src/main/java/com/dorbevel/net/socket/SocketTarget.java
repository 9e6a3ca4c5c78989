package com.dorbevel.net.socket;

import java.net.InetAddress;

/**
 * The key of a bound in-memory socket. Every in-memory socket listens on all addresses, so two
 * targets are equal when their ports are; the address is kept for display only.
 */
public class SocketTarget
{
  private final InetAddress address;
  private final int port;

  public SocketTarget( InetAddress address, int port )
  {
    this.address = address;
    this.port = port;
  }

  public boolean equals( Object o )
  {
    return o instanceof SocketTarget && ((SocketTarget) o).port == port;
  }

  public int hashCode()
  {
    return port;
  }

  public String toString()
  {
    return (address == null ? "*" : address.getHostAddress()) + ":" + port;
  }
}
