/*
 * Tracks one backend host and port and whether the balancer should try it. A failed connect marks
 * the server down for RETRY_DELAY milliseconds, and a successful one clears the mark. downUntil is
 * volatile, so a mark set by one thread is seen by the others.
 */
package com.dorbevel.server.loadbalancer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * An HTTP server behind the load balancer. One that refuses a connection is left out for
 * RETRY_DELAY milliseconds.
 */
public class BackendServer
{
  static final long RETRY_DELAY = 10000;
  static final int CONNECT_TIMEOUT = 5000;

  public String host;
  public int port;
  /**
   * A millisecond time; 0 means the server is available.
   */
  private volatile long downUntil;

  public BackendServer(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public boolean isAvailable()
  {
    return System.currentTimeMillis() >= downUntil;
  }

  public Socket connect()
    throws IOException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
      downUntil = 0;
      return socket;
    }
    catch (IOException e)
    {
      // The socket is closed before the exception is rethrown. A failure at t=1000 keeps
      // isAvailable false until t=11000.
      socket.close();
      downUntil = System.currentTimeMillis() + RETRY_DELAY;
      throw e;
    }
  }

  public String toString()
  {
    return host + ":" + port;
  }
}
