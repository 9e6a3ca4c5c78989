package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * The EntityContext of one pooled bean instance. The home that created it is bound on its side
 * (remote or local); the wrappers are bound while the instance serves an entity.
 */
public class DorbevelEntityContext extends AbstractEJBContext implements EntityContext
{
  public EntityBean object;

  public DorbevelEntityContext(EntityEJBHome home, EntityBean object)
  {
    this.object = object;

    if(home.isRemote)
      remoteHome = home;
    else
      localHome = home;
  }

  /**
   * The key of the entity the instance serves; not available while ejbCreate runs, as the wrapper
   * is unbound then.
   */
  public Object getPrimaryKey()
  {
    EntityEJBObject wrapper = (EntityEJBObject)(localWrapper != null ? localWrapper : remoteWrapper);

    if(wrapper == null)
      throw new IllegalStateException("The entity has no identity yet (getPrimaryKey() called from setEntityContext or ejbCreate)");

    try
    {
      return wrapper.getPrimaryKey_X();
    }
    catch(RemoteException e)
    {
      throw new EJBException(e);
    }
  }

  /**
   * Marks the transaction rollback-only with the reason (generated O/R code after a database
   * error), through the home the context belongs to.
   */
  public void setRollbackOnly(ApplicationServerTransaction transaction, String message, Throwable t)
  {
    (localHome != null ? localHome : remoteHome).setRollbackOnly(transaction, message, t);
  }

  /**
   * The wrapper of the instance, the local one when there is one. Relationship code uses it to
   * point related beans back at this entity.
   */
  public EntityEJBObject getAnEJBObject_Local_or_Remote()
  {
    if(localWrapper == null && remoteHome != null)
      remoteHome.getTheOtherLRWrappers(this);
    if(localWrapper != null)
      return (EntityEJBObject)localWrapper;
    if(remoteWrapper != null)
      return (EntityEJBObject)remoteWrapper;

    throw new IllegalStateException("The entity has no EJB object yet (called from setEntityContext or ejbCreate)");
  }
}
