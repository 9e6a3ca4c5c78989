package com.dorbevel.server.deployment;

/**
 * An EJB module of an application: the path of its jar within the application, and whether
 * its beans are only used remotely (&lt;ejb-module path="..." remote="true" /&gt; in the
 * deployment descriptor).
 */
public class EJBModule
{
  private String path;
  private boolean remote;

  public EJBModule( String path )
  {
    this.path = path;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isRemote()
  {
    return remote;
  }

  public void setRemote( boolean remote )
  {
    this.remote = remote;
  }
}
