package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte connection to a remote party (a socket, an HTTP tunnel).
 */
public interface NetworkConnection
   extends AddressContainer
{
   public InputStream getInputStream() throws IOException;

   public OutputStream getOutputStream() throws IOException;

   /**
    * The remote port.
    */
   public int getPort();

   /**
    * Read timeout in milliseconds, 0 = none.
    */
   public void setTimeout(int timeout) throws IOException;

   public void close() throws IOException;

   /**
    * A short name of the kind of connection, e.g. "socket".
    */
   public String getTypeDescription();
}
