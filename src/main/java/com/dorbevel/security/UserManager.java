package com.dorbevel.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A source of users and groups. Managers are chained: a lookup that fails here goes to the parent.
 */
public interface UserManager
{
  public void init( Properties properties ) throws InstantiationException;

  public void setParent( UserManager parent );

  public UserManager getParent();

  public User getUser( String username );

  /**
   * The user whose certificate has the given issuer DN and serial number.
   */
  public User getUser( String issuerDN, BigInteger serial );

  public User getUser( X509Certificate certificate );

  public Group getGroup( String name );

  public User getAnonymousUser();

  public User getAdminUser();

  public User createUser( String username, String password ) throws InstantiationException, UserAlreadyExistsException;

  public Group createGroup( String name ) throws InstantiationException;

  public boolean remove( User user );

  public boolean remove( Group group );

  public List getUsers( int start, int max );

  public List getGroups( int start, int max );

  public int getUserCount();

  public int getGroupCount();

  /**
   * The names of the groups every user of this manager belongs to.
   */
  public Set getDefaultGroups();

  public void addDefaultGroup( String name );

  /**
   * Makes the changes since the last store permanent.
   */
  public void store() throws IOException;
}
