/*
 * Decides whether an IPv4 address falls in a region given by an address and a netmask, both held
 * as 32-bit ints. Both constructors parse text through parseAddress and parseMask, taken from XML
 * attributes or plain strings. implies compares the masked address with the masked ip. writeXML
 * writes the region back as an <ip-access> tag in dotted form. Addresses that are not four bytes
 * never match.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * An access region that matches IPv4 addresses by ip and netmask: an address is in the region
 * when (address & netmask) == (ip & netmask). The netmask is dotted (255.255.255.0) or a bit
 * count (24); none means the single address.
 */

public class IPAccessRegion
   extends AccessRegion
   implements XMLizable
{
   private int ip;
   /**
    * All ones (-1) means every bit must match, so the region is a single address; 0 matches every
    * address.
    */
   private int mask;

// Constructors--------------------------------------------------------------------------------

   public IPAccessRegion(Node tag)
      throws InstantiationException
   {
      super(XMLUtils.getNodeAttribute(tag, "mode"));
      String ipText = XMLUtils.getNodeAttribute(tag, "ip");
      if (ipText == null) throw new InstantiationException("No 'ip' attribute specified in <ip-access> tag");
      try
      {
         ip = parseAddress(ipText);
         mask = parseMask(XMLUtils.getNodeAttribute(tag, "netmask"));
      }
      catch (IllegalArgumentException e)
      {
         // Parse errors from either attribute become InstantiationException, the only checked
         // failure this constructor declares.
         throw new InstantiationException("Invalid <ip-access> tag: "+e.getMessage());
      }
   }

   /**
    * @throws IllegalArgumentException if ip or mask is not a valid address or netmask
    */
   public IPAccessRegion(String ip, String mask, boolean allow)
   {
      super(allow);
      this.ip = parseAddress(ip);
      this.mask = parseMask(mask);
   }

// Operations----------------------------------------------------------------------------------

   private static int parseAddress(String text)
   {
      StringTokenizer st = new StringTokenizer(text.trim(), ".");
      if (st.countTokens() != 4) throw new IllegalArgumentException("Not an IP address: "+text);
      int value = 0;
      while (st.hasMoreTokens())
      {
         int part;
         try
         {
            part = Integer.parseInt(st.nextToken());
         }
         catch (NumberFormatException e)
         {
            // Non-numeric text is mapped to -1 so it fails the same range check with the same
            // message.
            part = -1;
         }
         if (part < 0 || part > 255) throw new IllegalArgumentException("Not an IP address: "+text);
         value = (value << 8) | part;
      }
      return value;
   }

   private static int parseMask(String text)
   {
      // No netmask means -1, all 32 bits set, so only ip itself matches.
      if (text == null) return -1;
      if (text.indexOf('.') >= 0) return parseAddress(text);
      int bits;
      try
      {
         bits = Integer.parseInt(text.trim());
      }
      catch (NumberFormatException e)
      {
         bits = -1;
      }
      if (bits < 0 || bits > 32) throw new IllegalArgumentException("Not a netmask: "+text);
      // 24 gives -1 << 8 = 0xFFFFFF00; 0 is special-cased because Java takes int shift distances
      // modulo 32, so -1 << 32 would stay -1.
      return bits == 0 ? 0 : -1 << (32 - bits);
   }

   private static String format(int address)
   {
      return ((address >>> 24) & 0xff)+"."+((address >>> 16) & 0xff)+"."+((address >>> 8) & 0xff)+"."+(address & 0xff);
   }

   public boolean implies(int address)
   {
      return (address & mask) == (ip & mask);
   }

   public boolean implies(InetAddress address)
   {
      byte[] bytes = address.getAddress();
      // Only 4-byte IPv4 addresses are compared; IPv6 addresses never fall in the region.
      if (bytes.length != 4) return false;
      // & 0xff undoes Java's signed bytes, so byte -64 contributes 192.
      return implies(((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
   }

   public boolean equals(Object o)
   {
      if (!(o instanceof IPAccessRegion)) return false;
      IPAccessRegion other = (IPAccessRegion) o;

      return ip == other.ip && mask == other.mask;
   }

   public int hashCode() { return ip ^ mask; }

   public String getName() { return format(ip); }

   /**
    * Replaces only the address; the mask stays as parsed.
    */
   public void setName(String name) { ip = parseAddress(name); }

// XMLizable overrides-------------------------------------------------------------------------

   public void writeXML(PrintWriter printWriter, String nestString)
   {
      printWriter.println(nestString+"<ip-access mode=\""+ (allow?"allow":"deny")
         +"\" ip=\""+format(ip)+"\" netmask=\""+format(mask)+"\" />");
   }

}
