/*
 * Builds access region sets from "allow a/b, deny c" strings and from an access-mask XML element.
 * It checks that the first matching region decides, that malformed regions are dropped, that
 * address and host regions match, and that an over-long netmask is rejected.
 */
package com.dorbevel.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Access masks as rmi.xml / web-site files and the "allow a/b, deny c" strings give them.
 */
public class AccessRegionSetTest
{
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  @Test
  public void acceptsAndRefusesAddresses() throws Exception
  {
    // the first matching region decides; a malformed region is skipped
    AccessRegionSet set = AccessRegionSet.getSet("allow 127.0.0.999/8, deny 127.0.0.1/32, allow 127.0.0.1/8", true);
    // Two regions remain because the 999 octet makes the first one unusable.
    assertEquals(2, set.size());
    // The deny region comes before the allow region, so the allow region never gets to decide for
    // loopback.
    assertFalse(set.allow(LOOPBACK));

    set = AccessRegionSet.getSet("allow 127.0.0.1/8", false);
    assertTrue(set.allow(LOOPBACK));
    // The zero address matches no region, so with false as the second argument the answer is no.
    assertFalse(set.allow(NetUtils.ZERO_ADDRESS));

    String xml = "<access-mask default=\"deny\">"
      + "<ip-access mode=\"allow\" ip=\"127.0.0.1\" netmask=\"255.255.255.255\"/>"
      + "<host-access mode=\"deny\" domain=\"localhost\"/></access-mask>";
    Node tag = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    set = AccessRegionSet.getSet(tag);
    assertTrue(set.allow(LOOPBACK));
    assertFalse(((AccessRegion) set.get(0)).implies(NetUtils.ZERO_ADDRESS));
    assertTrue(((AccessRegion) set.get(1)).implies("localhost"));
    // "notlocalhost" ends with "localhost" yet does not match, so the domain is not matched as a
    // bare suffix.
    assertFalse(((AccessRegion) set.get(1)).implies("notlocalhost"));

    try
    {
      // A prefix of 33 bits exceeds the 32 bits of an IPv4 address.
      new IPAccessRegion("127.0.0.1", "33", true);
      fail("accepted a 33 bit netmask");
    }
    catch (IllegalArgumentException e)
    {
    }
  }
}
