package com.dorbevel.security;

import java.math.BigInteger;
import java.security.Permission;
import java.security.Principal;
import java.util.Locale;
import java.util.Set;

/**
 * A user known to a UserManager.
 */
public interface User
  extends Principal
{
  public boolean authenticate( String password );

  public String getPassword();

  public void setPassword( String password );

  public String getDescription();

  public void setDescription( String description );

  /**
   * The groups of this user, as Group objects or group names.
   */
  public Set getGroups();

  public boolean hasPermission( Permission permission );

  public boolean isMemberOf( Group group );

  public void addToGroup( Group group );

  public void removeFromGroup( Group group );

  public Locale getLocale();

  public String getCertificateIssuerDN();

  public BigInteger getCertificateSerial();
}
