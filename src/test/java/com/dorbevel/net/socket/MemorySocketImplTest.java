/*
 * Exercises in-memory sockets in which a listener bound to a host and port pairs an accept with a
 * connect. The first test echoes bytes uppercased and checks end-of-stream and refusal after
 * close. The other two use a helper that parks an accept or connect on a daemon thread, then check
 * that closing the listener ends the wait with a SocketException. Each test binds its own port so
 * the tests do not meet.
 */
package com.dorbevel.net.socket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.Callable;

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
    // The accepted side uppercases each byte until the client's output closes, then closes.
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
    // Closing only the output ends the echo loop while the client can still read the reply.
    client.getOutputStream().close();
    byte[] reply = new byte[5];
    int read = 0;
    InputStream in = client.getInputStream();
    // A read may return fewer bytes than asked, so this loops until all 5 have arrived.
    while (read < reply.length)
      read += in.read(reply, read, reply.length - read);
    assertEquals("GET /", new String(reply));
    // End of stream shows once the accepted side has closed.
    assertEquals(-1, in.read());
    acceptor.join(5000);
    client.close();
    server.close();

    try
    {
      // Once the listener is closed, a connect to its port is refused rather than left waiting.
      new MemorySocketImpl().connect(localhost, 18080);
      fail("connected to a closed socket");
    }
    catch (SocketException e)
    {
    }
  }

  /** Runs the action on a daemon thread and waits until it blocks or ends. */
  private static Thread blocked(final Callable action, final Object[] outcome) throws Exception
  {
    Thread thread = new Thread()
    {
      public void run()
      {
        try
        {
          outcome[0] = action.call();
        }
        catch (Exception e)
        {
          outcome[0] = e;
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    // Polls for at most 500 × 10 ms = 5 s, stopping as soon as the thread is blocked, waiting or
    // finished.
    for (int i = 0; i < 500 && (thread.getState() == Thread.State.NEW || thread.getState() == Thread.State.RUNNABLE); i++)
      Thread.sleep(10);
    return thread;
  }

  @Test
  public void closingTheListenerEndsAWaitingAccept() throws Exception
  {
    final MemorySocketImpl server = new MemorySocketImpl();
    server.bind(InetAddress.getByName("localhost"), 18081);
    Object[] outcome = new Object[1];
    // The accept must end with an exception once the listener closes.
    Thread acceptor = blocked(() -> { server.accept(new MemorySocketImpl()); return null; }, outcome);
    server.close();
    acceptor.join(5000);
    assertTrue(outcome[0] instanceof SocketException);
  }

  @Test
  public void closingTheListenerRefusesAWaitingConnect() throws Exception
  {
    final InetAddress localhost = InetAddress.getByName("localhost");
    final MemorySocketImpl server = new MemorySocketImpl();
    server.bind(localhost, 18082);
    Object[] outcome = new Object[1], closed = new Object[1];
    Thread connector = blocked(() -> { new MemorySocketImpl().connect(localhost, 18082); return null; }, outcome);
    // close runs on its own thread so that a close that hangs would only fail the check, not stall
    // the test. closed[0] is "closed" only if close returned within 5 s.
    blocked(() -> { server.close(); return "closed"; }, closed).join(5000);
    // The result is read before the interrupt so that it reflects close alone.
    Object result = closed[0];
    // a connector still waiting would keep every bind and connect of the VM waiting
    connector.interrupt();
    assertEquals("closed", result);
    connector.join(5000);
    // The connector must have been refused with a SocketException, not ended by the interrupt.
    assertTrue(outcome[0] instanceof SocketException);
  }
}
