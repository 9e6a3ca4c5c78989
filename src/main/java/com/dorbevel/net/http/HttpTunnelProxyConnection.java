/*
 * Carries a two-way byte stream over separate HTTP POST requests. The constructor opens a session
 * with an OPEN request and keeps the id the server returns. Writes collect in a buffer and go out
 * as one SEND request on flush, and reads send POLL requests until the server returns data. Every
 * request goes through post, which writes a 9-byte header (8-byte session id plus 1 operation
 * byte) and then the data; exchange reads the reply's session id and treats -1 as the end of the
 * session. Both streams and close share the closed flag, so once any of them sees the end, reads
 * return -1 and flushes fail.
 */
package com.dorbevel.net.http;

import com.dorbevel.net.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * The proxy-safe HTTP tunnel: every piece of the byte stream travels in a complete POST request or
 * reply, so HTTP proxies (http.proxyHost) may stand in between. Talks to HttpTunnelProxyServlet.
 * Request body: long session id (0 to open one), byte operation, then the data of a SEND.
 * Reply body: long session id (-1 = the session has ended), then for a POLL the data waiting for the
 * client. The server holds a POLL open for up to POLL_TIME ms while it has nothing to send.
 */
public class HttpTunnelProxyConnection
   implements NetworkConnection
{
   public static final int OPEN = 0;
   public static final int SEND = 1;
   public static final int POLL = 2;
   public static final int CLOSE = 3;

   public static final int POLL_TIME = 15000;

   /**
    * Zero-length data for OPEN, POLL and CLOSE requests, and the first received buffer, so
    * receivedPos == received.length holds at start and the first read polls.
    */
   private static final byte[] EMPTY = new byte[0];

   private final InetAddress address;
   private final int port;
   private final URL url;
   private final long session;
   /**
    * Volatile because close and both streams set and read it from possibly different threads
    * without one common lock.
    */
   private volatile boolean closed;
   /**
    * Read timeout in ms; 0 or less lets a read keep polling without limit.
    */
   private int timeout;

   /**
    * The data of the last POLL reply; it is used up when receivedPos reaches its length.
    */
   private byte[] received = EMPTY;
   private int receivedPos;

   /**
    * Bytes written but not yet sent; its own monitor keeps writes and flush from interleaving.
    */
   private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

   private final InputStream in = new InputStream()
   {
      public int read() throws IOException
      {
         byte[] b = new byte[1];
         // Returns the byte as 0..255 so that a 0xFF byte is not mistaken for end of stream (-1).
         return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public synchronized int read(byte[] b, int off, int len) throws IOException
      {
         // A zero-length read returns at once without contacting the server.
         if (len == 0)
            return 0;
         long start = System.currentTimeMillis();
         // Loops because a POLL may come back with no data when the server had nothing to send;
         // another POLL is then sent.
         while (receivedPos == received.length)
         {
            if (closed)
               return -1;
            // Checked only between polls, so a read can overrun the timeout by one POLL: with
            // timeout 1000 and a POLL the server holds for 15000 ms, the read gives up only after
            // that POLL returns.
            if (timeout > 0 && System.currentTimeMillis() - start >= timeout)
               throw new SocketTimeoutException("Read timed out");
            byte[] data = exchange(POLL, EMPTY, 0);
            // A null reply means the server ended the session; setting closed also stops later
            // reads and flushes.
            if (data == null)
            {
               closed = true;
               return -1;
            }
            received = data;
            receivedPos = 0;
         }
         // Copies at most what is left of the current reply, e.g. 10 bytes left and len 4 copies 4
         // and leaves 6 for the next call.
         int n = Math.min(len, received.length - receivedPos);
         System.arraycopy(received, receivedPos, b, off, n);
         receivedPos += n;
         return n;
      }

      public int available()
      {
         // Counts only bytes already fetched and never contacts the server.
         return received.length - receivedPos;
      }
   };

   private final OutputStream out = new OutputStream()
   {
      public void write(int b)
      {
         synchronized (pending)
         {
            pending.write(b);
         }
      }

      public void write(byte[] b, int off, int len)
      {
         synchronized (pending)
         {
            pending.write(b, off, len);
         }
      }

      public void flush() throws IOException
      {
         synchronized (pending)
         {
            if (pending.size() == 0)
               return;
            // The buffer is reset only after a successful SEND, so when this throws, the bytes
            // stay pending.
            if (closed || exchange(SEND, pending.toByteArray(), pending.size()) == null)
               throw new IOException("HTTP tunnel closed");
            pending.reset();
         }
      }
   };

   public HttpTunnelProxyConnection(InetAddress address, int port, String path, boolean secure)
      throws IOException
   {
      this.address = address;
      this.port = port;
      url = new URL(secure ? "https" : "http", address.getHostName(), port, path);

      // Session id 0 asks the server for a new session; the reply body starts with the new id.
      HttpURLConnection http = post(0, OPEN, EMPTY, 0);
      DataInputStream reply = new DataInputStream(http.getInputStream());
      session = reply.readLong();
      reply.close();
   }

   private HttpURLConnection post(long id, int operation, byte[] data, int length) throws IOException
   {
      HttpURLConnection http = (HttpURLConnection) url.openConnection();
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setUseCaches(false);
      http.setRequestProperty("Content-Type", "application/octet-stream");
      // The body length is known in advance: 8 bytes of session id, 1 operation byte and the data,
      // so the request carries a Content-Length instead of chunked encoding.
      http.setFixedLengthStreamingMode(9 + length);
      DataOutputStream body = new DataOutputStream(http.getOutputStream());
      body.writeLong(id);
      body.writeByte(operation);
      body.write(data, 0, length);
      body.close();
      // Any status other than 200 fails the call, so a proxy's error page is never parsed as
      // tunnel data.
      if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
         throw new IOException("HTTP tunnel " + url + ": " + http.getResponseCode() + ' ' + http.getResponseMessage());
      return http;
   }

   /**
    * Returns the data of the reply, or null when the server has ended the session.
    */
   private byte[] exchange(int operation, byte[] data, int length) throws IOException
   {
      DataInputStream reply = new DataInputStream(post(session, operation, data, length).getInputStream());
      try
      {
         // Everything after the id is the data; only -1 ends the session, and any other id is not
         // compared with the session.
         return reply.readLong() == -1 ? null : reply.readAllBytes();
      }
      finally
      {
         reply.close();
      }
   }

   public InputStream getInputStream() { return in; }

   public OutputStream getOutputStream() { return out; }

   public InetAddress getInetAddress() { return address; }

   public int getPort() { return port; }

   public void setTimeout(int timeout)
   {
      // Applies to later reads; it limits only how long read keeps polling, not a single request.
      this.timeout = timeout;
   }

   public void close() throws IOException
   {
      // A second close returns without sending another request.
      if (closed)
         return;
      // Set before the CLOSE request so that reads and flushes stop even if that request throws.
      closed = true;
      exchange(CLOSE, EMPTY, 0);
   }

   public String getTypeDescription() { return "http tunnel (proxy)"; }

   public String toString()
   {
      return "http tunnel (proxy) " + url;
   }
}
