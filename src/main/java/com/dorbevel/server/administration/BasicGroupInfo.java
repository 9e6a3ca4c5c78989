/*
 * A serializable description of a group, holding its name, description and permission triples. The
 * constructor replaces a null permission array with an empty one, so getPermissionDescriptors
 * never returns null, and toString shows only the name.
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * A group with its permissions, each given as {permission class name, name, actions}.
 */
public class BasicGroupInfo
  implements Serializable
{
  private String name;
  private String description;
  private String[][] permissionDescriptors;

  public BasicGroupInfo(String name, String description, String[][] permissionDescriptors)
  {
    this.name = name;
    this.description = description;
    this.permissionDescriptors = permissionDescriptors == null ? new String[0][3] : permissionDescriptors;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String[][] getPermissionDescriptors()
  {
    return permissionDescriptors;
  }

  public String toString()
  {
    return name;
  }
}
