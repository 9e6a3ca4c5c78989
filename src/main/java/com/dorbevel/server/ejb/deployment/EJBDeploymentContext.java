package com.dorbevel.server.ejb.deployment;

/**
 * What a bean descriptor resolves against while it is initialized: the loader of the bean classes
 * and the other beans of the deployment (ejb-links, relationship role sources).
 */
public interface EJBDeploymentContext
{
  public ClassLoader getEJBClassLoader();

  public BeanDescriptor getBean(String name);
}
