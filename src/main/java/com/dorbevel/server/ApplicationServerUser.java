/*
 * Reads a user back from a principals-file element, holds its login and membership state, and
 * writes it back out in the same element form through writeXML. The Node constructor takes the
 * user's attributes and scans the direct children for description and group-membership elements.
 * Memberships are held only as group names; every group lookup goes through the manager when
 * getGroups, hasPermission or isMemberOf is called. Membership changes and writing the XML lock
 * this object, so a write never sees a half-changed name set.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Permission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A user of a principals file:
 * <pre>
 * &lt;user name="..." password="..." [deactivated="true"] [real-name="..."]
 *       [certificate-issuer="..." certificate-serial="..."]&gt;
 *   &lt;description&gt;...&lt;/description&gt;
 *   &lt;group-membership group="..." /&gt;
 * &lt;/user&gt;
 * </pre>
 * Groups are kept by name and looked up in the user manager (and its parents) when needed; the
 * manager's default groups count too. A deactivated or locked user cannot log in, and a
 * deactivated one has no permissions.
 */
public class ApplicationServerUser
  implements User, XMLizable, Comparable
{
  private XMLUserManager manager;
  private String name;
  private String password;
  private String description;
  private String realName;
  private boolean deactivated;
  private boolean locked;
  private String certificateIssuerDN;
  private BigInteger certificateSerial;
  /**
   * Names only. A name the manager cannot resolve stays in the set and is written back unchanged.
   */
  private Set groupNames = new HashSet();

  public ApplicationServerUser(XMLUserManager manager, String name)
  {
    // With a null password, authenticate returns false for every input until setPassword is
    // called.
    this(manager, name, null);
  }

  public ApplicationServerUser(XMLUserManager manager, String name, String password)
  {
    this.manager = manager;
    this.name = name;
    this.password = password;
  }

  public ApplicationServerUser(Node node, XMLUserManager manager) throws InstantiationException
  {
    this.manager = manager;
    name = XMLUtils.getNodeAttribute(node, "name");
    if (name == null)
      throw new InstantiationException("A user without a name in " + manager.getURL());

    password = XMLUtils.getNodeAttribute(node, "password");
    // Only the value "true", in any case, deactivates the user; an absent or other value leaves it
    // active.
    deactivated = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "deactivated"));
    realName = XMLUtils.getNodeAttribute(node, "real-name");
    certificateIssuerDN = XMLUtils.getNodeAttribute(node, "certificate-issuer");

    String serial = XMLUtils.getNodeAttribute(node, "certificate-serial");
    try
    {
      // An absent serial leaves the field null, and writeXML then omits the attribute.
      if (serial != null)
        certificateSerial = new BigInteger(serial);
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException("Invalid certificate-serial '" + serial + "' of user " + name);
    }

    NodeList children = node.getChildNodes();
    // Children other than these two are skipped, text nodes included; a second description
    // replaces the first, and a repeated group collapses into one set entry.
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);

      if (child.getNodeName().equals("description"))
        description = XMLUtils.getStringValue(child);
      else if (child.getNodeName().equals("group-membership"))
      {
        String group = XMLUtils.getNodeAttribute(child, "group");
        if (group == null)
          throw new InstantiationException("A group-membership without a group for user " + name);
        groupNames.add(group);
      }
    }
  }

  public String getName()
  {
    return name;
  }

  public boolean authenticate(String password)
  {
    // A null stored password never matches, not even a null argument, and the comparison is exact
    // and case-sensitive.
    return !deactivated && !locked && this.password != null && this.password.equals(password);
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getRealName()
  {
    return realName;
  }

  public void setRealName(String realName)
  {
    this.realName = realName;
  }

  public void setDeactivated(boolean deactivated)
  {
    this.deactivated = deactivated;
  }

  /**
   * A locked user (such as the anonymous user) is never authenticated.
   */
  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  /**
   * The groups of this user: Group objects, or names the user manager does not know.
   */
  public synchronized Set getGroups()
  {
    // A new set is built on each call, so changing the result never touches groupNames.
    Set groups = new HashSet();
    Iterator it = groupNames.iterator();

    while (it.hasNext())
    {
      String groupName = (String) it.next();
      Group group = manager.getGroup(groupName);
      groups.add(group == null ? (Object) groupName : group);
    }

    return groups;
  }

  public boolean hasPermission(Permission permission)
  {
    if (deactivated)
      return false;

    // Explicit memberships are checked first; default groups grant permissions to every active
    // user, even without a membership entry.
    Iterator it = getGroups().iterator();
    while (it.hasNext())
    {
      Object group = it.next();
      if (group instanceof Group && ((Group) group).hasPermission(permission))
        return true;
    }

    // The manager's group map is locked while its values are iterated.
    synchronized (manager.groups)
    {
      it = manager.groups.values().iterator();
      while (it.hasNext())
      {
        Object group = it.next();
        if (group instanceof ApplicationServerGroup && ((ApplicationServerGroup) group).defaultGroup
            && ((Group) group).hasPermission(permission))
          return true;
      }
    }

    return false;
  }

  public synchronized boolean isMemberOf(Group group)
  {
    // Matching is by name, so any Group with a listed name counts; a default group counts for
    // every user.
    return groupNames.contains(group.getName())
      || (group instanceof ApplicationServerGroup && ((ApplicationServerGroup) group).defaultGroup);
  }

  public synchronized void addToGroup(Group group)
  {
    groupNames.add(group.getName());
  }

  public synchronized void removeFromGroup(Group group)
  {
    groupNames.remove(group.getName());
  }

  public Locale getLocale()
  {
    return null;
  }

  public String getCertificateIssuerDN()
  {
    return certificateIssuerDN;
  }

  public BigInteger getCertificateSerial()
  {
    return certificateSerial;
  }

  /**
   * A locked user is made by the server (the anonymous user) and is not written.
   */
  public synchronized void writeXML(PrintWriter out, String indent) throws IOException
  {
    // A locked user produces no output at all, not even an empty element.
    if (locked)
      return;

    out.print(indent + "<user name=\"" + XMLUtils.encode(name) + "\"");
    if (password != null)
      out.print(" password=\"" + XMLUtils.encode(password) + "\"");
    if (deactivated)
      out.print(" deactivated=\"true\"");
    if (realName != null)
      out.print(" real-name=\"" + XMLUtils.encode(realName) + "\"");
    if (certificateIssuerDN != null)
      out.print(" certificate-issuer=\"" + XMLUtils.encode(certificateIssuerDN) + "\"");
    // BigInteger prints in decimal, the form the Node constructor parses back.
    if (certificateSerial != null)
      out.print(" certificate-serial=\"" + certificateSerial + "\"");
    out.println(">");

    if (description != null)
      out.println(indent + "\t<description>" + XMLUtils.encode(description) + "</description>");

    // Memberships come out in HashSet iteration order, which can differ from the order read in.
    Iterator it = groupNames.iterator();
    while (it.hasNext())
      out.println(indent + "\t<group-membership group=\"" + XMLUtils.encode((String) it.next()) + "\" />");

    out.println(indent + "</user>");
  }

  public int compareTo(Object o)
  {
    // Ordering is by name alone and is case-sensitive; a non-User argument throws
    // ClassCastException.
    return name.compareTo(((User) o).getName());
  }

  public String toString()
  {
    return name;
  }
}
