package com.dorbevel.server;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.OutputStreamLogger;
import com.dorbevel.net.NetUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerConfiguration;
import com.dorbevel.util.LoggerContext;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Base of the configurations of server.xml and the files it names. Besides what the subclasses
 * read, it takes the root attributes host ("[ALL]" for every address), port,
 * taskmanager-interval and server-socket-factory (a javax.net.ServerSocketFactory class), and
 * the elements
 * <pre>
 * &lt;log&gt;&lt;file path="../log/server.log" /&gt;&lt;mail address="..." /&gt;&lt;/log&gt;
 * &lt;logger class="..."&gt;&lt;property name="..." value="..." /&gt;&lt;/logger&gt;
 * &lt;user-manager class="..."&gt;&lt;property name="..." value="..." /&gt;&lt;/user-manager&gt;
 * &lt;mail-session location="mail/Session" smtp-host="..."&gt;&lt;property ... /&gt;&lt;/mail-session&gt;
 * &lt;development /&gt;
 * </pre>
 * writeElements writes these elements back. Log file paths are relative to the file.
 */
public abstract class XMLServerConfig
  extends ServerComponent
  implements ServerConfig, AttributeContainer
{
  /**
   * The configured port, or -1 for getDefaultPort().
   */
  protected int port = -1;

  private InetAddress address;
  private long taskManagerInterval = -1;
  private String name;
  private String displayName;
  private String description;
  private String serverSocketFactory;
  private boolean development;
  private UserManager userManager;
  private List userManagers;
  private List loggers;
  private List logPaths;
  private List logMails;
  private List mailSessions;
  private Map attributes;

  protected XMLServerConfig( XMLServerConfig parent, UserManager parentUserManager )
  {
    super( parent );
    this.userManager = parentUserManager;
  }

  /**
   * The name, user manager and address given from outside are kept.
   */
  protected void reset()
  {
    port = -1;
    taskManagerInterval = -1;
    displayName = null;
    description = null;
    serverSocketFactory = null;
    development = false;
    userManagers = null;
    loggers = null;
    logPaths = null;
    logMails = null;
    mailSessions = null;
    logger = null;
  }

  protected void parseDeploymentRootNodeValue( String name, String value ) throws InstantiationException
  {
    if ( name.equals( "host" ) )
    {
      try
      {
        setAddress( value.equalsIgnoreCase( "[ALL]" ) ? NetUtils.ZERO_ADDRESS : InetAddress.getByName( value ) );
      }
      catch ( UnknownHostException e )
      {
        throw new InstantiationException( "Unknown host '" + value + "' in " + getName() );
      }
    }
    else if ( name.equals( "port" ) )
    {
      port = XMLUtils.parseInt( "port", value );
    }
    else if ( name.equals( "taskmanager-interval" ) )
    {
      try
      {
        taskManagerInterval = Long.parseLong( value.trim() );
      }
      catch ( NumberFormatException e )
      {
        throw new InstantiationException( "Invalid taskmanager-interval value: '" + value + "'" );
      }
    }
    else if ( name.equals( "server-socket-factory" ) )
    {
      serverSocketFactory = value;
    }
    else
    {
      super.parseDeploymentRootNodeValue( name, value );
    }
  }

  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    String n = node.getNodeName();

    if ( n.equals( "log" ) )
    {
      for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
      {
        if ( child.getNodeName().equals( "file" ) )
          logPaths = add( logPaths, XMLUtils.getNodeAttribute( child, "path" ) );
        else if ( child.getNodeName().equals( "mail" ) )
          logMails = add( logMails, XMLUtils.getNodeAttribute( child, "address" ) );
        else if ( !child.getNodeName().startsWith( "#" ) )
          throw new InstantiationException( "Unknown log subtag: " + child.getNodeName() );
      }
    }
    else if ( n.equals( "logger" ) )
    {
      loggers = add( loggers, new LoggerConfiguration( node ) );
    }
    else if ( n.equals( "user-manager" ) )
    {
      userManagers = add( userManagers, new UserManagerInfo( node ) );
    }
    else if ( n.equals( "mail-session" ) )
    {
      mailSessions = add( mailSessions, new MailSessionInfo( node ) );
    }
    else if ( n.equals( "development" ) )
    {
      development = true;
    }
    else
    {
      super.parseDeploymentMainNode( node );
    }
  }

  private static List add( List list, Object value ) throws InstantiationException
  {
    if ( value == null )
      throw new InstantiationException( "Missing attribute in log element" );
    if ( list == null )
      list = new ArrayList();
    list.add( value );
    return list;
  }

  public void writeElements( PrintWriter out, String indent ) throws IOException
  {
    if ( logPaths != null || logMails != null )
    {
      out.println( indent + "<log>" );
      for ( Iterator i = getLogPaths().iterator(); i.hasNext(); )
        out.println( indent + "\t<file path=\"" + XMLUtils.encode( (String)i.next() ) + "\" />" );
      for ( Iterator i = getLogMails().iterator(); i.hasNext(); )
        out.println( indent + "\t<mail address=\"" + XMLUtils.encode( (String)i.next() ) + "\" />" );
      out.println( indent + "</log>" );
    }
    XMLUtils.writeAll( loggers == null ? Collections.EMPTY_LIST : loggers, out, indent );
    XMLUtils.writeAll( getUserManagers(), out, indent );
    XMLUtils.writeAll( getMailSessions(), out, indent );
    if ( development )
      out.println( indent + "<development />" );
  }

  public void writeOrionConfig( PrintWriter out ) throws IOException
  {
    writeConfig( out );
  }

  /**
   * The configured address; else the one of the configuration this one belongs to; else every
   * address.
   */
  public InetAddress getAddress()
  {
    if ( address != null )
      return address;
    if ( parent instanceof XMLServerConfig )
      return ( (XMLServerConfig)parent ).getAddress();
    return NetUtils.ZERO_ADDRESS;
  }

  public void setAddress( InetAddress address )
  {
    this.address = address;
  }

  public int getPort()
  {
    return port < 0 ? getDefaultPort() : port;
  }

  public void setPort( int port )
  {
    this.port = port;
  }

  protected int getDefaultPort()
  {
    return 0;
  }

  /**
   * Milliseconds between runs of the server's periodic task; 0 or less means every tick.
   */
  public long getTaskManagerInterval()
  {
    return taskManagerInterval;
  }

  /**
   * The URL of the directory relative paths of this file resolve against: the file's
   * directory, or the URL itself when it is a directory (an application directory).
   */
  public String getDirectoryURLString()
  {
    URL url = getURL();
    if ( url == null )
      return null;
    try
    {
      if ( url.getProtocol().equals( "file" ) && new File( url.getFile() ).isDirectory() )
        return url.toString().endsWith( "/" ) ? url.toString() : url.toString() + "/";
      return new URL( url, "." ).toString();
    }
    catch ( IOException e )
    {
      return null;
    }
  }

  public String getName()
  {
    return name != null ? name : super.getName();
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public UserManager getUserManager()
  {
    return userManager;
  }

  public void setUserManager( UserManager userManager )
  {
    this.userManager = userManager;
  }

  /**
   * The UserManagerInfos of the user-manager elements.
   */
  public List getUserManagers()
  {
    return userManagers == null ? Collections.EMPTY_LIST : userManagers;
  }

  public boolean isJAZNMode()
  {
    for ( Iterator i = getUserManagers().iterator(); i.hasNext(); )
    {
      if ( ( (UserManagerInfo)i.next() ).getName().equals( "oracle.security.jazn.oc4j.JAZNUserManager" ) )
        return true;
    }
    return false;
  }

  public String getServerSocketFactory()
  {
    return serverSocketFactory;
  }

  public boolean isDevelopment()
  {
    return development;
  }

  /**
   * The MailSessionInfos of the mail-session elements.
   */
  public List getMailSessions()
  {
    return mailSessions == null ? Collections.EMPTY_LIST : mailSessions;
  }

  /**
   * Replaces a mail session with the same location.
   */
  public synchronized void addMailSession( MailSessionInfo info )
  {
    removeMailSession( info.getLocation() );
    mailSessions = new ArrayList( getMailSessions() );
    mailSessions.add( info );
  }

  public synchronized void removeMailSession( String location )
  {
    List list = new ArrayList( getMailSessions() );
    for ( Iterator i = list.iterator(); i.hasNext(); )
    {
      if ( ( (MailSessionInfo)i.next() ).getLocation().equals( location ) )
        i.remove();
    }
    mailSessions = list;
  }

  public List getLogPaths()
  {
    return logPaths == null ? Collections.EMPTY_LIST : logPaths;
  }

  /**
   * The new paths are opened by the next getLogger.
   */
  public synchronized void setLogPaths( List logPaths )
  {
    this.logPaths = logPaths;
    logger = null;
  }

  public List getLogMails()
  {
    return logMails == null ? Collections.EMPTY_LIST : logMails;
  }

  public void setLogMails( List logMails )
  {
    this.logMails = logMails;
  }

  /**
   * A CollectionLogger writing to each log file (appending; under an OC4J instance, in the
   * instance's directory), to which initDynamicLoggers adds the logger elements.
   */
  public synchronized Logger getLogger()
  {
    if ( logger == null )
    {
      CollectionLogger collection = new CollectionLogger();
      for ( Iterator i = getLogPaths().iterator(); i.hasNext(); )
      {
        String path = (String)i.next();
        try
        {
          String file = ConfigUtils.getURL( getURL(), path ).getFile();
          if ( OC4JServer.getInstanceId() != null )
            file = IOUtils.getInstancePath( file, OC4JServer.getInstanceId(), true );
          new File( file ).getAbsoluteFile().getParentFile().mkdirs();
          collection.addLogger( new OutputStreamLogger( new PrintStream( new FileOutputStream( file, true ), true ) ) );
        }
        catch ( IOException e )
        {
          System.err.println( "Error opening log " + path + " of " + getName() + ": " + e.getMessage() );
        }
      }
      logger = collection;
    }
    return logger;
  }

  /**
   * Creates the loggers of the logger elements whose class the loader can load, and adds them to
   * getLogger(). Loggers already created are skipped, so a later call with a wider loader picks
   * up the rest; with reportMissing a class that still cannot be found is an error.
   */
  public synchronized void initDynamicLoggers( ClassLoader loader, boolean verbose, boolean reportMissing, Object context )
    throws InstantiationException
  {
    if ( loggers == null )
      return;

    for ( Iterator i = loggers.iterator(); i.hasNext(); )
    {
      LoggerConfiguration configuration = (LoggerConfiguration)i.next();
      if ( configuration.isInitialized() )
        continue;

      Logger dynamic;
      try
      {
        dynamic = (Logger)Class.forName( configuration.getClassName(), true, loader ).newInstance();
      }
      catch ( ClassNotFoundException e )
      {
        if ( reportMissing )
          throw new InstantiationException( "Logger class '" + configuration.getClassName() + "' not found" );
        continue;
      }
      catch ( Exception e )
      {
        throw new InstantiationException( "Error creating logger '" + configuration.getClassName() + "': " + e );
      }

      if ( context instanceof LoggerContext )
        dynamic.setContext( (LoggerContext)context );
      dynamic.init( configuration.getProperties() == null ? new Properties() : configuration.getProperties() );
      ( (CollectionLogger)getLogger() ).addLogger( dynamic );
      configuration.setInitialized( true );
      if ( verbose )
        System.out.println( "Logger " + configuration.getClassName() + " started for " + getName() );
    }
  }

  public synchronized Map getAttributes()
  {
    if ( attributes == null )
      attributes = new HashMap();
    return attributes;
  }

  public String toString()
  {
    return getName();
  }
}
