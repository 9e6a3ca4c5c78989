package com.dorbevel.util;

/**
 * Switches read from system properties (-Dname=value).
 */
public class SystemUtils
{
  /**
   * "true" or "false" in any case; anything else, or no value, gives the default.
   */
  public static boolean getSystemBoolean(String name, boolean defaultValue)
  {
    String value = System.getProperty(name);
    if (value == null)
      return defaultValue;
    value = value.trim();
    if (value.equalsIgnoreCase("true"))
      return true;
    if (value.equalsIgnoreCase("false"))
      return false;
    return defaultValue;
  }

  public static int getSystemInteger(String name, int defaultValue)
  {
    String value = System.getProperty(name);
    if (value == null)
      return defaultValue;
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }
}
