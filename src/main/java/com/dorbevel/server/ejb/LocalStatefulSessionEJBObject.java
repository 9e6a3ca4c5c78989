/*
 * Local view of a stateful session. The first constructor draws a new id and checksum from the
 * home, and the second keeps those of a restored session. Removal goes through removeSession, and
 * identity is decided by the shared session context.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Base of the generated wrappers of the local view of a stateful session bean.
 */
public abstract class LocalStatefulSessionEJBObject
  extends StatefulSessionEJBObject
  implements EJBLocalObject
{
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, User user, StatefulSessionEJBHome home)
  {
    super(context, user, home);
  }

  public LocalStatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user, StatefulSessionEJBHome home)
  {
    super(context, id, checksum, user, home);
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome) home;
  }

  public Object getPrimaryKey()
  {
    // A session has no key, so the local view always fails here with an EJBException.
    throw new EJBException("Session beans have no primary key");
  }

  public void remove()
    throws RemoveException
  {
    removeSession();
  }

  public boolean isIdentical(EJBLocalObject object)
  {
    // Both views of one session share its context, so the local and remote wrappers of the same
    // session count as identical.
    return object == this || (object instanceof StatefulSessionEJBObject && ((StatefulSessionEJBObject) object).context == context);
  }
}
