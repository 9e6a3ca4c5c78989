package com.dorbevel.server.ejb.compilation;

/**
 * Generates the remote home of a stateful session bean compiled for its local view; each create
 * makes a session and answers its remote view.
 */
public class RemoteLocalStatefulSessionHomeWrapperCompilation extends RemoteLocalStatelessSessionHomeWrapperCompilation
{
  public RemoteLocalStatefulSessionHomeWrapperCompilation(StatefulSessionBeanCompilation bean)
  {
    super(bean, bean.home, "RemoteStatefulSessionHomeWrapper");
  }

  protected boolean isStateful()
  {
    return true;
  }
}
