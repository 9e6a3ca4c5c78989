/*
 * Bridges the container's suffixed entry points to the standard local-object methods a generated
 * subclass implements: getPrimaryKey_X, isIdentical_Y and remove_X forward to getPrimaryKey,
 * isIdentical and remove, and both home getters return getMyHome.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Base of the generated local entity wrappers that are pooled per key (every locking mode but 4),
 * the counterpart of RemoteDBEntityEJBObject.
 */
public abstract class LocalDBEntityEJBObject extends DBEntityEJBObject
  implements EJBLocalObject
{
  public LocalDBEntityEJBObject(DorbevelEntityContext context, boolean useCache)
  {
    super(context, useCache, false);
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return getMyHome();
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome)getEJBHome_X();
  }

  public abstract boolean isIdentical(EJBLocalObject obj);

  /**
   * Any exception thrown by the cast or by isIdentical gives false, so a remote wrapper never
   * matches.
   */
  public boolean isIdentical_Y(AbstractEJBObject obj)
  {
    try
    {
      return isIdentical((EJBLocalObject)obj);
    }
    catch(Exception e)
    {
      return false;
    }
  }

  public abstract Object getPrimaryKey();

  /**
   * DorbevelEntityContext.getPrimaryKey reads the key through this method.
   */
  public Object getPrimaryKey_X()
  {
    return getPrimaryKey();
  }

  public abstract void remove()
    throws RemoveException;

  public void remove_X()
    throws RemoveException
  {
    remove();
  }
}
