package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

/**
 * Base of the generated local entity homes for locking mode 4, the counterpart of
 * RemoteEntityEJBHome. A generated subclass may offer its remote view through __getRemoteHome().
 */
public abstract class LocalEntityEJBHome extends EntityEJBHome
  implements EJBLocalHome
{
  public abstract void remove(Object primaryKey)
    throws RemoveException;

  public boolean __isLocal()
  {
    return true;
  }
}
