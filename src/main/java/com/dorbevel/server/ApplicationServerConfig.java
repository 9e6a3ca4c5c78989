/*
 * Declares what the rest of the server reads from its configuration, plus calls that add and
 * remove applications by reference and by name.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.HttpServerConfig;
import com.dorbevel.server.jms.JMSServerConfig;
import com.dorbevel.server.rmi.RMIServerConfig;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a whole application server: its applications, the configurations of its
 * HTTP, JMS and RMI servers, and its server-wide settings.
 */
public interface ApplicationServerConfig
  extends ServerConfig
{
  public ApplicationConfig getDefaultApplicationConfig() throws InstantiationException;

  /**
   * The ApplicationConfigReferences of the applications other than the global one.
   */
  public List getApplicationConfigs() throws InstantiationException;

  /**
   * The reference carries the application's name, path and auto-start setting, as read from
   * server.xml or given to its second constructor.
   */
  public void addApplicationConfigReference( ApplicationConfigReference reference );

  public void removeApplication( String name );

  public String getApplicationDirectory() throws IOException;

  /**
   * The default for an application reference with no auto-start attribute: true starts such an
   * application with the server, false loads it lazily at first use.
   */
  public boolean getAutoStartApplications();

  public long getClusterID();

  public long getTransactionTimeout();

  public long getTaskManagerGranularity();

  public long getTaskManagerInterval();

  public Map getCompilerSettings();

  public List getDataSourceConfigs();

  /**
   * ApplicationConfig.getAllMailSessions lists the server's sessions before the applications' own,
   * so an application session with the same location replaces the server's when they are bound in
   * turn.
   */
  public List getMailSessions();

  public HttpApplicationConfigContext getDefaultHttpApplicationConfig() throws InstantiationException;

  public HttpServerConfig getHttpServerConfig();

  public JMSServerConfig getJMSServerConfig() throws InstantiationException;

  public RMIServerConfig getRMIServerConfig() throws InstantiationException;

  public URL[] getLibraryURLs();

  public TransactionManagerConnectorDescriptor getTransactionManagerConnector();

  public boolean isConnectionPoolEnabled();

  public boolean isSecure();

  public void flushGlobalWebAppConfig();

  public URL getURL();
}
