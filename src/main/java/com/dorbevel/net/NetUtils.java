package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network constants.
 */
public class NetUtils
{
   /**
    * The wildcard address 0.0.0.0: listen on all interfaces.
    */
   public static final InetAddress ZERO_ADDRESS;

   static
   {
      try
      {
         ZERO_ADDRESS = InetAddress.getByAddress(new byte[4]);
      }
      catch (UnknownHostException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }
}
