package com.dorbevel.net.socket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.Test;

/**
 * Two in-memory sockets (as -bench makes them) paired through a bound one, carrying bytes.
 */
public class MemorySocketImplTest
{
  @Test
  public void pairCarriesBytesBothWays() throws Exception
  {
    InetAddress localhost = InetAddress.getByName("localhost");
    final MemorySocketImpl server = new MemorySocketImpl();
    server.bind(localhost, 18080);
    final MemorySocketImpl accepted = new MemorySocketImpl();
    Thread acceptor = new Thread()
    {
      public void run()
      {
        try
        {
          server.accept(accepted);
          InputStream in = accepted.getInputStream();
          OutputStream out = accepted.getOutputStream();
          int b;
          while ((b = in.read()) >= 0)
            out.write(Character.toUpperCase((char) b));
          accepted.close();
        }
        catch (Exception e)
        {
        }
      }
    };
    acceptor.start();

    MemorySocketImpl client = new MemorySocketImpl();
    client.connect(localhost, 18080);
    client.getOutputStream().write("get /".getBytes());
    client.getOutputStream().close();
    byte[] reply = new byte[5];
    int read = 0;
    InputStream in = client.getInputStream();
    while (read < reply.length)
      read += in.read(reply, read, reply.length - read);
    assertEquals("GET /", new String(reply));
    assertEquals(-1, in.read());
    acceptor.join(5000);
    client.close();
    server.close();

    try
    {
      new MemorySocketImpl().connect(localhost, 18080);
      fail("connected to a closed socket");
    }
    catch (SocketException e)
    {
    }
  }
}
