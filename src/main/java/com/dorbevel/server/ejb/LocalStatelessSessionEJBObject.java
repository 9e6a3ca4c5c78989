package com.dorbevel.server.ejb;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Base of the generated wrappers of the local view of a stateless session bean.
 */
public abstract class LocalStatelessSessionEJBObject
  extends StatelessSessionEJBObject
  implements EJBLocalObject
{
  public LocalStatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    super(home);
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome) home;
  }

  public Object getPrimaryKey()
  {
    throw new EJBException("Session beans have no primary key");
  }

  /**
   * Nothing to do: a stateless session object is not bound to a bean instance.
   */
  public void remove()
    throws RemoveException
  {
  }

  /**
   * All objects of one stateless home are identical.
   */
  public boolean isIdentical(EJBLocalObject object)
  {
    return object == this || (object instanceof StatelessSessionEJBObject && ((StatelessSessionEJBObject) object).home == home);
  }
}
