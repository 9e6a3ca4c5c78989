package com.dorbevel.server.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses application/x-www-form-urlencoded data (a query string or a posted form) into a map whose
 * values are a String, or a String[] for a name given more than once.
 */
public class HttpQueryParser
{
  /**
   * Decodes name=value pairs separated by '&' in data[start..end), '+' as space and %XX as a byte,
   * the bytes read in the given encoding. A malformed escape or an unknown encoding throws
   * IllegalArgumentException.
   */
  public Map parseQueryString(byte[] data, int start, int end, String encoding)
  {
    Map result = new LinkedHashMap();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    String name = null;

    for (int i = start; i <= end; i++)
    {
      int b = i < end ? data[i] : '&';

      if (b == '&')
      {
        String text = decoded(buffer, encoding);

        if (name != null)
          add(result, name, text);
        else if (text.length() > 0)
          add(result, text, "");
        name = null;
      }
      else if (b == '=' && name == null)
      {
        name = decoded(buffer, encoding);
      }
      else if (b == '+')
      {
        buffer.write(' ');
      }
      else if (b == '%')
      {
        if (i + 2 >= end)
          throw new IllegalArgumentException("Bad % encoding");
        buffer.write(hex(data[i + 1]) * 16 + hex(data[i + 2]));
        i += 2;
      }
      else
      {
        buffer.write(b);
      }
    }

    return result;
  }

  /**
   * Appends the values of added to those already in target under the same names.
   */
  public static void addQueryParameters(Map target, Map added)
  {
    if (added == null)
      return;

    for (Iterator i = added.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      Object value = entry.getValue();

      if (value instanceof String[])
      {
        String[] values = (String[]) value;
        for (int j = 0; j < values.length; j++)
          add(target, (String) entry.getKey(), values[j]);
      }
      else
      {
        add(target, (String) entry.getKey(), (String) value);
      }
    }
  }

  static void add(Map map, String name, String value)
  {
    Object old = map.get(name);

    if (old == null)
    {
      map.put(name, value);
    }
    else if (old instanceof String[])
    {
      String[] oldValues = (String[]) old;
      String[] values = new String[oldValues.length + 1];
      System.arraycopy(oldValues, 0, values, 0, oldValues.length);
      values[oldValues.length] = value;
      map.put(name, values);
    }
    else
    {
      map.put(name, new String[] { (String) old, value });
    }
  }

  private static String decoded(ByteArrayOutputStream buffer, String encoding)
  {
    try
    {
      return encoding == null ? buffer.toString("ISO-8859-1") : buffer.toString(encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException("Unsupported encoding: " + encoding);
    }
    finally
    {
      buffer.reset();
    }
  }

  private static int hex(byte b)
  {
    int value = Character.digit((char) b, 16);

    if (value < 0)
      throw new IllegalArgumentException("Bad % encoding");
    return value;
  }
}
