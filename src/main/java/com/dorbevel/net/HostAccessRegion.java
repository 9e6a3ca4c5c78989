/*
 * Access region that matches hosts by host-name suffix on a label boundary. An address is
 * reverse-resolved to a name before matching, and equality and hash use only the host text,
 * ignoring the allow flag.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.w3c.dom.Node;

/**
 * An access region that matches hosts by the end of their host name
 */

public class HostAccessRegion
   extends AccessRegion
   implements XMLizable
{
   private String host;

// Constructors--------------------------------------------------------------------------------

   public HostAccessRegion(Node tag)
      throws InstantiationException
   {
      // The mode attribute goes to the superclass, which rejects values other than allow and deny.
      super(XMLUtils.getNodeAttribute(tag, "mode"));
      host = XMLUtils.getNodeAttribute(tag, "domain");
      XMLUtils.getNodeAttribute(tag, "netmask");
      if (host == null) throw new InstantiationException("No 'domain' attribute specified in <host-access> tag");
   }

   public HostAccessRegion(String host, boolean allow)
   {
      super(allow);
      this.host = host;
   }

// Operations----------------------------------------------------------------------------------

   public boolean implies(InetAddress ip)
   {
      return implies(ip.getHostName());
   }

   public boolean implies(String host)
   {
      // With pattern "b.c": "a.b.c" matches because a dot precedes the suffix, "b.c" matches at
      // start 0, and "xb.c" fails; a pattern starting with a dot, or an empty one, matches any
      // name ending in it.
      if (host == null || !host.endsWith(this.host)) return false;

      int start = host.length() - this.host.length();
      return start == 0 || this.host.length() == 0 || this.host.charAt(0) == '.' ||
         host.charAt(start - 1) == '.';
   }

   public boolean equals(Object o)
   {
      if (!(o instanceof HostAccessRegion)) return false;
      HostAccessRegion difAccessRegion = (HostAccessRegion) o;

      return host.equals(difAccessRegion.host);
   }

   public int hashCode() { return host.hashCode(); }

   public String getName() { return host; }

   public void setName(String name) { host = name; }

// XMLizable overrides-------------------------------------------------------------------------

   public void writeXML(PrintWriter printWriter, String nestString)
   {
      // The host is passed through XMLUtils.encode; HostAccessRegion(Node) reads the same mode and
      // domain attributes back.
      printWriter.println(nestString+"<host-access mode=\""+ (allow?"allow":"deny")
         +"\" domain=\""+XMLUtils.encode(host)+"\" />");
   }

}
