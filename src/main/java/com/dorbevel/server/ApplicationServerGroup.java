/*
 * Models one group of a principals file: a name, an optional description, a default flag and a set
 * of permissions that is checked by implication and written back as XML. Groups compare in the
 * String order of their names, so sorted collections of them come out in that order.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Permission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A group of a principals file:
 * &lt;group name="..." [default="true"]&gt; with a &lt;description&gt; and &lt;permission name="..."&gt;
 * entries. Every user of the file belongs to a default group.
 */
public class ApplicationServerGroup
  implements Group, XMLizable, Comparable
{
  private String name;
  private String description;
  private Set permissions = new HashSet();
  /**
   * Visible to the package as well as through setDefault; writeXML writes default="true" only when
   * this is true and leaves the attribute out otherwise.
   */
  boolean defaultGroup;

  public ApplicationServerGroup(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setDefault(boolean defaultGroup)
  {
    this.defaultGroup = defaultGroup;
  }

  public Set getPermissions()
  {
    // Returns the set itself, not a copy: changes made through it show in hasPermission and
    // writeXML but do not take this object's lock.
    return permissions;
  }

  public synchronized void addPermission(Permission permission)
  {
    permissions.add(permission);
  }

  public synchronized void removePermission(Permission permission)
  {
    permissions.remove(permission);
  }

  public synchronized boolean hasPermission(Permission permission)
  {
    // A group has a permission when any of its permissions implies it; a group with none has
    // nothing.
    Iterator it = permissions.iterator();

    while (it.hasNext())
    {
      if (((Permission) it.next()).implies(permission))
        return true;
    }

    return false;
  }

  /**
   * Permissions are written in the form XMLUserManager reads back: "administration", "rmi:login",
   * or the class name of any other permission.
   */
  public synchronized void writeXML(PrintWriter out, String indent) throws IOException
  {
    out.println(indent + "<group name=\"" + XMLUtils.encode(name) + "\"" + (defaultGroup ? " default=\"true\"" : "") + ">");

    if (description != null)
      out.println(indent + "\t<description>" + XMLUtils.encode(description) + "</description>");

    Iterator it = permissions.iterator();

    while (it.hasNext())
    {
      Permission permission = (Permission) it.next();
      String permissionName;

      // An RMIPermission with any name other than login, such as one named bind, is written as its
      // class name, so its name is not kept.
      if (permission instanceof AdministrationPermission)
        permissionName = "administration";
      else if (permission instanceof RMIPermission && permission.getName().equals("login"))
        permissionName = "rmi:login";
      else
        permissionName = permission.getClass().getName();

      out.println(indent + "\t<permission name=\"" + XMLUtils.encode(permissionName) + "\" />");
    }

    out.println(indent + "</group>");
  }

  public int compareTo(Object o)
  {
    // Casts to Group, so this group compares by name against any Group; for example "admins" sorts
    // before "users".
    return name.compareTo(((Group) o).getName());
  }

  public String toString()
  {
    return name;
  }
}
