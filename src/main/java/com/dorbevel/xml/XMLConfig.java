package com.dorbevel.xml;

import com.dorbevel.util.Config;
import com.dorbevel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.naming.Context;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base of every configuration read from an XML file. init parses the document and hands the root
 * element's attributes and child elements to the subclass; store writes it back through
 * writeConfig. External entities (the DTDs named in DOCTYPE lines) are never fetched: they resolve
 * to the getDTDPath() resource, or to an empty document when there is none.
 */
public abstract class XMLConfig
  implements Config
{
  /**
   * When false, isUpdated never reports a change, which turns hot redeployment off.
   */
  public static boolean POLL_FILES = true;
  /**
   * Offer to rewrite files that fail validation (-rewriteXML).
   */
  public static boolean REWRITE_MISFORMED = Boolean.getBoolean( "xml.rewrite" );

  protected XMLConfig parent;
  protected File file;
  protected long lastModified;
  protected Logger logger;
  /**
   * Validate against the DTD (-validateXML). Only takes effect when the getDTDPath() resource exists.
   */
  protected boolean validate = Boolean.getBoolean( "xml.validate" );

  private URL url;
  private Context context;
  private StringBuffer problems = new StringBuffer();


  protected XMLConfig( XMLConfig parent )
  {
    this.parent = parent;
  }

  public URL getURL()
  {
    return url;
  }

  public void setURL( URL url )
  {
    this.url = url;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext( Context context )
  {
    this.context = context;
  }

  public String getName()
  {
    return url == null ? getClass().getName() : url.toString();
  }

  public String getDocumentEncoding()
  {
    // The writers emit no encoding declaration, so anything stored must be UTF-8 to read back.
    return "UTF-8";
  }

  /**
   * Reads and parses the file at the URL, which becomes this config's URL.
   */
  public void init( URL url ) throws InstantiationException, IOException
  {
    setURL( url );
    byte[] data;
    InputStream in = url.openStream();
    try
    {
      data = in.readAllBytes();
    }
    finally
    {
      in.close();
    }

    try
    {
      init( data, 0, data.length, false );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + url + ": " + e.getMessage() );
    }
    finally
    {
      initLastModifieds();
    }
  }

  /**
   * Parses the document and calls verifyDocumentType, reset, parseDeploymentRootNodeValue for each
   * root attribute, parseDeploymentMainNode for each child element, and postInit. A deployment
   * document adds to the state read from the assembly, so reset is not called for it. Validation
   * problems go to handleParserError instead.
   */
  public void init( byte[] data, int offset, int length, boolean deployment )
    throws SAXException, IOException, InstantiationException
  {
    resetProblems();
    String dtdPath = getDTDPath();
    ClassLoader loader = getClass().getClassLoader();
    URL dtd = dtdPath == null ? null : ( loader == null ? ClassLoader.getSystemResource( dtdPath ) : loader.getResource( dtdPath ) );

    InputSource source = new InputSource( new ByteArrayInputStream( data, offset, length ) );
    if ( url != null )
      source.setSystemId( url.toString() );
    Element root = createBuilder( validate && dtd != null, dtd, problems ).parse( source ).getDocumentElement();

    if ( problems.length() > 0 )
    {
      handleParserError( problems.toString(), deployment );
      return;
    }

    verifyDocumentType( root.getNodeName() );
    if ( !deployment )
      reset();

    NamedNodeMap attributes = root.getAttributes();
    for ( int i = 0; i < attributes.getLength(); i++ )
    {
      parseDeploymentRootNodeValue( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
    }

    NodeList children = root.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      if ( children.item( i ).getNodeType() == Node.ELEMENT_NODE )
        parseDeploymentMainNode( children.item( i ) );
    }

    postInit();
  }

  /**
   * Checks the root element's name; any is accepted here.
   */
  public void verifyDocumentType( String documentType ) throws InstantiationException
  {
  }

  /**
   * Restores the parsed settings to their defaults before a (re)read.
   */
  protected void reset()
  {
  }

  /**
   * Called once the whole document has been parsed.
   */
  protected void postInit() throws InstantiationException
  {
  }

  /**
   * Root attributes that no subclass knows are ignored.
   */
  protected void parseDeploymentRootNodeValue( String name, String value ) throws InstantiationException
  {
  }

  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    throw new InstantiationException( "Unknown tag in " + getName() + ": <" + node.getNodeName() + ">" );
  }

  /**
   * The class-path resource of the DTD for this document type, or null.
   */
  protected String getDTDPath()
  {
    return null;
  }

  protected abstract void writeConfig( PrintWriter out ) throws IOException;

  protected void handleParserError( String problems, boolean doingDeployment )
    throws SAXException, IOException, InstantiationException
  {
    resetProblems();
    throw new SAXException( problems );
  }

  public void resetProblems()
  {
    problems.setLength( 0 );
  }

  public void store() throws IOException
  {
    storeToURL();
  }

  /**
   * Writes this configuration to a new file at the URL, which becomes this config's URL.
   */
  public void create( URL url ) throws IOException
  {
    setURL( url );
    store();
  }

  public void storeToURL() throws IOException
  {
    File target = getURLFile();
    if ( target == null )
      target = file;
    if ( target == null && url == null )
      throw new IOException( "No URL specified to store this configuration to" );

    OutputStream out;
    if ( target != null )
    {
      if ( target.getParentFile() != null )
        target.getParentFile().mkdirs();
      out = new FileOutputStream( target );
    }
    else
    {
      URLConnection connection = url.openConnection();
      connection.setDoOutput( true );
      out = connection.getOutputStream();
    }

    PrintWriter writer = new PrintWriter( new OutputStreamWriter( out, getDocumentEncoding() ) );
    try
    {
      writeConfig( writer );
    }
    finally
    {
      writer.close();
    }
    if ( writer.checkError() )
      throw new IOException( "Error writing " + getName() );

    try
    {
      initLastModifieds();
    }
    catch ( InstantiationException e )
    {
      throw new IOException( e.getMessage() );
    }
  }

  /**
   * Remembers the file behind the URL and its timestamp, for isUpdated.
   */
  public void initLastModifieds() throws InstantiationException
  {
    file = getURLFile();
    lastModified = file == null ? 0 : file.lastModified();
  }

  public boolean isUpdated()
  {
    return POLL_FILES && file != null && file.lastModified() != lastModified;
  }

  /**
   * Forgets the recorded timestamp, so the file counts as changed at the next check.
   */
  public void invalidate()
  {
    lastModified = -1;
  }

  public void update() throws InstantiationException
  {
    try
    {
      init( getURL() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "IO error reading " + getName() + ": " + e.getMessage() );
    }
  }

  private File getURLFile()
  {
    if ( url == null || !url.getProtocol().equals( "file" ) )
      return null;
    try
    {
      return new File( url.toURI() );
    }
    catch ( URISyntaxException | IllegalArgumentException e )
    {
      return new File( url.getFile() );
    }
  }

  /**
   * A DOM builder whose external entities resolve to the given DTD, or to an empty document.
   * Errors are appended to problems, or thrown when problems is null.
   */
  static DocumentBuilder createBuilder( boolean validating, final URL dtd, final StringBuffer problems )
    throws IOException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating( validating );
    DocumentBuilder builder;
    try
    {
      builder = factory.newDocumentBuilder();
    }
    catch ( ParserConfigurationException e )
    {
      throw new IOException( "No XML parser available: " + e.getMessage() );
    }

    builder.setEntityResolver( new EntityResolver()
    {
      public InputSource resolveEntity( String publicId, String systemId ) throws IOException
      {
        InputSource source = new InputSource( dtd == null ? new ByteArrayInputStream( new byte[0] ) : dtd.openStream() );
        source.setSystemId( dtd == null ? systemId : dtd.toString() );
        return source;
      }
    } );

    builder.setErrorHandler( new ErrorHandler()
    {
      public void warning( SAXParseException e )
      {
      }

      public void error( SAXParseException e ) throws SAXException
      {
        if ( problems == null )
          throw e;
        problems.append( "Line " + e.getLineNumber() + ": " + e.getMessage() + "\n" );
      }

      public void fatalError( SAXParseException e ) throws SAXException
      {
        throw e;
      }
    } );
    return builder;
  }
}
