package com.dorbevel.server;

import com.dorbevel.security.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of one application (the global one or one named in server.xml); its parent
 * is the configuration of the parent application, or the server's for the global application.
 */
public abstract class ApplicationConfig
  extends XMLServerConfig
{
  protected ApplicationConfig( XMLServerConfig parent )
  {
    super( parent, null );
  }

  /**
   * Without a user manager of its own an application uses its parent application's.
   */
  public UserManager getUserManager()
  {
    UserManager manager = super.getUserManager();
    if ( manager == null && parent instanceof ApplicationConfig )
      return ( (ApplicationConfig)parent ).getUserManager();
    return manager;
  }

  /**
   * The mail sessions of the server and the parent applications, then this application's, so
   * that a later one with the same location wins when they are bound in turn.
   */
  public List getAllMailSessions()
  {
    List all = new ArrayList();
    if ( parent instanceof ApplicationConfig )
      all.addAll( ( (ApplicationConfig)parent ).getAllMailSessions() );
    else if ( parent instanceof XMLServerConfig )
      all.addAll( ( (XMLServerConfig)parent ).getMailSessions() );
    all.addAll( getMailSessions() );
    return all;
  }

  /**
   * The global application hands the data sources it read to the server configuration
   * (getDataSourceConfigs, getDataSourceConfig, and getDatabaseSchema, whose schema paths are
   * relative to the data-sources file at url). Other applications keep theirs to themselves.
   */
  protected void setServerDataSources( String url, List configs )
  {
    if ( !( parent instanceof XMLApplicationServerConfig ) )
      return;
    XMLApplicationServerConfig server = (XMLApplicationServerConfig)parent;
    synchronized ( server )
    {
      if ( server.defaultApplicationConfigReference == null || !server.defaultApplicationConfigReference.getName().equals( getName() ) )
        return;
      server.dataSourcesPath = url;
      server.dataSources = configs == null ? null : new ArrayList( configs );
    }
  }
}
