/*
 * Holds an ordered list of access regions in an array that each add or remove replaces, and
 * decides access by first match: allow walks the regions in order and returns the allow flag of
 * the first one that implies the remote address, else the allowUnknown default. Host regions are
 * tested against the reverse-resolved host name, looked up at most once per call, and all others
 * against the address packed into an int. Sets are built from a comma or space separated text,
 * from the children of an XML element or from a collection, and writeXML emits the element form
 * that getSet(Node) reads.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of access regions.
 * Access regions describe collections of ip or domain regions that are allowed to access
 * a service.
 */

public class AccessRegionSet
   extends AbstractList
   implements XMLizable
{
   /**
    * Order matters because allow stops at the first matching region.
    */
   private AccessRegion[] regions;
   /**
    * Result of allow when no region matches; false unless set.
    */
   private boolean allowUnknown;

// Constructors--------------------------------------------------------------------------------

   public AccessRegionSet()
   {
      regions = new AccessRegion[0];
   }

   public AccessRegionSet(Collection regions)
   {
      this.regions = (AccessRegion[]) regions.toArray(new AccessRegion[regions.size()]);
   }

// Operations----------------------------------------------------------------------------------

   public void setAllowUnknown(boolean allowUnknown)
   {
      this.allowUnknown = allowUnknown;
   }

   public boolean allowUnknown() { return allowUnknown; }

// List overrides------------------------------------------------------------------------------

   public boolean contains(Object object)
   {
      // Uses each region's equals, so two host regions with the same host text count as one
      // whatever their allow flags.
      for (int i=0; i<regions.length; i++)
      {
         if (regions[i].equals(object)) return true;
      }
      return false;
   }

   public boolean add(Object object)
   {
      // Returns false without adding when an equal region is present; a non-AccessRegion argument
      // throws ClassCastException at the cast.
      if (contains(object)) return false;

      AccessRegion ar = (AccessRegion) object;

      AccessRegion[] newRegions = new AccessRegion[regions.length+1];
      System.arraycopy(regions, 0, newRegions, 0, regions.length);
      newRegions[regions.length] = ar;

      regions = newRegions;

      return true;
   }

   /**
    * Inserts without a duplicate check; index must lie in 0 to size, for example index 0 on [A,B]
    * gives [X,A,B].
    */
   public void add(int index, Object object)
   {
      AccessRegion ar = (AccessRegion) object;

      AccessRegion[] newRegions = new AccessRegion[regions.length+1];
      System.arraycopy(regions, 0, newRegions, 0, index);
      System.arraycopy(regions, index, newRegions, index+1, regions.length-index);
      newRegions[index] = ar;
      regions = newRegions;
   }

   /**
    * Example: removing index 1 from [A,B,C] copies A, then C into slot 1, giving [A,C].
    */
   public Object remove(int index)
   {
      Object returnObject = regions[index];

      AccessRegion[] newRegions = new AccessRegion[regions.length-1];
      System.arraycopy(regions, 0, newRegions, 0, index);
      System.arraycopy(regions, index+1, newRegions, index, regions.length-(index+1));

      regions = newRegions;

      return returnObject;
   }

   /**
    * Checks whether this set of access regions allows remote access from a specified host.
    */

   public boolean allow(InetAddress remoteAddress)
   {
      String remoteHost = null;

      // convert the ip address into an integer that represents the ip
      byte[] ipArray = remoteAddress.getAddress();
      int ip = (((char)ipArray[0] & 0xff) << 24) +
         (((char)ipArray[1] & 0xff) << 16) +
         (((char)ipArray[2] & 0xff) << 8) +
         ((char)ipArray[3] & 0xff);


      for (int regionsI=0; regionsI<regions.length; regionsI++)
      {
         // Host regions need the name, so the reverse lookup runs on the first host region reached
         // and its result is reused for the rest.
         if ((regions[regionsI] instanceof HostAccessRegion))
         {
            // need to do reverse lookup
            if (remoteHost == null) remoteHost = remoteAddress.getHostName();

            if (regions[regionsI].implies(remoteHost)) return regions[regionsI].allow;
         }
         else if ((regions[regionsI].implies(ip)))
         {
            // matching IP region
            return regions[regionsI].allow;
         }
      }

      return allowUnknown;
   }

   public int indexOf(Object object)
   {
      for (int i=0; i<regions.length; i++)
         if (regions[i].equals(object)) return i;
      return -1;
   }

   public boolean isEmpty() { return regions.length == 0; }

   public Object get(int i)
   {
      // Indices at or past the end yield null rather than an exception; negative indices still
      // throw from the array access.
      if (i >= regions.length) return null;
      return regions[i];
   }

   public int size() { return regions.length; }

   public Object[] toArray()
   {
      // Hands out a copy, so callers cannot change the set's own array.
      return (AccessRegion[]) regions.clone();
   }

   public Object[] toArray(Object[] array)
   {
      // An array too small for the regions is replaced by a new one of the same component type and
      // exactly the set's size.
      if (array.length < regions.length)
      {
         array = (Object[]) Array.newInstance(array.getClass().getComponentType(), regions.length);
      }

      System.arraycopy(regions, 0, array, 0, regions.length);

      return array;
   }

// Static constructors-------------------------------------------------------------------------

   public static AccessRegionSet getSet(String maskDescription, boolean defaultAllow)
   {
      StringTokenizer st = new StringTokenizer(maskDescription, ", ");
      List regions = new ArrayList();

      while (st.hasMoreElements())
      {
         boolean allow = st.nextToken().equalsIgnoreCase("allow");
         if (!st.hasMoreElements())
            break;
         String name = st.nextToken();
         if (name.indexOf('/') >= 0)
         {
            String ip = name.substring(0, name.indexOf('/'));
            String mask = name.substring(name.indexOf('/') + 1, name.length());
            try
            {
               regions.add(new IPAccessRegion(ip, mask, allow));
            }
            catch (IllegalArgumentException iae)
            {
               ; // skip entries that cannot be parsed
            }
         }
         else
         {
            regions.add(new HostAccessRegion(name, allow));
         }
      }
      AccessRegionSet set = new AccessRegionSet(regions);
      set.setAllowUnknown(defaultAllow);
      return set;
   }

   public static AccessRegionSet getSet(Node tag)
      throws InstantiationException
   {
      NodeList list = tag.getChildNodes();
      List regions = new ArrayList();

      if (list != null)
      {
         for (int i=0; i<list.getLength(); i++)
         {
            Node  item = list.item(i);
            String name = item.getNodeName();

            if (name.startsWith("#")) continue; // text, comment and similar nodes are no subtags

            if (name.equals("host-access"))
            {
               regions.add(new HostAccessRegion(item));
            }
            else if (name.equals("ip-access"))
            {
               regions.add(new IPAccessRegion(item));
            }
            else throw new InstantiationException("Unknown access-mask subtag: "+name);
         }
      }

      AccessRegionSet set = new AccessRegionSet(regions);
      // A default value other than "deny" in any case, and a null from the attribute lookup,
      // leaves unknown hosts allowed.
      set.setAllowUnknown(!"deny".equalsIgnoreCase(XMLUtils.getNodeAttribute(tag, "default")));
      return set;
   }

// XMLizable overrides-------------------------------------------------------------------------

   public void writeXML(PrintWriter printWriter, String nestString)
      throws IOException
   {
      // Writes the default as allow or deny and then each region one tab deeper, the form
      // getSet(Node) parses back.
      printWriter.println(nestString+"<access-mask default=\""+(allowUnknown?"allow":"deny")+"\">");

      if (regions != null) XMLUtils.writeAll(Arrays.asList(regions), printWriter, nestString+'\t');

      printWriter.println(nestString+"</access-mask>");
   }

}
