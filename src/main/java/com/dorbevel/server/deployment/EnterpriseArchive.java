/*
 * Models one enterprise application as two merged descriptors: the assembly file lists modules,
 * alternative descriptors and security roles, and the deployment file adds module settings, role
 * mappings, principals, data sources, libraries, namespace access and a commit coordinator. A
 * single parseDeploymentMainNode handles the elements of both files, creating a module or role on
 * its first mention and updating it on later ones, so either file can introduce an entry. postInit
 * then loads the principals and data-sources files the parse named and hands the user manager and
 * data sources to the base configuration. writeConfig and writeOrionConfig split the merged state
 * back into the two files.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.w3c.dom.Node;

/**
 * An enterprise application: an .ear, a directory laid out like one, or, for the global
 * application, only a deployment file. Its assembly descriptor META-INF/application.xml (J2EE
 * 1.3) names its modules and security roles:
 * <pre>
 * &lt;application&gt;
 *   &lt;display-name&gt;..&lt;/display-name&gt; &lt;description&gt;..&lt;/description&gt;
 *   &lt;module&gt;&lt;web&gt;&lt;web-uri&gt;x.war&lt;/web-uri&gt;&lt;context-root&gt;/x&lt;/context-root&gt;&lt;/web&gt;&lt;/module&gt;
 *   &lt;module&gt;&lt;ejb&gt;x.jar&lt;/ejb&gt;&lt;/module&gt; &lt;module&gt;&lt;java&gt;client.jar&lt;/java&gt;&lt;alt-dd&gt;..&lt;/alt-dd&gt;&lt;/module&gt;
 *   &lt;module&gt;&lt;connector&gt;x.rar&lt;/connector&gt;&lt;/module&gt;
 *   &lt;security-role&gt;&lt;role-name&gt;..&lt;/role-name&gt;&lt;/security-role&gt;
 * &lt;/application&gt;
 * </pre>
 * Its deployment descriptor orion-application.xml (in its deployment directory, else in its
 * META-INF; for the global application the file server.xml names) adds:
 * <pre>
 * &lt;orion-application [treat-zero-as-null="true"] deployment-version=".." deployment-time=".."&gt;
 *   &lt;web-module id="defaultWebApp" path="default-web-app" /&gt;
 *   &lt;ejb-module path="x.jar" remote="true" /&gt; &lt;client-module path="client.jar" ... /&gt;
 *   &lt;security-role-mapping name=".."&gt;..&lt;/security-role-mapping&gt;
 *   &lt;principals path="principals.xml" /&gt; &lt;data-sources path="data-sources.xml" /&gt;
 *   &lt;library path="a;b" /&gt; &lt;namespace-access&gt;..&lt;/namespace-access&gt;
 *   &lt;commit-coordinator&gt;&lt;commit-class class=".." /&gt;&lt;property name=".." value=".." /&gt;&lt;/commit-coordinator&gt;
 *   (and log, logger, user-manager, mail-session as in XMLServerConfig)
 * &lt;/orion-application&gt;
 * </pre>
 * Module paths are relative to the application; the principals, data-sources and library paths
 * to the deployment file. A web module of the assembly is named after its web-uri without the
 * extension.
 */
