package com.dorbevel.platform;

/***************************************
 * The generic and non-functional implementation of <code>Platform</code> that just
 * returns default values and never installs anything.
 *
 * @see Platform
 ***************************************/
public class GenericPlatform implements Platform
{
  /**
   * Tells whether this platform can install services. The generic platform always
   * returns <code>false</code>.
   *
   * @return always <code>false</code>
   */
  public boolean canInstallService()
  {
    // Callers that check this first can skip installService, which has no effect here anyway.
    return false;
  }

  /**
   * Does nothing.
   *
   * @param name parameter is ignored
   * @param displayName parameter is ignored
   * @param binaryPath parameter is ignored
   * @param startType parameter is ignored
   */
  public void installService( String name,
                              String displayName,
                              String binaryPath,
                              String startType )
  {
  }

  /**
   * Does nothing.
   *
   * @param target parameter is ignored
   * @param location parameter is ignored
   * @param name parameter is ignored
   * @param description parameter is ignored
   * @param arguments parameter is ignored
   */
  public void createShortcut( String target,
                              String location,
                              String name,
                              String description,
                              String arguments )
  {
  }
}
