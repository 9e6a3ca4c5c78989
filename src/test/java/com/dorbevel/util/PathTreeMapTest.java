package com.dorbevel.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PathTreeMapTest
{
  /**
   * As the namespace access control uses it: a name gets the entry of its longest root.
   */
  @Test
  public void answersTheLongestMatchingRoot()
  {
    PathTreeMap map = new PathTreeMap();
    map.put("/", "everyone");
    map.put("jdbc", "dba");
    map.put("jdbc/reports/", "reporters");

    assertEquals("reporters", map.get("jdbc/reports/monthly"));
    assertEquals("jdbc/reports/", map.getRootPath("/jdbc/reports"));
    assertEquals("dba", map.get("jdbc/orders"));
    assertEquals("everyone", map.get("jdbcx"));
    assertEquals("/", map.getRootPath("ejb/Cart"));

    map.remove("/");
    assertNull(map.get("ejb/Cart"));
    assertNull(map.getRootPath("ejb/Cart"));
  }
}