public class EnterpriseArchive
  extends ApplicationConfig
{
  /**
   * Maps each assembly web-uri to its context-root, which may be null; insertion order is kept, so
   * the assembly's module order survives a rewrite.
   */
  private Map assemblyWebModules;
  /**
   * Maps the id of each deployment-file web-module to its path; a repeated id replaces the path
   * but keeps its first position.
   */
  private Map webModules;
  private List ejbModules;
  private List clientModules;
  private List connectorModules;
  /**
   * Keyed by the module uri the assembly gives, so getAltDD works the same for web, ejb, java and
   * connector modules.
   */
  private Map altDDs;
  /**
   * Maps each role name to its role, in the order the names first appear in either file.
   */
  private Map securityRoles;
  private String principalsPath;
  /**
   * reset does not clear this, so postInit can reuse the manager already loaded when its path and
   * file are unchanged.
   */
  private XMLUserManager principals;
  private String dataSourcesPath;
  /**
   * Null after reset, until postInit reads a data-sources path.
   */
  private List dataSources;
  /**
   * Holds one entry per library path token, not one per library element.
   */
  private List libraryPaths;
  private NamespaceAccessController namespaceAccess;
  private String commitClass;
  private Properties commitProperties;
  private boolean treatZeroAsNull;

  /**
   * url is the .ear, directory or deployment file (or null for an application still to be
   * created); context, if any, holds its content; parent is the parent application's config, or
   * the server's for the global application.
   */
  public EnterpriseArchive( String name, URL url, Context context, XMLServerConfig parent, boolean autoUnpack )
  {
    super( parent );
    setName( name );
    setURL( url );
    setContext( context );
    this.autoUnpack = autoUnpack;
    // reset builds every collection, so the archive is usable before any parse.
    reset();
  }

  public static EnterpriseArchive getArchive( String name, URL url, XMLServerConfig parent, boolean autoUnpack )
  {
    // Builds an archive with no content context; for such an archive writeConfig writes the
    // deployment file instead of an assembly.
    return new EnterpriseArchive( name, url, null, parent, autoUnpack );
  }

  /**
   * Makes this the application at url, whose content is in context, and writes its assembly
   * descriptor there.
   */
  public void create( URL url, Context context ) throws IOException
  {
    setURL( url );
    setContext( context );
    // A new application gets its own name as display name when none was parsed, before store
    // writes it out.
    if ( getDisplayName() == null )
      setDisplayName( getName() );
    store();
  }

  protected void reset()
  {
    // Every field of this class except principals is cleared; see the principals field.
    super.reset();
    assemblyWebModules = new LinkedHashMap();
    webModules = new LinkedHashMap();
    ejbModules = new ArrayList();
    clientModules = new ArrayList();
    connectorModules = new ArrayList();
    altDDs = new HashMap();
    securityRoles = new LinkedHashMap();
    principalsPath = null;
    dataSourcesPath = null;
    dataSources = null;
    libraryPaths = new ArrayList();
    namespaceAccess = null;
    commitClass = null;
    commitProperties = new Properties();
    treatZeroAsNull = false;
  }

  public void verifyDocumentType( String type ) throws InstantiationException
  {
    if ( !type.equals( "application" ) && !type.equals( "orion-application" ) )
      throw new InstantiationException( getName() + ": an application or orion-application file was expected, not " + type );
  }

  protected void parseDeploymentRootNodeValue( String name, String value ) throws InstantiationException
  {
    // Any value other than a case-insensitive "true" sets the flag to false.
    if ( name.equals( "treat-zero-as-null" ) )
      treatZeroAsNull = "true".equalsIgnoreCase( value );
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    String n = node.getNodeName();

    if ( n.equals( "display-name" ) )
      setDisplayName( XMLUtils.getStringValue( node ) );
    else if ( n.equals( "description" ) )
      setDescription( XMLUtils.getStringValue( node ) );
    else if ( n.equals( "icon" ) )
      return; // pictures for tools
    else if ( n.equals( "module" ) )
      parseModule( node );
    else if ( n.equals( "security-role" ) )
    {
      SecurityRole role = new SecurityRole( node );
      // The first security-role with a given name wins; a later duplicate is parsed but dropped.
      if ( !securityRoles.containsKey( role.getName() ) )
        securityRoles.put( role.getName(), role );
    }
    else if ( n.equals( "security-role-mapping" ) )
    {
      String name = attribute( node, "name" );
      // A mapping for a role not yet known creates a bare role to hold it; a security-role element
      // with that name that arrives later is then dropped by the check above.
      if ( !securityRoles.containsKey( name ) )
        securityRoles.put( name, new SecurityRole( name ) );
      getSecurityRole( name ).parseOrionXML( node );
    }
    else if ( n.equals( "web-module" ) )
      webModules.put( attribute( node, "id" ), attribute( node, "path" ) );
    else if ( n.equals( "ejb-module" ) )
    {
      String path = attribute( node, "path" );
      // An ejb-module extends the module the assembly declared at the same path, or adds one the
      // assembly lacks.
      EJBModule module = (EJBModule)getModule( ejbModules, path );
      if ( module == null )
        ejbModules.add( module = new EJBModule( path ) );
      // remote is set on every ejb-module element, so one without the attribute turns it back to
      // false.
      module.setRemote( "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "remote" ) ) );
    }
    else if ( n.equals( "client-module" ) )
    {
      String path = attribute( node, "path" );
      ClientModule module = (ClientModule)getModule( clientModules, path );
      if ( module == null )
        clientModules.add( module = new ClientModule( path ) );
      // The client module reads its own attributes and arguments, and parseOrionXML replaces its
      // argument list each time.
      module.parseOrionXML( node );
    }
    else if ( n.equals( "principals" ) )
      principalsPath = attribute( node, "path" );
    else if ( n.equals( "data-sources" ) )
      dataSourcesPath = attribute( node, "path" );
    else if ( n.equals( "library" ) )
    {
      // Splits on semicolons, newlines, carriage returns and tabs, but not spaces, so
      // path="lib/a.jar;lib/b.jar" adds two entries.
      StringTokenizer tokenizer = new StringTokenizer( attribute( node, "path" ), ";\n\r\t" );
      while ( tokenizer.hasMoreTokens() )
        libraryPaths.add( tokenizer.nextToken() );
    }
    else if ( n.equals( "namespace-access" ) )
      namespaceAccess = new NamespaceAccessController( node );
    else if ( n.equals( "commit-coordinator" ) )
      parseCommitCoordinator( node );
    else
      super.parseDeploymentMainNode( node );
  }

  /**
   * Reads a required attribute, turning a missing one into an InstantiationException that names
   * the element and the application.
   */
  private String attribute( Node node, String name ) throws InstantiationException
  {
    String value = XMLUtils.getNodeAttribute( node, name );
    if ( value == null )
      throw new InstantiationException( "<" + node.getNodeName() + "> without a " + name + " attribute in " + getName() );
    return value;
  }

  private static Object getModule( List modules, String path )
  {
    for ( Iterator i = modules.iterator(); i.hasNext(); )
    {
      Object module = i.next();
      // Anything that is not an EJBModule is cast to ClientModule, so only ejbModules or
      // clientModules may be passed here.
      String modulePath = module instanceof EJBModule ? ( (EJBModule)module ).getPath() : ( (ClientModule)module ).getPath();
      if ( modulePath.equals( path ) )
        return module;
    }
    return null;
  }

  protected void parseModule( Node node ) throws InstantiationException
  {
    String uri = null;
    String altDD = null;

    // The module's path comes from its last web, ejb, java or connector child, and only that path
    // keys the alt-dd.
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      // Children whose names start with # are DOM text and comment nodes and are skipped; any
      // other unknown name fails the parse.
      String n = child.getNodeName();
      if ( n.equals( "web" ) )
      {
        uri = XMLUtils.getSubnodeValue( child, "web-uri" );
        // A web child without a web-uri is not recorded and leaves uri null.
        if ( uri != null )
          assemblyWebModules.put( uri, XMLUtils.getSubnodeValue( child, "context-root" ) );
      }
      else if ( n.equals( "ejb" ) || n.equals( "java" ) || n.equals( "connector" ) )
      {
        uri = XMLUtils.getStringValue( child );
        // Modules already known by path are not added twice, so a path the deployment file
        // introduced first is merged rather than duplicated.
        if ( n.equals( "ejb" ) && getModule( ejbModules, uri ) == null )
          ejbModules.add( new EJBModule( uri ) );
        else if ( n.equals( "java" ) && getModule( clientModules, uri ) == null )
          clientModules.add( new ClientModule( uri ) );
        else if ( n.equals( "connector" ) && !connectorModules.contains( uri ) )
          connectorModules.add( uri );
      }
      else if ( n.equals( "alt-dd" ) )
        altDD = XMLUtils.getStringValue( child );
      else if ( !n.startsWith( "#" ) )
        throw new InstantiationException( "Unknown module subtag <" + n + "> in " + getName() );
    }

    // A module that names no path, or an empty one, fails the parse.
    if ( uri == null || uri.length() == 0 )
      throw new InstantiationException( "A module without a web, ejb, java or connector path in " + getName() );
    if ( altDD != null )
      altDDs.put( uri, altDD );
  }

  protected void parseCommitCoordinator( Node node ) throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      // The last commit-class wins; each property needs both a name and a value, and a repeated
      // name keeps the later value.
      if ( child.getNodeName().equals( "commit-class" ) )
        commitClass = attribute( child, "class" );
      else if ( child.getNodeName().equals( "property" ) )
        commitProperties.setProperty( attribute( child, "name" ), attribute( child, "value" ) );
      else if ( !child.getNodeName().startsWith( "#" ) )
        throw new InstantiationException( "Unknown commit-coordinator subtag: " + child.getNodeName() );
    }
  }

  /**
   * Reads the principals and data-sources files named so far. The global application hands its
   * data sources on to the server configuration.
   */
  protected void postInit() throws InstantiationException
  {
    // The base postInit runs first, and url is declared outside the try so the error message below
    // names the file that was being read.
    super.postInit();
    URL url = null;
    try
    {
      // Without a principals path the application has no user manager of its own, and null is
      // passed to setUserManager.
      if ( principalsPath == null )
        principals = null;
      else
      {
        url = ConfigUtils.getURL( getDeploymentURL(), principalsPath );
        // A new XMLUserManager is built when none exists yet, when the path now resolves to a
        // different URL, or when the loaded file reports an update; otherwise the loaded manager
        // is kept.
        if ( principals == null || !url.equals( principals.getURL() ) || principals.isUpdated() )
        {
          XMLUserManager manager = new XMLUserManager();
          // The new manager's parent is the parent application's user manager, when the parent is
          // an ApplicationConfig and has one.
          if ( parent instanceof ApplicationConfig && ( (ApplicationConfig)parent ).getUserManager() != null )
            manager.setParent( ( (ApplicationConfig)parent ).getUserManager() );
          Properties properties = new Properties();
          // The manager is initialised with a file path taken from the URL's file part.
          properties.setProperty( "path", new File( url.getFile() ).getPath() );
          manager.init( properties );
          principals = manager;
        }
      }
      setUserManager( principals );

      // Cleared so that, without a data-sources path, setServerDataSources gets a null location.
      url = null;
      if ( dataSourcesPath != null )
      {
        url = ConfigUtils.getURL( getDeploymentURL(), dataSourcesPath );
        // The data-sources file is read again on every postInit, unlike the principals file.
        dataSources = DataSourceConfig.read( url );
      }
      setServerDataSources( url == null ? null : url.toString(), dataSources );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + url + " for application " + getName() + ": " + e.getMessage() );
    }

    // The namespace access controller is given the user manager only when both exist.
    if ( namespaceAccess != null && getUserManager() != null )
      namespaceAccess.setUserManager( getUserManager() );
  }

  /**
   * A change to the principals file counts too.
   */
  public boolean isUpdated()
  {
    // A changed principals file counts only when POLL_FILES is set and a manager was loaded.
    return super.isUpdated() || ( POLL_FILES && principals != null && principals.isUpdated() );
  }

  public void initDefaultSettings() throws InstantiationException
  {
    // A new deployment is stamped with the current time and the running server's version.
    deploymentTime = System.currentTimeMillis();
    deploymentVersion = ApplicationServer.VERSION;
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/application.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-application.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  /**
   * Web module name to its path in the application, those of the assembly first.
   */
  public Map getWebModules()
  {
    // Builds a fresh map on each call: assembly modules first, under their derived names, then the
    // deployment web-modules, where a same-named one replaces the path but keeps the assembly
    // position. For example, shop.war gives shop → shop.war, and a web-module with id="shop" and
    // path="shop-dir" turns that into shop → shop-dir.
    Map all = new LinkedHashMap();
    for ( Iterator i = assemblyWebModules.keySet().iterator(); i.hasNext(); )
    {
      String uri = (String)i.next();
      all.put( getWebModuleName( uri ), uri );
    }
    all.putAll( webModules );
    return all;
  }

  private static String getWebModuleName( String uri )
  {
    int dot = uri.lastIndexOf( '.' );
    // Drops the extension only when the last dot lies after the last slash: web/app.war gives
    // web/app, while my.dir/app and app stay as they are.
    return dot > uri.lastIndexOf( '/' ) ? uri.substring( 0, dot ) : uri;
  }

  /**
   * The context-root the assembly gives the web module, or null.
   */
  public String getContextRoot( String name )
  {
    // Scans only the assembly modules, by derived name, so a module that only the deployment file
    // names has no context-root.
    for ( Iterator i = assemblyWebModules.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      if ( getWebModuleName( (String)entry.getKey() ).equals( name ) )
        return (String)entry.getValue();
    }
    return null;
  }

  public List getEJBModules()
  {
    return ejbModules;
  }

  public List getClientModules()
  {
    return clientModules;
  }

  /**
   * The paths of the resource adapter archives.
   */
  public List getConnectorModules()
  {
    return connectorModules;
  }

  /**
   * The alternative deployment descriptor the assembly gives the module at path, or null.
   */
  public String getAltDD( String path )
  {
    return (String)altDDs.get( path );
  }

  public List getSecurityRoles()
  {
    // Returns a copy in first-appearance order; changing it does not change the roles held here.
    return new ArrayList( securityRoles.values() );
  }

  public SecurityRole getSecurityRole( String name )
  {
    return (SecurityRole)securityRoles.get( name );
  }

  public String getPrincipalsPath()
  {
    return principalsPath;
  }

  public String getDataSourcesPath()
  {
    return dataSourcesPath;
  }

  /**
   * The DataSourceConfigs of the data-sources file.
   */
  public List getDataSourceConfigs()
  {
    // An empty list is returned when no data-sources file has been read.
    return dataSources == null ? Collections.EMPTY_LIST : dataSources;
  }

  public List getLibraryPaths()
  {
    return libraryPaths;
  }

  public void setLibraryPaths( List libraryPaths )
  {
    // Copies the list so that later changes to the argument do not reach this archive.
    this.libraryPaths = new ArrayList( libraryPaths );
  }

  public URL[] getLibraryURLs()
  {
    List urls = new ArrayList();
    // Each path string may yield several URLs, with getDirectoryURLString as the base; their order
    // follows libraryPaths.
    for ( Iterator i = libraryPaths.iterator(); i.hasNext(); )
      urls.addAll( Arrays.asList( ConfigUtils.getLenientURLs( (String)i.next(), getDirectoryURLString() ) ) );
    return (URL[])urls.toArray( new URL[urls.size()] );
  }

  /**
   * The namespace-access of this application, else of its parent application; null without
   * either.
   */
  public NamespaceAccessController getNamespaceAccessController()
  {
    // Recurses through the parent applications until one has namespace access; a parent that is
    // not an EnterpriseArchive ends the search with null.
    if ( namespaceAccess == null && parent instanceof EnterpriseArchive )
      return ( (EnterpriseArchive)parent ).getNamespaceAccessController();
    return namespaceAccess;
  }

  /**
   * The TwoPhaseCommitProvider class of the commit-coordinator, or null.
   */
  public String getCommitClass()
  {
    return commitClass;
  }

  /**
   * The properties of the commit-coordinator (datasource, username, password).
   */
  public Properties getProperties()
  {
    return commitProperties;
  }

  public boolean getTreatZeroAsNull()
  {
    return treatZeroAsNull;
  }

  /**
   * The assembly descriptor; the deployment file for an application that is only that.
   */
  public void writeConfig( PrintWriter out ) throws IOException
  {
    // An application with no content context has only a deployment file, so that file is written
    // instead.
    if ( getContext() == null )
    {
      writeOrionConfig( out );
      return;
    }

    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<application>" );
    if ( getDisplayName() != null )
      out.println( "\t<display-name>" + XMLUtils.encode( getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    // Only assembly web modules belong here; deployment-file web-modules are written by
    // writeOrionConfig.
    for ( Iterator i = assemblyWebModules.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      writeModule( out, (String)entry.getKey(), "<web><web-uri>" + XMLUtils.encode( (String)entry.getKey() ) + "</web-uri>" +
                   ( entry.getValue() == null ? "" : "<context-root>" + XMLUtils.encode( (String)entry.getValue() ) + "</context-root>" ) + "</web>" );
    }
    for ( Iterator i = ejbModules.iterator(); i.hasNext(); )
    {
      String path = ( (EJBModule)i.next() ).getPath();
      writeModule( out, path, "<ejb>" + XMLUtils.encode( path ) + "</ejb>" );
    }
    for ( Iterator i = clientModules.iterator(); i.hasNext(); )
    {
      String path = ( (ClientModule)i.next() ).getPath();
      writeModule( out, path, "<java>" + XMLUtils.encode( path ) + "</java>" );
    }
    for ( Iterator i = connectorModules.iterator(); i.hasNext(); )
    {
      String path = (String)i.next();
      writeModule( out, path, "<connector>" + XMLUtils.encode( path ) + "</connector>" );
    }
    // Roles created only by a mapping are written here too, since all roles share one map.
    XMLUtils.writeAll( securityRoles.values(), out, "\t" );
    out.println( "</application>" );
  }

  private void writeModule( PrintWriter out, String path, String module )
  {
    out.println( "\t<module>" );
    out.println( "\t\t" + module );
    // getAltDD looks a module up by its path, so each module type picks up its alt-dd the same
    // way.
    if ( getAltDD( path ) != null )
      out.println( "\t\t<alt-dd>" + XMLUtils.encode( getAltDD( path ) ) + "</alt-dd>" );
    out.println( "\t</module>" );
  }

  public void writeOrionConfig( PrintWriter out ) throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    // The version written is the running server's; a zero deployment time leaves that attribute
    // out, and any other time is written in hex, so 4096 becomes 1000.
    out.print( "<orion-application deployment-version=\"" + ApplicationServer.VERSION + "\"" );
    if ( deploymentTime != 0 )
      out.print( " deployment-time=\"" + Long.toHexString( deploymentTime ) + "\"" );
    if ( treatZeroAsNull )
      out.print( " treat-zero-as-null=\"true\"" );
    out.println( ">" );

    for ( Iterator i = webModules.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      out.println( "\t<web-module id=\"" + XMLUtils.encode( (String)entry.getKey() ) + "\" path=\"" + XMLUtils.encode( (String)entry.getValue() ) + "\" />" );
    }
    for ( Iterator i = ejbModules.iterator(); i.hasNext(); )
    {
      EJBModule module = (EJBModule)i.next();
      out.println( "\t<ejb-module path=\"" + XMLUtils.encode( module.getPath() ) + "\"" + ( module.isRemote() ? " remote=\"true\"" : "" ) + " />" );
    }
    // Each client module writes its own element, with auto-start, user and arguments.
    for ( Iterator i = clientModules.iterator(); i.hasNext(); )
      ( (ClientModule)i.next() ).writeOrionXML( out, "\t" );
    for ( Iterator i = securityRoles.values().iterator(); i.hasNext(); )
      ( (SecurityRole)i.next() ).writeOrionXML( out, "\t" );
    if ( principalsPath != null )
      out.println( "\t<principals path=\"" + XMLUtils.encode( principalsPath ) + "\" />" );
    if ( dataSourcesPath != null )
      out.println( "\t<data-sources path=\"" + XMLUtils.encode( dataSourcesPath ) + "\" />" );
    // Each stored path gets its own library element, so a single path="a;b" that was read comes
    // back as two elements.
    for ( Iterator i = libraryPaths.iterator(); i.hasNext(); )
      out.println( "\t<library path=\"" + XMLUtils.encode( (String)i.next() ) + "\" />" );
    if ( namespaceAccess != null )
      namespaceAccess.writeXML( out, "\t" );
    if ( commitClass != null )
    {
      out.println( "\t<commit-coordinator>" );
      out.println( "\t\t<commit-class class=\"" + XMLUtils.encode( commitClass ) + "\" />" );
      // The commit properties are written as property elements with name and value attributes,
      // after the commit-class.
      XMLUtils.writeCompressedMap( commitProperties, "property", out, "name", "value", "\t\t" );
      out.println( "\t</commit-coordinator>" );
    }
    writeElements( out, "\t" );
    out.println( "</orion-application>" );
  }
}
