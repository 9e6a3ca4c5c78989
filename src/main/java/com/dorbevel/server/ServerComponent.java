package com.dorbevel.server;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.MapContext;
import com.dorbevel.naming.SubContext;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class ServerComponent extends XMLConfig
{
  /**
   * True only after setDeploymentContext was given a non-null context.
   */
  private boolean separateDeploymentContext;
  /**
   * The JndiContext where deployment information is stored. This
   * context is generally not the same as the config context, but
   * they can be the same if the config readers deem it reasonable
   * to update the config context and reflect deployment information
   * at the same time.
   */
  private Context deploymentContext;

  protected String deploymentFileName;
  protected File deploymentFile;
  protected long deploymentFileLastModified;

  protected String deploymentVersion;

  protected long deploymentTime;

  private String altDD = null;

  /**
   *  This URL is used for archives, we don't know how to deploy.
   */
  private File archiveURLFile;
  private long archiveURLLastModified;
  /**
   * The changed archive timestamp seen at the last poll, used to tell a finished copy from one
   * still in progress.
   */
  private long archiveURLTempLastModified;

  protected boolean autoUnpack;
  private URL archiveURL;



  /**
   *  The context to use for obtaining "packaged" version of
   *  documents. The value of this variable depends on the nature
   *  of the classloading model in effect.
   */
  private Context packagedContext;


  protected ServerComponent( XMLConfig parent )
  {
    super( parent );
  }

  /**
   * Get the location for the environment's deployment information. As a
   * convenince for the app server programmers, this method will create the
   * subcontext if it doesn't already exist.
   */
  public final Context getDeploymentContext()
    throws InstantiationException
  {
    try
    {
      // The context is looked up or created once and cached. A NamingException thrown inside this
      // block, including the one for the ClassCastException, is caught by the outer handler and
      // rethrown as InstantiationException.
      if ( deploymentContext == null )
      {
        if ( getContext() == null )
        {
          // Not context relative
          return null;
        }

        try
        {
          deploymentContext = (Context)this.getContext().lookup(
            getDefaultDeploymentSubname() );
        }
        catch ( NameNotFoundException nnf )
        {
          // No deployment info is like no deployment
          deploymentContext =
            getContext().createSubcontext(getDefaultDeploymentSubname() );
        }
        catch ( ClassCastException e )
        {
          // The deployment subname is bound to a file, not a directory
          throw new NamingException( "Deployment directory "+
                                     getDefaultDeploymentSubname() +
                                     " was a file" );
        }

      }

      return deploymentContext;
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Error creating deployment directory: "+e.getMessage() );
    }
  }


  protected String getDefaultDeploymentSubname()
  {
    // Subclasses that use deployment contexts must override this, because the base version always
    // throws.
    throw new InternalError( "Should never get called for " + this);
  }

  /**
   * Fetches a System File object that corresponds to this ServerComponent.
   * A File object may not be available if this ServerComponent is loaded
   * from a JAR file.
   *
   * @param forceTempFile true to create temp file if necessary
   * @exception IOException the preferred (temp) file could not be created
   */
  public File getFile( boolean forceTempFile ) throws IOException
  {
    try
    {
      if ( ( getContext() instanceof com.dorbevel.naming.file.FileContext ) )
      {
        return ( (com.dorbevel.naming.file.FileContext)getContext() ).getFile();
      }
      else if ( getContext() instanceof ArchiveContext )
      {
        return ( (ArchiveContext)getContext() ).getFile();
      }
      else if ( !forceTempFile )
      {
        return null;
      }
      else
      {
        // A temp file is only filled from an in-memory archive that holds data. Any other context
        // raises a RuntimeException.
        File tmp = File.createTempFile( "ejb-jar", ".jar" );

        ByteString bs = null;
        if ( getContext() instanceof com.dorbevel.naming.archive.MemoryArchiveContext )
        {
          bs = ( (com.dorbevel.naming.archive.MemoryArchiveContext)getContext() ).getData();
        }

        if ( bs != null )
        {
          FileOutputStream fos = new FileOutputStream( tmp );
          try
          {
            fos.write( bs.data, bs.offset, bs.length );
          }
          finally
          {
            fos.close();
          }
        }
        else
        {
          throw new RuntimeException( "Unsupported context type: "+getContext().getClass().getName() );
        }

        return tmp;
      }
    }
    catch ( NamingException e2 )
    {
      throw new IOException( "NamingException: "+e2.getMessage() );
    }
  }

  protected void parseDeploymentRootNodeValue( String nodeName, String value ) throws InstantiationException
  {
    if ( nodeName.equals( "deployment-time" ) )
    {
      try
      {
        // Parsed as hexadecimal, so "1a" gives 26. A malformed value is ignored and the previous
        // deploymentTime is kept.
        deploymentTime = Long.parseLong( value, 16 );
      }
      catch ( NumberFormatException e )
      {
      }
    }
    else if (nodeName.equals( "deployment-version"))
    {
      deploymentVersion = value;
    }
    else
    {
      super.parseDeploymentRootNodeValue( nodeName, value );
    }
  }

  public void parseMainDeploymentNode( Node node ) throws InstantiationException
  {
    // Node names starting with "#", such as text and comments, are ignored. Every element reaching
    // this base method is rejected.
    if ( node.getNodeName().startsWith( "#" ) )
    {
      return;
    }

    throw new InstantiationException( "Unknown tag: " + node.getNodeName() );
  }

  /**
   * Initializes this ServerComponent from the assembly descriptor, or from
   * the alternate descriptor if one is set.
   *
   * @exception InstantiationException A fatal error occurred and this
   *   container cannot recover from it
   */
  public void init()
    throws InstantiationException
  {
    // Not context relative, grab it from this directory
    if ( getContext() == null )
    {
      try
      {
        init( getURL() );
        return;
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "IO error reading " + this + ": " + e.getMessage() );
      }
    }

    try
    {
      byte [] data = null;
      // An alternate descriptor, if set, is read from the file system and the context is not
      // consulted.
      if (getAltDD() == null)
      {
        Context context = getContext();
        if (context instanceof MemoryArchiveContext)
        {
          ByteString bs = ((MemoryArchiveContext)context).lookupString( getAssemblyDescriptorPath() );
          if (bs == null)
          {
            throw new javax.naming.NameNotFoundException( getAssemblyDescriptorPath() );
          }
          init( bs.data, bs.offset, bs.length, false );
        }
        else
        {
          Object o = context.lookup( getAssemblyDescriptorPath() );
          try
          {
            data = (byte[])o;
          }
          catch (ClassCastException cce) // Could have been a directory
          {
            if ( o instanceof Context )
              throw new InstantiationException( getAssemblyDescriptorPath() + " was a directory, not a valid XML file as expected" );
            else
              throw cce;
          }
          init( data, 0, data.length, false );
        }
      }
      else
      {
        data = IOUtils.getContent( new File(getAltDD()) );
        init( data, 0, data.length, false );
      }
    }
    catch ( NameNotFoundException e )
    {
      // NameNotFoundException must be caught before NamingException, its superclass, so that a
      // missing descriptor is reported as ConfigFileNotFoundException.
      throw new ConfigFileNotFoundException( "Unable to find/read assembly info for " + getContext() + " (" + e.getMessage() + ")" );
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Unable to find/read assembly info for " + getContext() + " (" + e.getMessage() + ")" );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + getAssemblyDescriptorPath() + " in " + getContext() + ": " + e.getMessage() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "IO Error parsing " + getAssemblyDescriptorPath() + " in " + getContext() + ": " + e.getMessage() );
    }
  }


  /**
   * Initializes the deployment-specific information for this ServiceComponent.
   * If no deployment descriptor is found, the default one is copied from
   * the archive and deployed.
   *
   * @exception InstantiationException A fatal error occurred and this
   *   container cannot recover from it
   * @return an informative reason why this JAR was not deployed, or null
   *   if it was successfully deployed.
   */
  public String initDeployment()
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
    {
      System.out.println("ServerComponent.initDeployment(): begin");
    }

    Context deploymentContext = this.getDeploymentContext();

    try
    {
      String deploymentDescriptorPath = getDeploymentDescriptorPath();

      if (deploymentContext instanceof MemoryArchiveContext)
      {
        ByteString bs = ((MemoryArchiveContext)deploymentContext).lookupString( deploymentDescriptorPath );
        bs = ((MemoryArchiveContext)deploymentContext).lookupString( "/" + deploymentDescriptorPath );
        if (bs != null)
        {
          return initDeployment( bs.data, bs.offset, bs.length );
        }
      }

      Object o = deploymentContext.lookup( deploymentDescriptorPath );
      byte[] data = (byte[])o;
      return initDeployment(data, 0, data.length);
    }
    catch ( NameNotFoundException e )
    {
      // No deployment info is like no deployment
      return copyAndDeploy(true);
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Unable to find/read deployment info for " + deploymentContext + " (" + e.getMessage() + ")" );
    }
    finally
    {
      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.initDeployment(): end");
      }
    }
  }


  /**
   * Convenience method for externals if the info is in a [relatively small]
   * data block.
   *
   * @exception InstantiationException A fatal error occurred and this
   *   container cannot recover from it
   * @return an informative reason why this JAR was not deployed, or null
   *   if it was successfully deployed.
   */
  public final String initDeployment( byte [] data )
    throws InstantiationException, SQLException
  {
    return initDeployment( data, 0, data.length );
  }


  /**
   * Convenience method for externals if the info is in a [relatively small]
   * data block.
   *
   * @exception InstantiationException A fatal error occurred and this
   *   container cannot recover from it
   * @return an informative reason why this JAR was not deployed, or null
   *   if it was successfully deployed.
   */
  public String initDeployment( byte [] deploymentData, int deploymentOffset, int deploymentLength )
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
    {
      System.out.println("ServerComponent.initDeployment(data, 0, " + deploymentLength + "): begin");
    }

    Context deploymentContext = this.getDeploymentContext();


    try
    {
      init( deploymentData, deploymentOffset, deploymentLength, true );

      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.initDeployment: returning NULL");
      }

      return null;
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + getDeploymentDescriptorPath() + " at " + deploymentContext + ": " + e.getMessage() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error parsing " + getDeploymentDescriptorPath() + " in " + deploymentContext + ": " + e.getMessage() );
    }
    finally
    {
      // Timestamps are recorded even when parsing fails, so isUpdated compares against the files
      // of this attempt.
      this.initLastModifieds();
      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.initDeployment(data, 0, " + deploymentLength + "): end");
      }
    }

  }


  /**
   * Copies the default deployment descriptor from the archive to the
   * deployment context and deploys it.
   *
   * @exception InstantiationException A fatal error occurred and this
   *   container cannot recover from it
   * @return an informative reason why this JAR was not deployed, or null
   *   if it was successfully deployed.
   */
  public String copyAndDeploy( boolean can_update )
    throws InstantiationException
  {
    if (ApplicationServer.DEBUG)
    {
      System.out.println("ServerComponent.copyAndDeploy(" + can_update + "): begin");
    }

    // Without a separate deployment context there is no separate default to copy, so only the
    // reason string is returned.
    if ( !isSeparateDeploymentContext() || getContext() == null )
    {
      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.copyAndDeploy(" + can_update + "): end--initDeployment");
      }
      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.copyAndDeploy(" + can_update + "): end--Previous deployment not found");
      }

      return "Previous deployment not found";
    }

    try
    {
      // getDefaultDeploymentSubname() is the name of the directory to search in
      Context dir = (Context)getContext().lookup( getDefaultDeploymentSubname() );

      String deploymentDescriptorPath = getDeploymentDescriptorPath();

      if (ApplicationServer.DEBUG)
      {
        System.out.println("  deploymentDescriptorPath = " + deploymentDescriptorPath);
      }

      Object o = dir.lookup( deploymentDescriptorPath );
      byte[] data = (byte[])o;
      if ( can_update )
      {
        // bind, unlike rebind, fails with a NamingException if the name is already bound, and that
        // surfaces as InstantiationException below.
        getDeploymentContext().bind( getDeploymentDescriptorPath(), data );
        try
        {
          // The message is only a log line. Failure to get a name from getNameInNamespace does not
          // stop deployment.
          System.out.println( "Copying default deployment descriptor from archive at "+
                              this.getContext().getNameInNamespace()+"/"+
                              getDefaultDeploymentSubname()+"/"+
                              getDeploymentDescriptorPath()+" to deployment directory "+
                              this.getDeploymentContext().getNameInNamespace()+
                              "..." );
        }
        catch ( NamingException e )
        {
        }
      }

      String toReturn = initDeployment( data, 0, data.length );

      return toReturn;
    }
    catch ( NameNotFoundException e )
    {
      // No default deployment descriptor was supplied

      if (ApplicationServer.DEBUG)
      {
        System.out.println("NameNotFoundException: Unable to find/read deployment info for "
                           + this.deploymentContext + " (" + e.getMessage() + ")");
      }
    }
    catch ( NamingException e )
    {
      if (ApplicationServer.DEBUG)
      {
        System.out.println("NamingException: Unable to find/read deployment info for "
                           + this.deploymentContext + " (" + e.getMessage() + ")");
      }
      throw new InstantiationException( "Unable to find/read deployment info for " + this.deploymentContext + " (" + e.getMessage() + ")" );
    }
    finally
    {
      if (ApplicationServer.DEBUG)
      {
        System.out.println("ServerComponent.copyAndDeploy(" + can_update + "): end--initDeployment");
      }
    }

    if (ApplicationServer.DEBUG)
    {
      System.out.println("ServerComponent.copyAndDeploy(" + can_update + "): end--Previous deployment not found");
    }


    return "Previous deployment not found";
  }


  /**
   * Rejects unknown deployment tags when a deployment context is present.
   *
   * @exception InstantiationException the deployment descriptor is not correct
   */
  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    // When a deployment context exists, unknown deployment tags are errors. Otherwise the decision
    // is left to XMLConfig.
    if ( this.getDeploymentContext() != null )
    {
      throw new InstantiationException( "Unknown deployment tag in " + getDeploymentContext() + "/" + this.getDeploymentDescriptorPath() + ": <" + node.getNodeName() + ">" );
    }
    else
    {
      super.parseDeploymentMainNode( node );
    }
  }


  /**
   * Gets a default path for reading assembly descriptors.
   */
  public String getAssemblyDescriptorPath()
  {
    // Must be overridden by any subclass that reads or stores an assembly descriptor.
    throw new InternalError( "Should never get called for " + this );
  }


  /**
   * Gets a default path for reading deployment descriptors.
   */
  public String getDeploymentDescriptorPath()
  {
    // Must be overridden by any subclass that reads or stores a deployment descriptor.
    throw new InternalError( "Should never get called for " + this );
  }


  /**
   * Sets the deployment context to the directory named by the given file URL,
   * creating the directory if it does not exist.
   */
  public void setDeploymentURL( URL url ) throws InstantiationException, IOException
  {
    if ( !url.getProtocol().equals("file") )
    {
      throw new InstantiationException( "deployment-directory attributes must be file URLs" );
    }

    // Ensure that there is a full path here...
    File file = new File( url.getFile() );
    if ( !file.exists() )
    {
      IOUtils.makePath( new File( file.getCanonicalPath() + File.separator + "dummy" ) );
    }
    setDeploymentContext( new com.dorbevel.naming.file.ContentFileContext( file, null ) );
  }


  /**
   * Sets the deployment context for this component. If this is not the same
   * as the configuration context, then the deployment files are stored
   * seaparately from the assembly files.
   */
  public void setDeploymentContext( Context deploymentContext )
  {
    this.deploymentContext = deploymentContext;

    // The flag only follows this setter. A context created lazily by getDeploymentContext fills
    // the field but leaves the flag false.
    if ( deploymentContext == null )
    {
      separateDeploymentContext = false;
    }
    else
    {
      separateDeploymentContext = true;
    }
  }


  /**
   * Indicates whether or not we have declared the deploymentContext,
   * our way of stating that we want our deployment context stored separately.
   */
  public final boolean isSeparateDeploymentContext()
  {
    return separateDeploymentContext;
  }


  /**
   *  This method is called on the first startup to make sure we
   *  and any inner components are deployed. This method also makes sure
   *  the default deployment information is around when the application
   *  starts up.
   *
   *  When the context is null, nothing is deployed and the old
   *  deployment information is kept.
   *
   *  @exception InstantiationException The deployment data could not be
   *    read or parsed.
   *  @exception IOException The deployment could not be stored.
   */
  public void deployAndInit() throws IOException, InstantiationException
  {
    if ( ApplicationServer.DEBUG ) System.out.println("ServerComponent.deployAndInit(): begin");

    // Without a context nothing is deployed and the existing deployment information is kept.
    if ( getContext() == null )
    {
      return;
    }

    String deploymentReason = "Previous deployment not found";

    try
    {
      Context deploymentContext = this.getDeploymentContext();

      // For an in-memory archive, a missing descriptor gives null rather than
      // NameNotFoundException. The reason stays "Previous deployment not found" and copyAndDeploy
      // is not tried, unlike for other contexts.
      if (deploymentContext instanceof MemoryArchiveContext)
      {
        ByteString bs = ((MemoryArchiveContext)deploymentContext).lookupString( getDeploymentDescriptorPath() );
        if (bs != null)
        {
          init( bs.data, bs.offset, bs.length, true );
          deploymentReason = null;
        }
      }
      else
      {
        Object o = deploymentContext.lookup( getDeploymentDescriptorPath() );
        byte[] data = (byte[])o;
        init( data, 0, data.length, true );
        deploymentReason = null;
      }
    }
    catch ( NameNotFoundException e )
    {
      deploymentReason = copyAndDeploy( true );
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Unable to find/read deployment info for " + getDeploymentContext() + " (" + e.getMessage() + ")" );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + getDeploymentDescriptorPath() + " at " + getDeploymentContext() + ": " + e.getMessage() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error parsing " + getDeploymentDescriptorPath() + " in " + getDeploymentContext() + ": " + e.getMessage() );
    }
    finally
    {
      // Timestamps are refreshed whether reading succeeded, fell back to copyAndDeploy, or failed.
      this.initLastModifieds();
    }

    // Perform deployment if necessary
    if ( deploymentReason == null &&
         getContext() instanceof LastModifiedContainer &&
         ( deploymentContext == null ||
           deploymentContext instanceof LastModifiedContainer ) )
    {
      long al = getLastModified((LastModifiedContainer)this.getContext(), getAssemblyDescriptorPath());
      long dl = getLastModified((LastModifiedContainer)deploymentContext, getDeploymentDescriptorPath());

      // Compare timestamps with a resolution of 1 second.
      if ( dl/1000 <= al/1000 )
      {
        if ( dl/1000 < al/1000 )
        {
          deploymentReason = "Assembly had been updated";
        }
      }
    }

    // Any stored deployment version other than this exact literal, including none at all, forces a
    // redeploy and overrides a null reason found above.
    if (getDeploymentVersion() == null || !"9.0.3.0.0".equals(getDeploymentVersion()))
    {
      deploymentReason = "New server version detected";
    }

    // A redeploy applies the defaults first, then stores the deployment, then runs postInit.
    if (deploymentReason != null)
    {
      System.out.println( "Auto-deploying " + this + " (" + deploymentReason + ")..." );
      this.initDefaultSettings();
      storeDeployment();
      postInit();
    }

    if ( ApplicationServer.DEBUG ) System.out.println("ServerComponent.deployAndInit(): end");
  }


  /**
   * Unwraps nested SubContexts and MemoryArchiveContexts to find the
   * file behind the given context.
   */
  public static File getFile( Context context, String name )
  {
    // Walks a chain of SubContexts down to the innermost context. If that is an in-memory archive,
    // it climbs its parents, through both archive and SubContext links, to the outermost archive.
    // The name is ignored in that case and the file of the whole archive is returned.
    if (context instanceof SubContext)
    {
      SubContext sc = (SubContext)context;
      while ( sc.getContext() instanceof SubContext )
      {
        sc = (SubContext)sc.getContext();
      }

      if ( sc.getContext() instanceof MemoryArchiveContext )
      {
        context = sc.getContext();
      }
    }

    if (context instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext mac = (MemoryArchiveContext)context;
      // The loop ends as soon as the parent is neither an archive nor a SubContext wrapping one.
      while ( true )
      {
        if ( mac.getParent() instanceof MemoryArchiveContext )
        {
          mac = (MemoryArchiveContext)mac.getParent();
          continue;
        }

        if (mac.getParent() instanceof SubContext)
        {
          SubContext sc = (SubContext)mac.getParent();
          while ( sc.getContext() instanceof SubContext )
          {
            sc = (SubContext)sc.getContext();
          }

          if ( sc.getContext() instanceof MemoryArchiveContext )
          {
            mac = (MemoryArchiveContext)sc.getContext();
            continue;
          }
        }

        return com.dorbevel.naming.ContextUtils.getFile( mac, false );
      }
    }

    return com.dorbevel.naming.ContextUtils.getFile( context, name, false );
  }

  /**
   * Uses the same unwrapping as getFile. For anything inside an in-memory archive, the whole
   * archive's timestamp is returned and name is ignored. Other containers are asked for the named
   * entry.
   */
  public static long getLastModified( LastModifiedContainer context, String name ) throws IOException
  {
    if (context instanceof SubContext)
    {
      SubContext sc = (SubContext)context;
      while ( sc.getContext() instanceof SubContext )
      {
        sc = (SubContext)sc.getContext();
      }

      if ( sc.getContext() instanceof MemoryArchiveContext )
      {
        context = (LastModifiedContainer)sc.getContext();
      }
    }

    if (context instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext mac = (MemoryArchiveContext)context;
      while ( true )
      {
        if ( mac.getParent() instanceof MemoryArchiveContext )
        {
          mac = (MemoryArchiveContext)mac.getParent();
          continue;
        }

        if (mac.getParent() instanceof SubContext)
        {
          SubContext sc = (SubContext)mac.getParent();
          while ( sc.getContext() instanceof SubContext )
          {
            sc = (SubContext)sc.getContext();
          }

          if ( sc.getContext() instanceof MemoryArchiveContext )
          {
            mac = (MemoryArchiveContext)sc.getContext();
            continue;
          }
        }

        return mac.getLastModified();
      }
    }
    else
    {
      return context.getLastModified( name );
    }
  }


  /**
   * Stores the configuration back to the context. This can only be done
   * if the configuration is not a direct URL value.
   */
  public void store() throws IOException
  {
    store(true);
  }


  public byte[] getConfigContent() throws IOException
  {
    ByteArrayOutputStream orionDescriptorOut = new ByteArrayOutputStream();
    PrintWriter orionDescriptorWriter = new PrintWriter( new OutputStreamWriter( orionDescriptorOut, getDocumentEncoding() ) );
    this.writeConfig( orionDescriptorWriter );
    // The writer buffers, so it must be flushed before the bytes are taken.
    orionDescriptorWriter.flush();

    return orionDescriptorOut.toByteArray();
  }


  public byte[] getDeploymentContent() throws IOException
  {
    ByteArrayOutputStream orionDescriptorOut = new ByteArrayOutputStream();
    PrintWriter orionDescriptorWriter = new PrintWriter( new OutputStreamWriter( orionDescriptorOut, getDocumentEncoding() ) );
    this.writeOrionConfig( orionDescriptorWriter );
    // The writer buffers, so it must be flushed before the bytes are taken.
    orionDescriptorWriter.flush();

    return orionDescriptorOut.toByteArray();
  }


  /**
   * Stores the configuration back to the context. This can only be done
   * if the configuration is not a direct URL value.
   */
  public void store( boolean store_last_modified ) throws IOException
  {
    if ( getContext() == null )
    {
      super.store();
      return;
    }

    byte[] orionDescriptorData = getConfigContent();

    try
    {
      String path = getAssemblyDescriptorPath();
      // For a nested path such as "a/b.xml", the parent "a" is created first. A NamingException,
      // for example because it already exists, is ignored.
      if ( path.indexOf("/") >= 0 )
      {
        try
        {
          getContext().createSubcontext(path.substring(0,path.lastIndexOf('/')));
        }
        catch ( NamingException e )
        {
        }
      }
      getContext().rebind( getAssemblyDescriptorPath(), orionDescriptorData );

      // The assembly descriptor's timestamp is set to the deployment descriptor's, so the two are
      // equal. The dl < al test in deployAndInit then does not mistake this rewrite for an
      // assembly update.
      if ( store_last_modified &&
           getContext() instanceof LastModifiedContainer &&
           ( deploymentContext == null ||
             deploymentContext instanceof LastModifiedContainer ) )
      {
        try
        {
          ((LastModifiedContainer)getContext()).setLastModified( getAssemblyDescriptorPath(),
                                                                 getLastModified((LastModifiedContainer)this.getDeploymentContext(), getDeploymentDescriptorPath()) );
        }
        catch ( IOException e )
        {
        }
      }
    }
    catch ( NamingException e )
    {
      try
      {
        throw new IOException( "Error writing descriptor '" + getAssemblyDescriptorPath() + "' at '" + this.getContext().getNameInNamespace() + "': " + e.getMessage() );
      }
      catch ( NamingException ne )
      {
        throw new IOException( "Error writing descriptor '" + getAssemblyDescriptorPath() + "': " + e.getMessage() );
      }
    }
    catch ( InstantiationException e )
    {
      throw new IOException( "Error reading directory: " + e.getMessage() );
    }

    try
    {
      if ( store_last_modified )
        this.initLastModifieds();
    }
    catch ( InstantiationException e )
    {
      throw new IOException( e.getMessage() );
    }
  }


  protected boolean storeDeploymentIfStandalone()
  {
    return false;
  }


  /**
   * Stores the configuration back to the deployment context.
   */
  public void storeDeployment() throws IOException, InstantiationException
  {
    // Without a context, the deployment content is written to the URL only when a subclass opts
    // in. Otherwise the plain configuration is stored.
    if ( this.getContext() == null )
    {
      if ( storeDeploymentIfStandalone() )
      {
        IOUtils.writeContent( getURL() , getDeploymentContent() );
      }
      else
      {
        store();
      }
      return;
    }

    byte[] orionDescriptorData = getDeploymentContent();

    try
    {
      getDeploymentContext().rebind( getDeploymentDescriptorPath(), orionDescriptorData );
      // The deployment descriptor's timestamp is set to the assembly's for the same reason, so the
      // stored deployment never looks older than the assembly it came from.
      if ( getContext() instanceof LastModifiedContainer &&
           ( deploymentContext == null ||
             deploymentContext instanceof LastModifiedContainer ) )
      {
        ((LastModifiedContainer)deploymentContext).setLastModified( getDeploymentDescriptorPath(), getLastModified((LastModifiedContainer)this.getContext(), getAssemblyDescriptorPath()));
      }
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Error writing orion-descriptor: " + e.getMessage() );
    }

    this.initLastModifieds();
  }


  /**
   * Retrieves the last modified information for this XMLConfig. This is composed of individual
   * files
   */
  public void initLastModifieds() throws InstantiationException
  {
    if ( this.getContext() == null )
    {
      super.initLastModifieds();
      return;
    }

    // The file of the assembly descriptor is used when available. Otherwise the file behind the
    // context itself is used.
    file = com.dorbevel.naming.ContextUtils.getFile( this.getContext(), getAssemblyDescriptorPath(), false );
    if (file == null)
    {
      // Fall back to the file of the context itself, e.g. for a MemoryArchiveContext
      file = com.dorbevel.naming.ContextUtils.getFile( this.getContext(), false );
    }

    deploymentFile = com.dorbevel.naming.ContextUtils.getFile( this.getDeploymentContext(), getDeploymentDescriptorPath(), false );

    if ( deploymentFile != null )
    {
      deploymentFileLastModified = deploymentFile.lastModified();
    }
    else
    {
      // A zero timestamp goes with a null file. isUpdated skips null files, so this value is never
      // compared.
      deploymentFileLastModified = 0;
    }

    if ( file != null )
    {
      lastModified = file.lastModified();
    }
    else
    {
      lastModified = 0;
    }

    // The archive timestamp is refreshed only when an archive URL was set.
    if (archiveURLFile != null)
    {
      archiveURLLastModified = archiveURLFile.lastModified();
    }
  }

  /**
   * Initialize default settings for automatic deployment, or whenever
   * a deployment media is missing or removed.
   *
   * <p>The recommended implementation of this method is:
   * <pre>
   * {
   *         // Do nothing
   * }
   * </pre>
   *
   */
  public void initDefaultSettings() throws InstantiationException
  {
    // Do nothing
  }

  /**
   * Returns the deployment version of this component
   */
  public String getDeploymentVersion()
  {
    return deploymentVersion;
  }

  /**
   *  Sets the URL for a JAR or ZIP file.
   */
  public void setArchiveURL( URL url )
  {
    this.archiveURL = url;
    this.archiveURLFile = new File( url.getFile() );
    // url must not be null. File.lastModified returns 0 for a file that does not exist.
    this.archiveURLLastModified = archiveURLFile.lastModified();
  }

  /**
   *  Unpacks the archive if needed, then reinitializes and, if context
   *  relative, redeploys this component.
   */
  public void update() throws InstantiationException
  {
    try
    {
      // The archive URL, if set, takes precedence over the component's own URL. The unpacked
      // result then becomes the URL that init reads from.
      URL unpackedURL = ApplicationServer.autoUnpack( archiveURL == null ? getURL() : archiveURL, autoUnpack, logger );
      setURL(unpackedURL);
      init();
      // Only context-relative components have a deployment context to redeploy.
      if (getContext() != null)
      {
        redeploy();
      }
    }
    finally
    {
      // Timestamps are refreshed even when unpacking or init fails.
      this.initLastModifieds();
    }
  }

  protected void redeploy() throws InstantiationException
  {
    initDeployment();
  }

  public URL getRealURL()
  {
    if (archiveURL != null)
    {
      return archiveURL;
    }

    return this.getURL();
  }

  /**
   *  Check if the J2EE service component has been updated. Checks both
   *  the archiveURL, the assembly descriptor based on the normal
   *  lastmodified mechanism
   *
   *  @return true, if the source has changed since any of the files
   *          have changed.
   */
  public boolean isUpdated()
  {
    // With file polling off, nothing is ever reported as updated.
    if (!POLL_FILES) return false;

    // If this was generated from a URL, allow the automatic invalidation
    // system to check it too
    if ( archiveURLFile != null && archiveURLFile.lastModified() != this.archiveURLLastModified )
    {
      // If the file has been touched, but is in the midst of downloading.... don't update
      if (archiveURLTempLastModified == archiveURLFile.lastModified())
      {
        // It is out of date if there is a new temp file
        return true;
      }

      archiveURLTempLastModified = archiveURLFile.lastModified();
    }

    if ( file != null && this.file.lastModified() != this.lastModified )
    {
      return true;
    }

    return deploymentFile != null && this.deploymentFile.lastModified() != this.deploymentFileLastModified;
  }

  /**
   * Return a URL for the deployment-descriptors context location, without
   * throwing an exception if it's a directory
   */
  public URL getDeploymentURL()
  {
    // The directory behind the deployment context is preferred, then the file behind the assembly
    // context. getURL is the fallback for both.
    if ( deploymentContext != null && getContext() != null )
    {
      try
      {
        File urlFile = com.dorbevel.naming.ContextUtils.getFile( deploymentContext, false );
        URL url = urlFile == null ? null : urlFile.toURL();
        if (url != null) return url;
      }
      catch ( IOException e )
      {
      }
    }
    else if ( getContext() != null )
    {
      File f = com.dorbevel.naming.ContextUtils.getFile( getContext(), false );
      try
      {
        if (f != null) return f.toURL();
      }
      catch ( MalformedURLException e )
      {
      }
    }
    return getURL();
  }

  public abstract void writeOrionConfig( PrintWriter writer ) throws IOException ;

  protected void handleParserError( String problems, boolean doingDeployment ) throws SAXException, IOException, InstantiationException
  {
    try
    {
      // Recovery is attempted only while validating with rewriting enabled. Otherwise the
      // collected problems are raised at once.
      if ( !validate || !REWRITE_MISFORMED )
      {
        throw new SAXException( problems );
      }

      // Validation is switched off while re-reading. A parse error during the re-read then hits
      // the first check above and throws, instead of entering this prompt again. It is switched
      // back on in the finally block.
      validate = false;

      try
      {
        // Reinitialize everything to its former state
        if ( getContext() == null )
        {
          byte data[] = IOUtils.getContent( getURL() );
          init( data, 0, data.length, doingDeployment );
        }
        else
        {
          if ( doingDeployment )
          {
            initDeployment();
          }
          else
          {
            init();
          }
        }

        // Prompt the user for rewrite
        if ( getContext() == null )
        {
          System.err.println( "The following errors occured processing " + getURL() + ":" );
        }
        else
        {
          System.err.println( "The following errors occured processing " +
                              ( doingDeployment ? getDeploymentContext() + "/" + getDeploymentDescriptorPath() :
                                getContext() + "/" + getAssemblyDescriptorPath() ) + ":" );
        }
        System.err.println( problems );
        System.err.println( "Rewrite it to look like this?" );
        PrintWriter out = new PrintWriter( System.err, true );
        if ( doingDeployment )
        {
          writeOrionConfig( out );
        }
        else
        {
          writeConfig( out );
        }
        out.println();
        out.flush();
        System.err.println( "Yes/No?" );
        BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

        boolean rewrite = false;

        try
        {
          // readLine returns null when standard input is closed, which gives a
          // NullPointerException here and is treated as a "no".
          rewrite = reader.readLine().toLowerCase().startsWith( "y" );
        }
        catch ( NullPointerException e )
        {
          // Occurs when input goes away, as in process is nohup-ed
        }

        if ( rewrite )
        {
          if ( getContext() == null )
          {
            if ( doingDeployment )
            {
              storeDeploymentToURL();
            }
            else
            {
              storeToURL();
            }
            System.out.println( "Config updated..." );
          }
          else
          {
            if ( doingDeployment )
            {
              storeDeployment();
            }
            else
            {
              store();
            }
            System.out.println( "Config updated..." );
          }

          initLastModifieds();
        }
        else
        {
          // If the user declines, the original problems are raised as a parse failure.
          throw new SAXException( problems );
        }
      }
      finally
      {
        validate = true;
      }
    }
    finally
    {
      // The collected problems are cleared on every path, including a rethrow.
      resetProblems();
    }
  }

  /**
   *  Checks to see if the Archive URL (JAR, ZIP, etc.) has been
   *  updated.
   */
  public boolean isArchiveUpdated()
  {
    if (archiveURLFile == null) return false;
    return archiveURLFile.lastModified() != this.archiveURLLastModified;
  }

  /**
   * Returns the URL of the archive (JAR, ZIP, etc.), if one was set.
   */
  public URL getArchiveURL()
  {
    return this.archiveURL;
  }


  public void storeDeploymentToURL() throws IOException
  {
    if ( file == null && getURL() == null )
    {
      throw new IOException( "No URL specified to store this configuration to" );
    }

    OutputStream out = null;
    // A known file takes precedence over the URL.
    if ( file != null )
    {
      out = new FileOutputStream( file );
    }
    else
    {
      out = getURL().openConnection().getOutputStream();
    }
    // The writer is closed before the stream so that buffered text is flushed into it.
    try
    {
      PrintWriter pout = new PrintWriter( new OutputStreamWriter( out, getDocumentEncoding() ) );
      writeOrionConfig( pout );
      pout.close();
    }
    finally
    {
      out.close();
    }
    try
    {
      this.initLastModifieds();
    }
    catch ( InstantiationException e )
    {
      throw new IOException( e.getMessage() );
    }
  }


  /**
   * Returns the context to use for packaged resources
   */
  public Context getPackagedContext()
  {
    // Falls back to the normal context when no packaged context was set.
    if (packagedContext != null)
      return packagedContext;
    else
      return getContext();
  }

  /**
   * Sets the context to use for packaged resources. This context should be an
   * independent context.
   */
  public void setPackagedContext(Context context)
  {
    packagedContext = context;
  }

  public void setAltDD(String altDD)
  {
    this.altDD = altDD;
  }

  public String getAltDD()
  {
    return altDD;
  }


  public URL getPackagedURL()
  {
    return getURL();
  }

  public long getDeploymentFileLastModified() throws InstantiationException, IOException
  {
    // Returns 0 when the deployment context cannot report timestamps.
    if (getDeploymentContext() instanceof LastModifiedContainer)
    {
      return ((LastModifiedContainer)getDeploymentContext()).getLastModified(getDeploymentDescriptorPath());
    }
    return 0L;
  }


  /**
   * Sets an environment value.
   *
   * @param component the component whose deployment is stored afterwards
   * @param path the name of the environment entry to set the value to
   * @param enventry_context the context the new value is bound in
   */
  public static void setEnvironmentEntry( ServerComponent component, String path, Object value, EnvironmentEntry entry,
                                             Context enventry_context )
    throws InstantiationException, IOException
  {
    if ( entry == null )
    {
      throw new InstantiationException( "No such environment entry: '" + path +"'" );
    }

    Object old_value = entry.getValue();

    // The value is set as a string, and getValue converts it. If that conversion fails, the old
    // value's string form is restored before rethrowing.
    entry.setRuntimeValue( value.toString() );

    Object new_value;

    try
    {
      new_value = entry.getValue();
    }
    catch ( InstantiationException e )
    {
      // Reset if we throw an exception
      entry.setRuntimeValue( old_value.toString() );
      throw e;
    }

    // The enventry context must be a MapContext, or the cast fails.
    try
    {
      ((MapContext)enventry_context).rebind( path, new_value, true );
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Naming error: "+e );
    }

    // The deployment is stored so that the new value is kept.
    component.storeDeployment();
  }
}
