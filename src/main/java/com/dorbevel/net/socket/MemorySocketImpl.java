/*
 * Simulates TCP sockets inside one JVM. bind registers a listening instance in a static map keyed
 * by address and port, and connect looks that instance up and queues the connecting instance on
 * it. accept on the listener pairs the first queued connector with the socket being accepted.
 * Pairing gives each side a one-way pipe whose read end becomes the other side's input, so the two
 * pipes form a duplex link. Closing either side closes the other and both pipes.
 */
package com.dorbevel.net.socket;

import com.dorbevel.io.LightPipedInputStream;
import com.dorbevel.io.LightPipedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemorySocketImpl extends SocketImpl
{
  /**
   * Registry of bound listeners keyed by SocketTarget; each access shown is synchronized on the
   * map itself.
   */
  private static Map sockets = new HashMap();

  /**
   * Read end of the pipe the peer writes into; it is set by the peer's setPeer, so it stays null
   * until accept pairs the sockets.
   */
  private LightPipedInputStream in;

  private OutputStream out;

  private SocketImpl trail;

  private MemorySocketImpl peer;

  /**
   * Set by close, or by a listener's close for a connector still queued; it ends the waits in
   * accept and connect.
   */
  private boolean closed;

  /**
   * Connectors waiting to be accepted, in arrival order; only bind creates it, so only bound
   * sockets have one.
   */
  private List queue;

  public void create( boolean stream )
  {
  }

  public void connect( String host, int port ) throws IOException
  {
    connect( InetAddress.getByName( host ), port );
  }

  public void connect( InetAddress inet, int port ) throws IOException
  {
    MemorySocketImpl target;
    synchronized( sockets )
    {
      // The sockets lock is released before target.connect waits to be accepted, so other
      // connects, binds and closes of bound sockets do not wait on it.
      target = (MemorySocketImpl) sockets.get( new SocketTarget( inet, port ) );
      if( target == null )
      {
        throw new SocketException( "Connection refused (no socket listening on that port)" );
      }

      address = inet;
      this.port = port;
    }
    target.connect( this );
  }

  public void bind( InetAddress host, int port ) throws IOException
  {
    SocketTarget t = new SocketTarget( InetAddress.getByName( "0.0.0.0" ), port );
    synchronized( sockets )
    {
      if( sockets.containsKey( t ) )
        throw new SocketException( "Address already in use" );
      sockets.put( t, this );

      this.address = host;
      this.port = port;
      this.localport = port;

      queue = new ArrayList();
    }
  }

  /**
   * The backlog is ignored, and the pending queue has no limit.
   */
  public void listen( int backlog ) throws IOException
  {
  }

  public void accept( SocketImpl socketImpl ) throws IOException
  {
    MemorySocketImpl accepted = (MemorySocketImpl) socketImpl;

    // queue.wait releases this lock so connect can add entries and notify; the loop rechecks
    // closed after each wake-up.
    synchronized( queue )
    {
      try
      {
        while( !closed )
        {
          if( !queue.isEmpty() )
          {
            MemorySocketImpl next = (MemorySocketImpl) queue.remove( 0 );
            synchronized( next )
            {
              // Each setPeer call builds one direction: next writes into accepted's input, and
              // accepted writes into next's input.
              next.setPeer( accepted );
              accepted.setPeer( next );

              next.notify();
              return;
            }
          }
          else
          {
            queue.wait();
          }
        }
      }
      catch( InterruptedException e )
      {
      }
    }
    // Reached when the listener is closed or the waiting thread is interrupted.
    throw new SocketException( "Socket was closed" );
  }

  /**
   * Runs on the listener: it queues the connecting socket, then blocks on that socket's monitor
   * until accept pairs it or a close marks it closed.
   */
  public void connect( MemorySocketImpl peer ) throws IOException
  {
    synchronized( queue )
    {
      if( closed )
      {
        throw new SocketException( "Connection refused (socket closed)" );
      }
      queue.add( peer );
      queue.notify();
    }
    try
    {
      synchronized( peer )
      {
        // Checking peer before waiting covers an accept that paired the sockets before this thread
        // took the monitor, so a missed notify cannot hang the loop.
        while( !peer.closed && peer.peer == null )
        {
          peer.wait();
        }
        if( peer.peer != null )
        {
          return;
        }
      }
    }
    catch( InterruptedException e )
    {
    }

    throw new SocketException( "Connection refused (socket closed)" );
  }

  public InputStream getInputStream()
  {
    return in;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  public int available() throws IOException
  {
    // Before pairing there is no pipe, so nothing is readable.
    if( in == null )
    {
      return 0;
    }
    return in.available();
  }

  public synchronized void close() throws IOException
  {
    if( closed )
    {
      return;
    }
    // Setting the flag first stops the mutual close calls from recursing, because the peer sees
    // this side already closed and does not call back.
    closed = true;

    // localport is only set by bind, so this branch runs only for listeners.
    if( localport > 0 )
    {
      synchronized( sockets )
      {
        sockets.remove( new SocketTarget( address, localport ) );
      }

      synchronized( queue )
      {
        // Each queued connector is marked closed and woken, so its connect throws instead of
        // waiting forever.
        while( !queue.isEmpty() )
        {
          MemorySocketImpl next = (MemorySocketImpl) queue.remove( 0 );
          synchronized( next )
          {
            next.closed = true;
            next.notify();
          }
        }
        // Wakes threads blocked in accept, which then see closed and throw.
        queue.notifyAll();
      }
    }

    if( peer != null && !peer.closed )
    {
      peer.close();
    }

    if( in != null )
    {
      in.close();
    }
    if( out != null )
    {
      out.close();
    }
  }

  public Object getOption( int id )
  {
    // Option id 4102 maps to the input pipe's timeout; the result is null before pairing and for
    // any other id.
    if( id == 4102 )
    {
      if( in != null )
      {
        return new Integer( (int) in.getTimeout() );
      }
    }
    return null;
  }

  public void setOption( int id, Object value )
  {
    if( id == 4102 )
    {
      if( in != null )
      {
        // Setting the option before pairing has no effect, because there is no input pipe yet.
        in.setTimeout( ((Number) value).longValue() );
      }
    }
  }

  public void setPeer( MemorySocketImpl peer ) throws IOException
  {
    this.peer = peer;

    // Each call builds a new pipe and hands its read end to the peer, so accept calls it on both
    // sockets to get both directions.
    LightPipedOutputStream pipeOut = new LightPipedOutputStream();
    out = pipeOut;
    peer.in = pipeOut.getInputStream();
  }

  public void sendUrgentData( int data )
  {
  }

  protected void connect( SocketAddress sa, int timeout ) throws IOException
  {
    // java.net.Socket connects through this variant; the timeout is not used.
    connect( ((java.net.InetSocketAddress)sa).getAddress(), ((java.net.InetSocketAddress)sa).getPort() );
  }

}
