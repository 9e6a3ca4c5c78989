package com.dorbevel.server.ejb;

/**
 * Base of the generated stateless session wrappers: the one wrapper of a home, shared by all
 * callers. Each call borrows a bean instance from home.
 */
public abstract class StatelessSessionEJBObject
  extends AbstractEJBObject
{
  public StatelessSessionEJBHome home;

  public StatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    this.home = home;
    this.isRemote = !home.__isLocal();
    setMyHome(home);
  }

  /**
   * The wrapper for the home of a context; stateless wrappers have no id of their own.
   */
  public StatelessSessionEJBObject(StatelessSessionContext context, long id, long checksum)
  {
    this((StatelessSessionEJBHome) (context.remoteHome != null ? context.remoteHome : context.localHome));
  }
}
