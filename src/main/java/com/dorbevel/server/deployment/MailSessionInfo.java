/*
 * Describes a mail session by its JNDI location and a Properties set, filled directly or from a
 * mail-session element. In that element the smtp-host attribute and the property children all
 * become properties. getSession hands the properties to javax.mail.Session.getInstance, and
 * writeXML writes the location and properties back.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Properties;

import javax.mail.Session;

import org.w3c.dom.Node;

/**
 * A javax.mail.Session to bind at a JNDI location:
 * <pre>
 * &lt;mail-session location="mail/Session" [smtp-host="..."]&gt;
 *   &lt;property name="mail.transport.protocol" value="smtp" /&gt;
 * &lt;/mail-session&gt;
 * </pre>
 * smtp-host is short for the property mail.smtp.host.
 */
public class MailSessionInfo
  implements XMLizable, Serializable
{
  private String location;
  private Properties properties;

  public MailSessionInfo( String location, Properties properties )
  {
    this.location = location;
    // A null argument is replaced by an empty set, so the node constructor can add to it.
    this.properties = properties == null ? new Properties() : properties;
  }

  public MailSessionInfo( Node node ) throws InstantiationException
  {
    this( XMLUtils.getNodeAttribute( node, "location" ), null );
    if ( location == null )
      throw new InstantiationException( "mail-session without a location" );
    // smtp-host is stored before the children are read, so a property child named mail.smtp.host
    // replaces it.
    if ( XMLUtils.getNodeAttribute( node, "smtp-host" ) != null )
      properties.setProperty( "mail.smtp.host", XMLUtils.getNodeAttribute( node, "smtp-host" ) );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( child.getNodeName().equals( "property" ) )
      {
        String name = XMLUtils.getNodeAttribute( child, "name" );
        String value = XMLUtils.getNodeAttribute( child, "value" );
        if ( name == null || value == null )
          throw new InstantiationException( "mail-session property needs a name and a value" );
        properties.setProperty( name, value );
      }
      else if ( !child.getNodeName().startsWith( "#" ) )
        throw new InstantiationException( "Unknown mail-session subtag: " + child.getNodeName() );
    }
  }

  public String getLocation()
  {
    return location;
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   * A new session with these properties.
   */
  public Session getSession()
  {
    // Session.getInstance makes a new session on each call rather than sharing a default one.
    return Session.getInstance( properties );
  }

  public void writeXML( PrintWriter out, String indent )
  {
    // No smtp-host attribute is written; its value comes out among the properties as
    // mail.smtp.host.
    out.println( indent + "<mail-session location=\"" + XMLUtils.encode( location ) + "\">" );
    XMLUtils.writeCompressedMap( properties, "property", out, "name", "value", indent + "\t" );
    out.println( indent + "</mail-session>" );
  }
}
