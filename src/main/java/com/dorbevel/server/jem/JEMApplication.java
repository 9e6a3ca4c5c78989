package com.dorbevel.server.jem;

import com.dorbevel.server.Application;
import com.dorbevel.server.ejb.MessageDrivenHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The JEM servers deployed in an application (as the homes of their message-driven beans) and the
 * identities they run as, by EJB module.
 */
public class JEMApplication
{
  private List servers = Collections.synchronizedList(new ArrayList());
  private Map securityIdentities = Collections.synchronizedMap(new HashMap());

  public JEMApplication(Application application)
  {
  }

  public void addDeployedJEMServer(MessageDrivenHome home)
  {
    servers.add(home);
    if(home.getJEMServerExtension() != null)
      securityIdentities.put(home.getJEMServerExtension().getEJBJARName(), home.getJEMServerExtension().getUser());
  }

  public List getDeployedJEMServers()
  {
    return servers;
  }

  /**
   * Removes the JEM servers of the EJB module.
   */
  public void removeDeployedJEMServer(String ejbJarName)
  {
    synchronized(servers)
    {
      for(Iterator i = servers.iterator(); i.hasNext(); )
      {
        MessageDrivenHome home = (MessageDrivenHome)i.next();
        if(home.getJEMServerExtension() != null && String.valueOf(ejbJarName).equals(home.getJEMServerExtension().getEJBJARName()))
          i.remove();
      }
    }
  }

  public void removeJEMSecurityIdentity(String ejbJarName)
  {
    securityIdentities.remove(ejbJarName);
  }
}
