/*
 * Keeps the permissions granted to an application's code in a list and answers implies by asking
 * each one in turn; every method locks the collection, so adds and checks from different threads
 * do not interleave.
 */
package com.dorbevel.server;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The permissions granted to an application's code: a permission is implied when any of those
 * added implies it.
 */
public class ApplicationPermissionCollection
  extends PermissionCollection
{
  private List permissions = new ArrayList();

  public synchronized void add(Permission permission)
  {
    if (isReadOnly())
      throw new SecurityException("Cannot add permissions to a read-only collection");

    permissions.add(permission);
  }

  public synchronized boolean implies(Permission permission)
  {
    Iterator it = permissions.iterator();

    while (it.hasNext())
    {
      // The first match wins; an empty collection implies nothing.
      if (((Permission) it.next()).implies(permission))
        return true;
    }

    return false;
  }

  public synchronized Enumeration elements()
  {
    // Enumerates a copy, so an add made during the enumeration does not disturb it.
    return Collections.enumeration(new ArrayList(permissions));
  }
}
