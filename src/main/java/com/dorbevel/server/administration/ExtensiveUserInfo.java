package com.dorbevel.server.administration;

import java.util.HashSet;
import java.util.Set;

/**
 * A user with its password and the names of its groups, as read or written by an administrator.
 */
public class ExtensiveUserInfo
  extends BasicUserInfo
{
  private String password;
  private Set groupNames;

  public ExtensiveUserInfo(String username, String realname, String description, String password, Set groupNames)
  {
    super(username, realname, description);
    this.password = password;
    this.groupNames = groupNames == null ? new HashSet() : groupNames;
  }

  public String getPassword()
  {
    return password;
  }

  public Set getGroupNames()
  {
    return groupNames;
  }
}
