/*
 * Configuration a Server reads at setup: its logger, its name, the ordered user-manager entries
 * for initUserManagers and the user manager already configured.
 */
package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.Config;
import com.dorbevel.util.Logger;

import java.net.InetAddress;
import java.util.List;

public interface ServerConfig
  extends Config
{
  public boolean isDevelopment();
  public InetAddress getAddress()
    throws InstantiationException;
  public int getPort();
  public Logger getLogger();
  public String getName();
  public List getUserManagers();
  public List getLogPaths();
  public List getLogMails();
  public void setPort(int port);
  public void setLogPaths(List logPaths);
  public void setLogMails(List logMails);
  /**
   * Used directly by isCallerInRole and reused for the JAZN entry.
   */
  public UserManager getUserManager();
  public String getServerSocketFactory();
  
  public boolean isJAZNMode();
}
