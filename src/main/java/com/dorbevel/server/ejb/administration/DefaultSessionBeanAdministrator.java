package com.dorbevel.server.ejb.administration;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.rmi.Remote;

/**
 * Administrator of a deployed session bean: its descriptor and its home. It is handed to remote
 * administrators by reference.
 */
public class DefaultSessionBeanAdministrator
  implements Remote
{
  protected SessionBeanDescriptor descriptor;
  protected AbstractEJBHome home;

  public DefaultSessionBeanAdministrator(SessionBeanDescriptor descriptor, AbstractEJBHome home)
  {
    this.descriptor = descriptor;
    this.home = home;
  }
}
