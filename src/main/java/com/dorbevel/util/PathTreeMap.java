package com.dorbevel.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from '/'-separated paths. get(path) answers the value of the longest key that is the path
 * itself or one of its parents; "/" (or "") is the root and matches every path. Leading and
 * trailing slashes are ignored when comparing, and "a" is a parent of "a/b" but not of "ab".
 */
public class PathTreeMap
  extends HashMap
{
  public PathTreeMap()
  {
  }

  public Object get(Object path)
  {
    Object key = getRootPath(String.valueOf(path));
    return key == null ? null : super.get(key);
  }

  /**
   * The key that get(path) takes its value from, or null if no key matches.
   */
  public String getRootPath(String path)
  {
    String name = strip(path);
    String best = null;
    int bestLength = -1;

    for (Iterator i = keySet().iterator(); i.hasNext(); )
    {
      Object key = i.next();
      if (key == null)
        continue;
      String root = strip(key.toString());
      if (root.length() > bestLength && (root.length() == 0 || name.equals(root)
          || (name.startsWith(root) && name.charAt(root.length()) == '/')))
      {
        best = key.toString();
        bestLength = root.length();
      }
    }
    return best;
  }

  private static String strip(String path)
  {
    int start = 0, end = path.length();
    while (start < end && path.charAt(start) == '/')
      start++;
    while (end > start && path.charAt(end - 1) == '/')
      end--;
    return path.substring(start, end);
  }
}
