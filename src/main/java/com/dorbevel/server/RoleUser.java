package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityRole;

import java.math.BigInteger;
import java.security.Permission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A logical identity: a security role acting as a user, as in a bean's run-as identity. It may
 * shield the physical caller it stands in for, together with the component (bean wrapper) that
 * put it in place. A role user cannot log in and holds no permissions of its own; its groups
 * are the groups mapped to the role.
 */
public class RoleUser
  implements User
{
  private SecurityRole role;
  private User shieldedUser;
  private Object wrapContext;
  private String description;

  public RoleUser(SecurityRole role)
  {
    this(role, null, null);
  }

  public RoleUser(SecurityRole role, User shieldedUser, Object wrapContext)
  {
    this.role = role;
    this.shieldedUser = shieldedUser;
    this.wrapContext = wrapContext;
  }

  public SecurityRole getRole()
  {
    return role;
  }

  /**
   * The physical caller this role user stands in for, or null.
   */
  public User getShieldedUser()
  {
    return shieldedUser;
  }

  /**
   * The component that took on this identity, or null.
   */
  public Object getWrapContext()
  {
    return wrapContext;
  }

  public String getName()
  {
    return role.getName();
  }

  public boolean authenticate(String password)
  {
    return false;
  }

  public String getPassword()
  {
    return null;
  }

  public void setPassword(String password)
  {
    throw new UnsupportedOperationException("The role user " + getName() + " has no password");
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public Set getGroups()
  {
    return new HashSet(role.getGroups());
  }

  public boolean hasPermission(Permission permission)
  {
    return false;
  }

  public boolean isMemberOf(Group group)
  {
    return role.getGroups().contains(group.getName());
  }

  public void addToGroup(Group group)
  {
    if (!isMemberOf(group))
      role.addGroup(group.getName());
  }

  public void removeFromGroup(Group group)
  {
    role.getGroups().remove(group.getName());
  }

  public Locale getLocale()
  {
    return null;
  }

  public String getCertificateIssuerDN()
  {
    return null;
  }

  public BigInteger getCertificateSerial()
  {
    return null;
  }

  public String toString()
  {
    return getName();
  }
}
