package com.dorbevel.server.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The context of a pooled stateless session bean instance.
 */
public class StatelessSessionContext
  extends AbstractEJBContext
  implements SessionContext
{
  public SessionBean object;
}
