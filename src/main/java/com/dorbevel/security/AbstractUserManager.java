package com.dorbevel.security;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of user managers that keep users but no groups of their own: groups, the anonymous user and
 * the administrator come from the parent, and changes are stored as they are made.
 */
public abstract class AbstractUserManager
  implements UserManager
{
  protected UserManager parent;
  private Set defaultGroups = new HashSet();

  public void setParent( UserManager parent )
  {
    this.parent = parent;
  }

  public UserManager getParent()
  {
    return parent;
  }

  public User getUser( X509Certificate certificate )
  {
    return getUser( certificate.getIssuerDN().getName(), certificate.getSerialNumber() );
  }

  public User getAnonymousUser()
  {
    return parent == null ? null : parent.getAnonymousUser();
  }

  public User getAdminUser()
  {
    return parent == null ? null : parent.getAdminUser();
  }

  public Set getDefaultGroups()
  {
    return defaultGroups;
  }

  public void addDefaultGroup( String name )
  {
    defaultGroups.add( name );
  }

  public Group createGroup( String name ) throws InstantiationException
  {
    throw new UnsupportedOperationException( getClass().getName() + " does not create groups" );
  }

  public boolean remove( Group group )
  {
    throw new UnsupportedOperationException( getClass().getName() + " does not remove groups" );
  }

  public List getGroups( int start, int max )
  {
    return Collections.EMPTY_LIST;
  }

  public int getGroupCount()
  {
    return 0;
  }

  public void store() throws IOException
  {
  }
}
