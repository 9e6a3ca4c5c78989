/*
 * Base type for a region of addresses that either grants or refuses access, as fixed by the final
 * allow flag. Subclasses supply matching against an InetAddress and a name; the host-name, int and
 * byte-array forms each turn their input into an InetAddress and delegate to that method. A
 * resolution failure in those forms counts as no match.
 */
package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Describes an ip or dns region that is allowed or denied from a given service
 */

public abstract class AccessRegion
{
   public final boolean allow;

// Constructors--------------------------------------------------------------------------------

   public AccessRegion(String allowText)
      throws InstantiationException
   {
      // A null mode means allow; any text other than exactly "allow" or "deny", case-sensitive, is
      // rejected.
      if (allowText != null)
      {
         if (allowText.equals("allow")) allow = true;
         else if (allowText.equals("deny")) allow = false;
         else throw new InstantiationException("Illegal mode value: '"+allowText+"', legal values are allow and deny.");
      }
      else
      {
         allow = true;
      }
   }

   public AccessRegion(boolean allow)
   {
      this.allow = allow;
   }

// Operations----------------------------------------------------------------------------------

   public abstract boolean implies(InetAddress address);

   public boolean implies(String hostname)
   {
      try
      {
         return implies(InetAddress.getByName(hostname));
      }
      catch (UnknownHostException e)
      {
         return false;
      }
   }

   public boolean implies(int ip)
   {
      try
      {
         return implies(InetAddress.getByName(new StringBuffer()
            .append(String.valueOf((ip >> 24) & 0xff)).append('.')
            .append((ip >> 16) & 0xff).append('.')
            .append((ip >> 8) & 0xff).append('.')
            .append(ip & 0xff).toString()));
      }
      catch (UnknownHostException e)
      {
         return false;
      }
   }

   public boolean implies(byte[] ipPart)
   {
      try
      {
         // Reads only the first four bytes, masked to unsigned; an array shorter than four throws
         // ArrayIndexOutOfBoundsException.
         return implies(InetAddress.getByName(new StringBuffer()
            .append(String.valueOf(ipPart[0] & 0xff)).append('.')
            .append(ipPart[1] & 0xff).append('.')
            .append(ipPart[2] & 0xff).append('.')
            .append(ipPart[3] & 0xff).toString()));
      }
      catch (UnknownHostException e)
      {
         return false;
      }
   }

   public abstract String getName();
   public abstract void setName(String name);

   /**
    * Defaults: the description is empty and the setter ignores its argument.
    */
   public String getScopeDescription() { return ""; }

   public void setScopeDescription(String description) { }

}
