package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

/**
 * Base of the generated local entity homes whose wrappers are pooled per key, the counterpart of
 * RemoteDBEntityEJBHome. A generated subclass may offer its remote view through __getRemoteHome().
 */
public abstract class LocalDBEntityEJBHome extends DBEntityEJBHome
  implements EJBLocalHome
{
  public abstract void remove(Object primaryKey)
    throws RemoveException;

  /**
   * Local wrappers are used in the server only, so nothing is exported.
   */
  public void exportObject(DBEntityEJBObject object)
  {
  }

  public boolean __isLocal()
  {
    return true;
  }
}
