/*
 * Declares a check for whether services can be installed, an operation that installs one from a
 * name, display name, executable and start type, and one that creates a shortcut.
 */
package com.dorbevel.platform;

/***************************************
 * Operating system specific code is isolated here.
 ***************************************/

public interface Platform
{
  /**
   * Both GenericPlatform and Win32Platform return false here.
   */
  public boolean canInstallService();

  public void installService( String name,
                              String displayName,
                              String executable,
                              String startType );

  /**
   * Implementations decide what each of the five strings means; the ones shown ignore them all.
   */
  public void createShortcut( String userAlias,
                              String location,
                              String userAlias2,
                              String description,
                              String executable );
}
