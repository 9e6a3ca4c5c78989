package com.dorbevel.server.ejb.administration;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.rmi.Remote;

/**
 * Administrator of a deployed entity bean: its descriptor and its home. It is handed to remote
 * administrators by reference.
 */
public class DefaultEntityBeanAdministrator
  implements Remote
{
  protected EntityBeanDescriptor descriptor;
  protected AbstractEJBHome home;

  public DefaultEntityBeanAdministrator(EntityBeanDescriptor descriptor, AbstractEJBHome home)
  {
    this.descriptor = descriptor;
    this.home = home;
  }
}
