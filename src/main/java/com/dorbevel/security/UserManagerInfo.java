/*
 * Reads a user-manager XML element into a class name and a Properties set, and writes the same
 * shape back out in writeXML. The constructor is strict: a missing class attribute, a child
 * element other than property, or a property lacking name or value stops construction with
 * InstantiationException.
 */
package com.dorbevel.security;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A configured user manager: &lt;user-manager class="..."&gt; with &lt;property name value /&gt; children.
 */
public class UserManagerInfo
  implements XMLizable
{
  private String className;
  private Properties properties = new Properties();

  public UserManagerInfo( Node node ) throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute( node, "class" );
    if ( className == null )
      throw new InstantiationException( "user-manager tag with missing class attribute" );

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      // DOM gives text and comment nodes names like #text and #comment, so whitespace between tags
      // is skipped instead of rejected.
      if ( child.getNodeName().startsWith( "#" ) )
        continue;
      if ( !child.getNodeName().equals( "property" ) )
        throw new InstantiationException( "Unknown user-manager subtag: " + child.getNodeName() );

      String name = XMLUtils.getNodeAttribute( child, "name" );
      String value = XMLUtils.getNodeAttribute( child, "value" );
      if ( name == null || value == null )
        throw new InstantiationException( "user-manager property tag needs a name and a value attribute" );
      // A repeated property name overwrites the earlier value.
      properties.setProperty( name, value );
    }
  }

  /**
   * The class name of the manager.
   */
  public String getName()
  {
    return className;
  }

  public Properties getProperties()
  {
    // The field itself is returned, so changes a caller makes show up in writeXML.
    return properties;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<user-manager class=\"" + XMLUtils.encode( className ) + "\">" );
    XMLUtils.writeCompressedMap( properties, "property", out, "name", "value", indention + "\t" );
    out.println( indention + "</user-manager>" );
  }
}
