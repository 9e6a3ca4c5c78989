/*
 * Implements Platform without doing anything: it reports that services cannot be installed, and
 * the install and shortcut methods ignore their arguments and return.
 */
package com.dorbevel.platform;

public class Win32Platform implements Platform
{
  public boolean canInstallService()
  {
    return false;
  }

  public void installService( String name,
                              String displayName,
                              String executable,
                              String startType )
  {
  }

  public void createShortcut( String name,
                              String location,
                              String userAlias2,
                              String description,
                              String executable )
  {
  }
}
