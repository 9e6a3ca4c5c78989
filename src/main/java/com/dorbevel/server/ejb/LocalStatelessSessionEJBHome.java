package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

/**
 * Base of the generated homes of the local view of a stateless session bean.
 */
public abstract class LocalStatelessSessionEJBHome
  extends StatelessSessionEJBHome
  implements EJBLocalHome
{
  public void remove(Object primaryKey)
    throws RemoveException
  {
    throw new RemoveException("cannot invoke home.remove(Object) on session beans");
  }
}
