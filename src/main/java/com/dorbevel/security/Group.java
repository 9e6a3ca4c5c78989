package com.dorbevel.security;

import java.security.Permission;
import java.security.Principal;
import java.util.Set;

/**
 * A named set of permissions that users may belong to.
 */
public interface Group
  extends Principal
{
  public String getDescription();

  public void setDescription( String description );

  /**
   * The Permission objects of this group.
   */
  public Set getPermissions();

  public void addPermission( Permission permission );

  public void removePermission( Permission permission );

  public boolean hasPermission( Permission permission );
}
