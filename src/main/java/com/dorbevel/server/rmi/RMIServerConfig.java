package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.ServerConfig;

import java.net.InetAddress;
import java.util.List;

/**
 * The configuration of an RMI server (rmi.xml).
 */
public interface RMIServerConfig
  extends ServerConfig
{
  /**
   * The other servers (RMIServerInfo).
   */
  public List getNodes();

  /**
   * The hosts that may connect; null for all.
   */
  public AccessRegionSet getAccessRegionSet();

  public boolean isClustered();

  public InetAddress getClusterAddress();

  public int getClusterPort();

  public long getClusterID();

  public String getClusterUsername();

  public String getClusterPassword();

  /**
   * True when the calls of one connection are run one after another on its reader thread.
   */
  public boolean getSerializeCalls();
}
