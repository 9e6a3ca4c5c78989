/*
 * Holds a user's name, password, description and group set in fields only, with no storage behind
 * them. Permission checks ask each group in turn, and equality and hashing use the name alone.
 */
package com.dorbevel.security;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.Permission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A user that lives only in memory, such as a remote user passed on by a web server that no user
 * manager knows. Without a password it cannot authenticate.
 */
public class MemoryUser
  implements User, Serializable
{
  private String name;
  private String password;
  private String description;
  /**
   * getGroups returns this set itself, so changes made through it change the user's membership.
   */
  private Set groups = new HashSet();

  public MemoryUser( String name, String password )
  {
    this.name = name;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  public boolean authenticate( String password )
  {
    // A null stored password makes every attempt fail, a null argument included.
    return this.password != null && this.password.equals( password );
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public Set getGroups()
  {
    return groups;
  }

  public boolean hasPermission( Permission permission )
  {
    // True as soon as any group grants the permission; a user without groups gets false.
    Iterator it = groups.iterator();
    while ( it.hasNext() )
    {
      if ( ( (Group)it.next() ).hasPermission( permission ) )
        return true;
    }
    return false;
  }

  public boolean isMemberOf( Group group )
  {
    return groups.contains( group );
  }

  public void addToGroup( Group group )
  {
    groups.add( group );
  }

  public void removeFromGroup( Group group )
  {
    groups.remove( group );
  }

  public Locale getLocale()
  {
    // No locale or certificate data is kept, so this and the two certificate getters always return
    // null.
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

  public boolean equals( Object o )
  {
    // Only the name counts: two MemoryUsers with the same name but different passwords or groups
    // are equal and share a hash code.
    return o instanceof MemoryUser && name.equals( ( (MemoryUser)o ).name );
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public String toString()
  {
    return name;
  }
}
