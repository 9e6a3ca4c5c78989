/*
 * Opens a TCP or TLS socket, does an HTTP POST handshake, and once the server answers 200 hands
 * out the socket's streams as a plain byte connection. All the handshake work happens in the
 * constructor: it writes the request, skips any 1xx interim replies, checks the status line and
 * skips the response headers. After that, getInputStream and getOutputStream carry the caller's
 * own data.
 */
package com.dorbevel.net.http;

import com.dorbevel.net.NetworkConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The direct ("shortcut") HTTP tunnel: one POST to the tunnel servlet (HttpTunnelServlet), after
 * whose "200" reply the HTTP connection carries the raw byte stream both ways. Needs a direct
 * connection to the web server (no HTTP proxy in between).
 */
public class HttpTunnelConnection
   implements NetworkConnection
{
   private final Socket socket;
   private final InputStream in;
   private final OutputStream out;

   public HttpTunnelConnection(InetAddress address, int port, String path, boolean secure)
      throws IOException
   {
      // TLS sockets come from the default SSL factory; either way the socket is connected to
      // address and port here.
      socket = secure ? SSLSocketFactory.getDefault().createSocket(address, port) : new Socket(address, port);
      try
      {
         out = socket.getOutputStream();
         in = new BufferedInputStream(socket.getInputStream());
         // No Content-Length or chunked encoding is sent, so everything written after this header
         // is the tunnelled stream.
         out.write(("POST " + path + " HTTP/1.1\r\nHost: " + address.getHostName() + ':' + port
                    + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
         out.flush();

         String status = readLine(in);
         while (status.matches("HTTP/\\S+ 1\\d\\d.*")) // an interim reply (100 Continue) comes first
         {
            while (readLine(in).length() > 0)
               ;
            status = readLine(in);
         }
         // "HTTP/1.1 200 OK" passes; "HTTP/1.1 403 Forbidden" or a non-HTTP line throws, with the
         // line in the message.
         if (!status.startsWith("HTTP/") || status.indexOf(' ') < 0 || !status.substring(status.indexOf(' ') + 1).startsWith("200"))
            throw new IOException("HTTP tunnel to " + address.getHostName() + ':' + port + path + " refused: " + status);
         // The header block ends at the first empty line. Skipping it leaves in at the first
         // tunnelled byte, and the buffered stream may already hold tunnel data, so callers must
         // keep reading from this same in.
         while (readLine(in).length() > 0)
            ;
      }
      catch (IOException e)
      {
         // The socket is closed on any failure, so a refused tunnel leaves no open connection
         // before the exception is rethrown.
         socket.close();
         throw e;
      }
   }

   private static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      // Reads byte by byte up to '\n', dropping every '\r', so "OK\r\n" gives "OK"; end of stream
      // before the newline is an error.
      while ((c = in.read()) != '\n')
      {
         if (c < 0)
            throw new IOException("Connection closed by the HTTP server");
         if (c != '\r')
            line.write(c);
      }
      return line.toString("ISO-8859-1");
   }

   public InputStream getInputStream() { return in; }

   public OutputStream getOutputStream() { return out; }

   public InetAddress getInetAddress() { return socket.getInetAddress(); }

   public int getPort() { return socket.getPort(); }

   public void setTimeout(int timeout) throws IOException
   {
      socket.setSoTimeout(timeout);
   }

   public void close() throws IOException
   {
      socket.close();
   }

   public String getTypeDescription() { return "http tunnel"; }

   public String toString()
   {
      return "http tunnel " + socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
   }
}
