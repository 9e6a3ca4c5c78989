/*
 * Checks ByteString as a view over a byte array: content equality and hashing for map keys, number
 * parsing, case-insensitive comparison, slicing, concatenation and decoding.
 */
package com.dorbevel.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ByteStringTest
{
  /**
   * Header values are views into the request buffer: they compare by content, parse as numbers and
   * find the session a stored id was made for.
   */
  @Test
  public void readsHeaderValuesInPlace() throws Exception
  {
    byte[] input = "Host: www.example.com:8080\r\nContent-Length: 42\r\nTransfer-Encoding: Chunked\r\nCookie: JSESSIONID=abc.node1\r\n".getBytes("ISO-8859-1");
    String text = new String(input, "ISO-8859-1");

    ByteString host = view(input, text, "Host: ", "\r");
    assertEquals("www.example.com", host.substring(0, host.indexOf(':')).toString());
    assertEquals(42, view(input, text, "Content-Length: ", "\r").getInt());
    // A value containing a non-digit parses to -1.
    assertEquals(-1, new ByteString("4x2").getInt());
    assertTrue(view(input, text, "Transfer-Encoding: ", "\r").equalsIgnoreCase(new ByteString("chunked")));

    Map sessions = new HashMap();
    sessions.put(new ByteString("abc"), "session");
    ByteString cookieId = view(input, text, "JSESSIONID=", "\r");
    // The substring up to the dot finds the entry stored under a separately made ByteString, so
    // equals and hashCode go by content.
    assertEquals("session", sessions.get(cookieId.substring(0, cookieId.indexOf('.'))));

    ByteString uri = new ByteString("/shop").concat(new ByteString("/cart.jsp"));
    assertTrue(uri.startsWith(new ByteString("/shop")) && uri.endsWith(new ByteString(".jsp")));
    assertEquals("/shop/cart.jsp", uri.toString("UTF-8"));
  }

  private static ByteString view(byte[] input, String text, String start, String end)
  {
    // ISO-8859-1 turns each byte into one char, so indexes in text are byte offsets into input;
    // the view runs from just after start up to the next end.
    int from = text.indexOf(start) + start.length();
    return new ByteString(input, from, text.indexOf(end, from) - from);
  }
}
