/*
 * Fixed permission set for EJB code that cannot be added to. implies grants only reading system
 * properties, opening socket connections and queuing print jobs. When an application permission
 * collection is present, that collection must also imply the request.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationPermissionCollection;

import java.net.SocketPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.PropertyPermission;

public class EJBPermissionCollection extends PermissionCollection
{
  private static final Permission PRINTJOB_PERMISSION =
    new RuntimePermission ("queuePrintJob");

  private static final Permission CONNECT_PERMISSION =
    new SocketPermission ("*", "connect");

  private static final Permission PROPERTY_PERMISSION =
    new PropertyPermission ("*", "read");

  private ApplicationPermissionCollection applicationPermissions;

  public void add (Permission permission)
  {
    // Every add attempt fails, which keeps the set fixed.
    throw new SecurityException ("Cannot add permissions to the EJB-permission collection");
  }

  public boolean implies (Permission permission)
  {
    if (PROPERTY_PERMISSION.implies (permission) ||
	CONNECT_PERMISSION.implies (permission) ||
	PRINTJOB_PERMISSION.implies (permission))
    {
      if (applicationPermissions != null)
	return applicationPermissions.implies (permission);
      else
	return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Lists only the three base permissions, not the application's.
   */
  public Enumeration elements()
  {
    Collection collection = new ArrayList();

    collection.add (CONNECT_PERMISSION);
    collection.add (PRINTJOB_PERMISSION);
    collection.add (PROPERTY_PERMISSION);

    return Collections.enumeration (collection);
  }
}
