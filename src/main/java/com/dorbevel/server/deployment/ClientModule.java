package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An application client module: the path of its jar within the application and, from the
 * deployment descriptor, how the server starts it:
 * <pre>
 * &lt;client-module path="client.jar" [auto-start="true"] [user="..."]&gt;
 *   &lt;argument value="..." /&gt;
 * &lt;/client-module&gt;
 * </pre>
 */
public class ClientModule
{
  private String path;
  private String[] arguments = new String[0];
  private boolean autoStart;
  private String user;

  public ClientModule( String path )
  {
    this.path = path;
  }

  public String getPath()
  {
    return path;
  }

  /**
   * The arguments handed to the client's main method.
   */
  public String[] getArguments()
  {
    return arguments;
  }

  public boolean isAutoStart()
  {
    return autoStart;
  }

  /**
   * The user the client runs as, or null.
   */
  public String getUser()
  {
    return user;
  }

  public void parseOrionXML( Node node ) throws InstantiationException
  {
    autoStart = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "auto-start" ) );
    user = XMLUtils.getNodeAttribute( node, "user" );
    List list = new ArrayList();
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( child.getNodeName().equals( "argument" ) && XMLUtils.getNodeAttribute( child, "value" ) != null )
        list.add( XMLUtils.getNodeAttribute( child, "value" ) );
      else if ( !child.getNodeName().startsWith( "#" ) )
        throw new InstantiationException( "Invalid client-module subtag <" + child.getNodeName() + "> of " + path );
    }
    arguments = (String[])list.toArray( new String[list.size()] );
  }

  public void writeOrionXML( PrintWriter out, String indent )
  {
    out.print( indent + "<client-module path=\"" + XMLUtils.encode( path ) + "\"" );
    if ( autoStart )
      out.print( " auto-start=\"true\"" );
    if ( user != null )
      out.print( " user=\"" + XMLUtils.encode( user ) + "\"" );
    out.println( arguments.length == 0 ? " />" : ">" );
    for ( int i = 0; i < arguments.length; i++ )
      out.println( indent + "\t<argument value=\"" + XMLUtils.encode( arguments[i] ) + "\" />" );
    if ( arguments.length > 0 )
      out.println( indent + "</client-module>" );
  }
}
