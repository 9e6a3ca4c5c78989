package com.dorbevel.server;

/**
 * A configuration file (such as an assembly descriptor) that should be there was not found.
 */
public class ConfigFileNotFoundException
  extends InstantiationException
{
  public ConfigFileNotFoundException( String message )
  {
    super( message );
  }
}
