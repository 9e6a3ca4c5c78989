package com.dorbevel.server.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.JEMServerConfig;

/**
 * The JEM server of an EJB module, made for its JEM message-driven bean and run as the given
 * user. It holds the module's jem-server-config; no events are scheduled on this server, so
 * launching its threads only marks it running.
 */
public class JEMServerExtension
{
  private MessageDrivenHome home;
  private User user;
  private String databusName;
  private String dataSourceLocation;
  private boolean running;

  public JEMServerExtension(MessageDrivenHome home, User user)
  {
    this.home = home;
    this.user = user;
    setConfig();
  }

  /**
   * Reads the module's jem-server-config; without one the databus is unnamed and the data source
   * is the module's own name.
   */
  public void setConfig()
  {
    JEMServerConfig config = home.getEJBPackage().getJEMServerConfig();

    databusName = config == null ? null : config.getDatabusName();
    dataSourceLocation = config == null || config.getDataSourceLocation() == null ? getEJBJARName() : config.getDataSourceLocation();
  }

  public void launchJEMThreads()
  {
    running = true;
  }

  public void destroy()
  {
    running = false;
  }

  public boolean isRunning()
  {
    return running;
  }

  public String getDataSourceLocation()
  {
    return dataSourceLocation;
  }

  public String getDatabusName()
  {
    return databusName;
  }

  public String getEJBJARName()
  {
    EJBPackage ejbPackage = home.getEJBPackage();

    return ejbPackage == null ? null : ejbPackage.getName();
  }

  public User getUser()
  {
    return user;
  }
}
