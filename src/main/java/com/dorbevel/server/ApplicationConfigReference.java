package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * An application named in server.xml:
 * <pre>
 * &lt;global-application name="default" path="application.xml" /&gt;
 * &lt;application name="..." path="..." [parent="..."] [auto-start="false"] [deployment-directory="..."] /&gt;
 * </pre>
 * path (an .ear, a directory, or for the global application its deployment file) and
 * deployment-directory (this application's own one, "[none]" for none) are relative to server.xml.
 * The application's config is read once the server config is; a lazily loaded application
 * (auto-start false) is started at its first use.
 */
public class ApplicationConfigReference
  implements XMLizable
{
  public boolean lazyLoading;
  public String deploymentDirectoryPath;

  private boolean global;
  private String name;
  private String path;
  private String parentName;
  private URL base;
  private URL url;
  private EnterpriseArchive config;

  /**
   * autoStart is the server's auto-start-applications, for an application that does not say.
   */
  public ApplicationConfigReference( Node node, URL base, boolean global, boolean autoStart )
    throws InstantiationException
  {
    this.global = global;
    this.base = base;
    name = XMLUtils.getNodeAttribute( node, "name" );
    if ( name == null && global )
      name = "default";
    path = XMLUtils.getNodeAttribute( node, "path" );
    if ( name == null || path == null )
      throw new InstantiationException( "<" + node.getNodeName() + "> needs a name and a path attribute" );
    if ( !global )
    {
      parentName = XMLUtils.getNodeAttribute( node, "parent" );
      String start = XMLUtils.getNodeAttribute( node, "auto-start" );
      lazyLoading = start == null ? !autoStart : "false".equalsIgnoreCase( start );
    }
    deploymentDirectoryPath = XMLUtils.getNodeAttribute( node, "deployment-directory" );
    url = resolve( path );
  }

  public ApplicationConfigReference( URL base, String name, String path, boolean autoStart )
    throws InstantiationException
  {
    this.base = base;
    this.name = name;
    this.path = path;
    this.lazyLoading = !autoStart;
    url = resolve( path );
  }

  private URL resolve( String path ) throws InstantiationException
  {
    try
    {
      return ConfigUtils.getURL( base, path );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Invalid path '" + path + "' of application " + name + ": " + e.getMessage() );
    }
  }

  public String getName()
  {
    return name;
  }

  public URL getURL()
  {
    return url;
  }

  public String getParentName()
  {
    return parentName;
  }

  /**
   * The application's own deployment directory, or null when the server's default applies or
   * there is none.
   */
  public URL getDeploymentDescriptorURL() throws IOException
  {
    if ( deploymentDirectoryPath == null || deploymentDirectoryPath.equalsIgnoreCase( "[none]" ) )
      return null;
    return ConfigUtils.getURL( base, deploymentDirectoryPath );
  }

  public EnterpriseArchive getConfig()
  {
    return config;
  }

  public void setConfig( EnterpriseArchive config )
  {
    this.config = config;
  }

  public void writeXML( PrintWriter out, String indent )
  {
    out.print( indent + ( global ? "<global-application" : "<application" ) + " name=\"" + XMLUtils.encode( name ) +
               "\" path=\"" + XMLUtils.encode( path ) + "\"" );
    if ( parentName != null )
      out.print( " parent=\"" + XMLUtils.encode( parentName ) + "\"" );
    if ( !global && lazyLoading )
      out.print( " auto-start=\"false\"" );
    if ( deploymentDirectoryPath != null )
      out.print( " deployment-directory=\"" + XMLUtils.encode( deploymentDirectoryPath ) + "\"" );
    out.println( " />" );
  }
}
