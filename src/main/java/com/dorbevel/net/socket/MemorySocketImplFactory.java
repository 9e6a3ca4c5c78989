package com.dorbevel.net.socket;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Makes every socket of the VM an in-memory one (see MemorySocketImpl), for benchmarks without
 * the network.
 */
public class MemorySocketImplFactory implements SocketImplFactory
{
  public SocketImpl createSocketImpl()
  {
    return new MemorySocketImpl();
  }
}
