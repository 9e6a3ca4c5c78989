/*
 * Checked exception that UserManager.createUser declares; it carries only a message.
 */
package com.dorbevel.security;

public class UserAlreadyExistsException
  extends Exception
{
  public UserAlreadyExistsException( String message )
  {
    super( message );
  }
}
