package com.dorbevel.server.ejb;

import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The context of a stateful session bean instance; attributes are stored and restored with the
 * session.
 */
public class StatefulSessionContext
  extends AbstractEJBContext
  implements SessionContext
{
  public SessionBean object;
  public Hashtable attributes = new Hashtable();
}
