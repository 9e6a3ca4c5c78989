/*
 * A serializable holder of a user's username, real name and description for administrators, where
 * toString gives only the username, so a list of these shows users by login.
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * A user as listed to an administrator.
 */
public class BasicUserInfo
  implements Serializable
{
  private String username;
  private String realname;
  private String description;

  public BasicUserInfo(String username, String realname, String description)
  {
    this.username = username;
    this.realname = realname;
    this.description = description;
  }

  public String getUsername()
  {
    return username;
  }

  public String getRealname()
  {
    return realname;
  }

  public String getDescription()
  {
    return description;
  }

  public String toString()
  {
    return username;
  }
}
