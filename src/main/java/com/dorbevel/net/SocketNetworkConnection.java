/*
 * Wraps an already connected Socket as a NetworkConnection, forwarding each stream, address,
 * timeout and close call straight to it. It adds getLocalAddress and a readable toString.
 */
package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A network connection over a plain socket.
 */
public class SocketNetworkConnection
   implements NetworkConnection
{
   private final Socket socket;

// Constructors--------------------------------------------------------------------------------

   public SocketNetworkConnection(Socket socket)
   {
      this.socket = socket;
   }

// NetworkConnection overrides-----------------------------------------------------------------

   public InputStream getInputStream() throws IOException { return socket.getInputStream(); }

   public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }

   public InetAddress getInetAddress() { return socket.getInetAddress(); }

   public InetAddress getLocalAddress() { return socket.getLocalAddress(); }

   public int getPort() { return socket.getPort(); }

   public void setTimeout(int timeout) throws IOException
   {
      // A blocking read that waits longer than this many milliseconds throws
      // SocketTimeoutException; 0 waits forever.
      socket.setSoTimeout(timeout);
   }

   public void close() throws IOException
   {
      socket.close();
   }

   public String getTypeDescription() { return "socket"; }

   public String toString()
   {
      // Shows the remote numeric address rather than a host name, so no name lookup is made.
      return "socket " + socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
   }
}
