/*
 * Decides read and write access to namespace paths by keeping two PathTreeMaps that map path roots
 * to roles. Roles come either from a namespace-access XML element, through the Node constructor,
 * or from the setters. Entries parsed from XML start as plain SecurityRole objects and are
 * replaced by RuntimeSecurityRole objects, bound to the UserManager, the first time hasAccess
 * finds them. writeXML writes both maps back in the same element layout, turning runtime roles
 * back into plain roles, so setUserManager has to come before the first access check.
 */
package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.util.PathTreeMap;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamespaceAccessController
{

  /*
   <namespace-access>
      <read-access>
        <namespace-resource root="123">
          <security-role-mapping>
          </security-role-mapping>
        </namespace-resource>
      </read-access>
      <write-access>
        <namespace-resource root="/">
          <security-role-mapping>
          </security-role-mapping>
        </namespace-resource>
      </write-access>
    </namespace-access>
  */

  private UserManager manager;
  /**
   * Reads and writes use separate trees, so a path that is readable but has no entry in the write
   * tree is refused write access.
   */
  private PathTreeMap readMap = new PathTreeMap();
  private PathTreeMap writeMap = new PathTreeMap();

  public NamespaceAccessController()
  {
  }

  public NamespaceAccessController( PathTreeMap readMap, PathTreeMap writeMap)
  {
    this.readMap=readMap;
    this.writeMap=writeMap;
  }



  /**
   * Only read-access and write-access children are accepted. Nodes whose name starts with '#',
   * such as text and comment nodes, are skipped, and any other element aborts construction with
   * InstantiationException.
   */
  public NamespaceAccessController( Node node ) throws InstantiationException
  {
    NodeList list = node.getChildNodes();

    if(list!=null)
    {
      for(int i=0;i<list.getLength();i++)
      {
        Node n = list.item(i);

        String name = n.getNodeName();
        if( name.startsWith("#") )
        {
          // skip all those #... strange elements
        }
        else if(name.equals("read-access"))
        {
          parseAccessNode(n,readMap);
        }
        else if(name.equals("write-access"))
        {
          parseAccessNode(n,writeMap);
        }
        else
          throw new InstantiationException("Unknown tag: "+name);
      }
    }
  }

  /**
   * Each namespace-resource needs a root attribute and a security-role-mapping subelement, or an
   * InstantiationException is thrown. The parsed role is stored under that root as a plain
   * SecurityRole.
   */
  protected void parseAccessNode( Node node, PathTreeMap map ) throws InstantiationException
  {
    NodeList list = node.getChildNodes();

    if(list!=null)
    {
      for(int i=0;i<list.getLength();i++)
      {
        Node n = list.item(i);

        String name = n.getNodeName();

        if( name.startsWith("#") )
        {
          // skip all those #... strange elements
        }
        else if(name.equals("namespace-resource"))
        {
          String root = XMLUtils.getNodeAttribute(n, "root");
          if(root==null)
            throw new InstantiationException
              ("namespace-resource tag with missing 'root' attribute");

          SecurityRole role = new SecurityRole("<jndi-user-role>");

          Node n2 = XMLUtils.getSubnode(n, "security-role-mapping");
          if(n2!=null)
            role.parseOrionXML(n2);
          else
            throw new InstantiationException
              ("namespace-resource tag with missing security-role-mapping subtag");

          map.put(root,role);
        }
        else
          throw new InstantiationException("Unknown tag: "+name);

      }
    }

  }

  public boolean hasReadAccess(String name, User user, AddressContainer adr)
  {
    return hasAccess(readMap, name, user, adr);
  }

  public boolean hasWriteAccess(String name, User user, AddressContainer adr)
  {
    return hasAccess(writeMap, name, user, adr);
  }

  /**
   * A name with no mapping is denied. A plain SecurityRole found for the name is wrapped in a
   * RuntimeSecurityRole with the current manager and stored back under map.getRootPath(name), so
   * later checks that reach that entry take the else branch and reuse the wrapper.
   */
  public boolean hasAccess(PathTreeMap map, String name, User user, AddressContainer adr)
  {
    Object o = map.get(name);

    if(o==null)
      return false;

    if(o instanceof SecurityRole)
    {
      Set ownerRoles = new HashSet();
      ownerRoles.add((SecurityRole)o);
      RuntimeSecurityRole newRole = new RuntimeSecurityRole(manager, ownerRoles);
      map.put(map.getRootPath(name),newRole);

      return newRole.impliesUser(user,adr);
    }
    else
    {
      RuntimeSecurityRole role = (RuntimeSecurityRole)o;
      return role.impliesUser(user, adr);
    }
  }

  public void setReadAccess(String root, RuntimeSecurityRole role)
  {
    readMap.put(root,role);
  }

  public void setWriteAccess(String root, RuntimeSecurityRole role)
  {
    writeMap.put(root,role);
  }

  public void writeXML(PrintWriter out, String indent) throws IOException
  {
    out.println(indent+"<namespace-access>");

    out.println(indent+"\t<read-access>");
    writeMap(out,indent+"\t\t",readMap);
    out.println(indent+"\t</read-access>");

    out.println(indent+"\t<write-access>");
    writeMap(out,indent+"\t\t",writeMap);
    out.println(indent+"\t</write-access>");

    out.println(indent+"</namespace-access>");
  }

  protected void writeMap(PrintWriter out, String indent, PathTreeMap map) throws IOException
  {
    Iterator iter = map.entrySet().iterator();

    while(iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();

      out.println(indent+"<namespace-resource root=\""+
                  XMLUtils.encode(entry.getKey().toString())+"\">");

      SecurityRole role;

      // An entry is still a plain role if it was never checked. A runtime role is rebuilt as a
      // SecurityRole that carries impliesAll and the group and user names, so the output parses
      // back through parseAccessNode.
      if( !(entry.getValue() instanceof SecurityRole)) {

        RuntimeSecurityRole runtimeRole = (RuntimeSecurityRole)entry.getValue();

        role= new SecurityRole(null,runtimeRole.impliesAll());
        Iterator groups = runtimeRole.getGroups().iterator();
        Iterator users = runtimeRole.getUsers().iterator();

        while(groups.hasNext()) {
          role.addGroup(((Group)groups.next()).getName());
        }

        while(users.hasNext()) {
          role.addUser(((User)users.next()).getName());
        }
      }
      else {
        role = (SecurityRole)entry.getValue();
      }

      role.writeOrionXML(out,indent+"\t");

      out.println(indent+"</namespace-resource>");
    }
  }

  /**
   * The manager is read only when hasAccess converts a plain role, so roles converted earlier keep
   * the manager they were built with.
   */
  public void setUserManager(UserManager m) {
    manager=m;
  }

  public PathTreeMap getReadMap() {
    return readMap;
  }

  public PathTreeMap getWriteMap() {
    return writeMap;
  }

  public void setReadMap(PathTreeMap readMap)
  {
    this.readMap=readMap;
  }

  public void setWriteMap(PathTreeMap writeMap)
  {
    this.writeMap=writeMap;
  }
}
