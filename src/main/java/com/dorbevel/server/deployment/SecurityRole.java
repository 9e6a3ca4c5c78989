package com.dorbevel.server.deployment;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A security role. An assembly descriptor declares it (&lt;security-role&gt; with description
 * and role-name); a deployment descriptor maps it to the groups and users it stands for:
 * <pre>
 * &lt;security-role-mapping name="..." [impliesAll="true"]&gt;
 *   &lt;group name="..." /&gt; &lt;user name="..." /&gt; [&lt;access-mask ...&gt;]
 * &lt;/security-role-mapping&gt;
 * </pre>
 * impliesAll takes in every user; an access mask limits the role to the addresses it allows.
 */
public class SecurityRole
  implements XMLizable
{
  private String name;
  private String description;
  private boolean impliesAll;
  private List users = new ArrayList();
  private List groups = new ArrayList();
  private AccessRegionSet accessMask;

  public SecurityRole( String name )
  {
    this( name, false );
  }

  public SecurityRole( String name, boolean impliesAll )
  {
    this.name = name;
    this.impliesAll = impliesAll;
  }

  /**
   * A security-role element of an assembly descriptor.
   */
  public SecurityRole( Node node ) throws InstantiationException
  {
    name = XMLUtils.getSubnodeValue( node, "role-name" );
    if ( name == null || name.length() == 0 )
      throw new InstantiationException( "security-role without a role-name" );
    description = XMLUtils.getSubnodeValue( node, "description" );
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * The names of the users mapped to this role.
   */
  public List getUsers()
  {
    return users;
  }

  /**
   * The names of the groups mapped to this role.
   */
  public List getGroups()
  {
    return groups;
  }

  public void addUser( String user )
  {
    if ( !users.contains( user ) )
      users.add( user );
  }

  public void addGroup( String group )
  {
    if ( !groups.contains( group ) )
      groups.add( group );
  }

  public boolean impliesAll()
  {
    return impliesAll;
  }

  public AccessRegionSet getAccessMask()
  {
    return accessMask;
  }

  /**
   * Adds the mapping of a security-role-mapping element; its name attribute, if any, names the
   * role.
   */
  public void parseOrionXML( Node node ) throws InstantiationException
  {
    if ( XMLUtils.getNodeAttribute( node, "name" ) != null )
      name = XMLUtils.getNodeAttribute( node, "name" );
    impliesAll = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "impliesAll" ) );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String n = child.getNodeName();
      if ( n.equals( "group" ) || n.equals( "user" ) )
      {
        String value = XMLUtils.getNodeAttribute( child, "name" );
        if ( value == null )
          throw new InstantiationException( "<" + n + "> without a name in the mapping of role " + name );
        if ( n.equals( "group" ) )
          addGroup( value );
        else
          addUser( value );
      }
      else if ( n.equals( "access-mask" ) )
        accessMask = AccessRegionSet.getSet( child );
      else if ( !n.startsWith( "#" ) )
        throw new InstantiationException( "Unknown security-role-mapping subtag: " + n );
    }
  }

  public void writeXML( PrintWriter out, String indent )
  {
    out.println( indent + "<security-role>" );
    if ( description != null )
      out.println( indent + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indent + "\t<role-name>" + XMLUtils.encode( name ) + "</role-name>" );
    out.println( indent + "</security-role>" );
  }

  public void writeOrionXML( PrintWriter out, String indent ) throws IOException
  {
    out.print( indent + "<security-role-mapping" );
    if ( name != null )
      out.print( " name=\"" + XMLUtils.encode( name ) + "\"" );
    if ( impliesAll )
      out.print( " impliesAll=\"true\"" );
    out.println( ">" );
    for ( Iterator i = groups.iterator(); i.hasNext(); )
      out.println( indent + "\t<group name=\"" + XMLUtils.encode( (String)i.next() ) + "\" />" );
    for ( Iterator i = users.iterator(); i.hasNext(); )
      out.println( indent + "\t<user name=\"" + XMLUtils.encode( (String)i.next() ) + "\" />" );
    if ( accessMask != null )
      accessMask.writeXML( out, indent + "\t" );
    out.println( indent + "</security-role-mapping>" );
  }

  public String toString()
  {
    return "security-role " + name;
  }
}
