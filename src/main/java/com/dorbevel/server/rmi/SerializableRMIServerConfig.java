/*
 * Abstract RMIServerConfig that keeps node, access-region, cluster and call-serialisation settings
 * in private fields with read-only getters. Nothing in this class assigns those fields, so they
 * keep their defaults unless a subclass sets them. Subclasses supply the address, port, logging,
 * user managers and the store, create, update and invalidate lifecycle.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public abstract class SerializableRMIServerConfig
  implements RMIServerConfig
{
  private List nodes;
  private AccessRegionSet accessRegionSet;
  private boolean clustered;
  private InetAddress clusterAddress;
  private int clusterPort;
  private int clusterID;
  private String clusterUsername;
  private String clusterPassword;
  private boolean serializeCalls;

  public List getNodes()
  {
    // A missing node list is reported as the immutable empty list, so callers can iterate without
    // a null check but cannot add to the result.
    if (nodes == null) return Collections.EMPTY_LIST;
    else return nodes;
  }

  public AccessRegionSet getAccessRegionSet()
  {
    return accessRegionSet;
  }

  public boolean isClustered()
  {
    return clustered;
  }

  public InetAddress getClusterAddress()
  {
    return clusterAddress;
  }

  public int getClusterPort()
  {
    return clusterPort;
  }

  /**
   * The int field is widened to the long return type.
   */
  public long getClusterID()
  {
    return clusterID;
  }

  public String getClusterUsername()
  {
    return clusterUsername;
  }

  public String getClusterPassword()
  {
    return clusterPassword;
  }

  public boolean getSerializeCalls()
  {
    return serializeCalls;
  }

  public abstract long getTaskManagerInterval ();
  public abstract void setAddress (InetAddress address);
  public abstract void setPort (int port);
  public abstract boolean isJAZNMode ();
  public abstract String getServerSocketFactory ();
  public abstract UserManager getUserManager();
  public abstract void setLogMails (List logMails);
  public abstract void setLogPaths (List logPaths);
  public abstract List getLogMails();
  public abstract List getLogPaths();
  public abstract List getUserManagers();
  public abstract String getName ();
  public abstract Logger getLogger ();
  public abstract int getPort();
  public abstract InetAddress getAddress ()throws InstantiationException;
  public abstract boolean isDevelopment();
  public abstract void store () throws IOException;
  public abstract void create (URL url) throws IOException;
  public abstract void invalidate();
  public abstract void update () throws InstantiationException;
  public abstract boolean isUpdated();
}
