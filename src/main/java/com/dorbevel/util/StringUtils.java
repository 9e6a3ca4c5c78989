package com.dorbevel.util;

public class StringUtils
{
  public static String replace(String s, char c, String replacement)
  {
    return replace(s, String.valueOf(c), replacement);
  }

  /**
   * Replaces every occurrence of from, scanning left to right without rescanning replacements.
   */
  public static String replace(String s, String from, String to)
  {
    int pos = s.indexOf(from);
    if (pos < 0 || from.length() == 0)
      return s;

    StringBuffer result = new StringBuffer(s.length() + 16);
    int start = 0;
    while (pos >= 0)
    {
      result.append(s, start, pos).append(to);
      start = pos + from.length();
      pos = s.indexOf(from, start);
    }
    return result.append(s.substring(start)).toString();
  }

  /**
   * Shortens name to maxLength chars. The tail is replaced by a hash of the whole name, so two long
   * names with the same beginning still get different short names.
   */
  public static String getShortName(String name, int maxLength)
  {
    if (name.length() <= maxLength)
      return name;

    String hash = Integer.toString(name.hashCode() & 0x7fffffff, 36);
    if (hash.length() >= maxLength)
      return hash.substring(0, maxLength);
    return name.substring(0, maxLength - hash.length()) + hash;
  }
}
