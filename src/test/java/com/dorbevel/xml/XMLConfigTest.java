/*
 * Exercises an XMLConfig subclass through a temporary file. init reads the file, and the subclass
 * hooks collect the root's name attribute and each item element. store writes the values back
 * through writeConfig, and isUpdated and update respond to a changed modification time. A second
 * test checks that a wrong root element or an unknown child element raises InstantiationException.
 */
package com.dorbevel.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;

public class XMLConfigTest
{
  /**
   * A config file in the shape of the server's own: root attributes and repeated child elements.
   */
  static class SampleConfig extends XMLConfig
  {
    String name;
    List items = new ArrayList();

    SampleConfig()
    {
      super( null );
    }

    public void verifyDocumentType( String root ) throws InstantiationException
    {
      // The root element's name arrives here, and throwing makes init fail.
      // refusesOtherDocumentsAndUnknownTags looks for the "not a sample file" wording in the
      // message.
      if ( !root.equals( "sample" ) )
        throw new InstantiationException( getName() + " contained a " + root + " file, not a sample file as expected" );
    }

    protected void reset()
    {
      // Clears what the hooks collected. After update() the test expects three items, not the old
      // three plus three more.
      name = null;
      items.clear();
    }

    protected void parseDeploymentRootNodeValue( String key, String value )
    {
      if ( key.equals( "name" ) )
        name = value;
    }

    protected void parseDeploymentMainNode( Node node ) throws InstantiationException
    {
      if ( node.getNodeName().equals( "item" ) )
        items.add( XMLUtils.getNodeAttribute( node, "value" ) );
      else
        super.parseDeploymentMainNode( node );
    }

    protected void writeConfig( PrintWriter out )
    {
      // The DTD address is a closed local port: fetching it would fail the read.
      out.println( "<?xml version=\"1.0\"?>" );
      out.println( "<!DOCTYPE sample PUBLIC \"Sample\" \"http://127.0.0.1:1/sample.dtd\">" );
      // Encoding lets "a & b" come back as the same string on rereading, which the test checks
      // after store().
      out.println( "<sample name=\"" + XMLUtils.encode( name ) + "\">" );
      for ( int i = 0; i < items.size(); i++ )
        out.println( "\t<item value=\"" + XMLUtils.encode( (String)items.get( i ) ) + "\" />" );
      out.println( "</sample>" );
    }
  }

  private static File write( String text ) throws IOException
  {
    File file = File.createTempFile( "sample", ".xml" );
    file.deleteOnExit();
    FileWriter out = new FileWriter( file );
    out.write( text );
    out.close();
    return file;
  }

  @Test
  public void readsStoresAndNoticesChangedFiles() throws Exception
  {
    File file = write( "<?xml version=\"1.0\"?>\n<!DOCTYPE sample PUBLIC \"Sample\" \"http://127.0.0.1:1/sample.dtd\">\n"
                       + "<sample name=\"a &amp; b\">\n<!-- first -->\n<item value=\"1\"/>\n<item value=\"&lt;2&gt;\"/>\n</sample>\n" );
    SampleConfig config = new SampleConfig();
    config.init( file.toURI().toURL() );
    assertEquals( "a & b", config.name );
    assertEquals( 2, config.items.size() );
    assertEquals( "<2>", config.items.get( 1 ) );
    assertFalse( config.isUpdated() );

    config.items.add( "3" );
    config.store();
    SampleConfig reread = new SampleConfig();
    reread.init( file.toURI().toURL() );
    assertEquals( "a & b", reread.name );
    assertEquals( config.items, reread.items );

    // Moving the time back, not forward, must still count as a change: the test expects isUpdated
    // to notice any different time.
    file.setLastModified( file.lastModified() - 10000 );
    assertTrue( reread.isUpdated() );
    reread.update();
    assertFalse( reread.isUpdated() );
    assertEquals( 3, reread.items.size() );
  }

  @Test
  public void refusesOtherDocumentsAndUnknownTags() throws Exception
  {
    try
    {
      new SampleConfig().init( write( "<principals><users/></principals>" ).toURI().toURL() );
      fail( "wrong document type accepted" );
    }
    catch ( InstantiationException e )
    {
      // The check is greater than zero, not at least zero: the message starts with getName(), so
      // the wording sits further in.
      assertTrue( e.getMessage().indexOf( "not a sample file" ) > 0 );
    }

    try
    {
      new SampleConfig().init( write( "<sample><bogus/></sample>" ).toURI().toURL() );
      fail( "unknown tag accepted" );
    }
    catch ( InstantiationException e )
    {
      assertTrue( e.getMessage().indexOf( "<bogus>" ) > 0 );
    }
  }
}
