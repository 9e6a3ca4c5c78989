package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Resolves a host name with the privileges of this code. An unknown host (a checked exception,
 * which run() cannot throw) comes out as IllegalArgumentException.
 */
public class GetInetAddressPrivilegedAction
   implements PrivilegedAction
{
   private final String host;

   public GetInetAddressPrivilegedAction(String host)
   {
      this.host = host;
   }

   public Object run()
   {
      try
      {
         return InetAddress.getByName(host);
      }
      catch (UnknownHostException e)
      {
         throw new IllegalArgumentException("Unknown host: " + host);
      }
   }
}
