package com.dorbevel.server.license;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A licence file (license.xml). It names its licensee, as a licensee attribute of the root
 * element or a licensee element; its other content is kept out. What makes a licence valid is
 * not known, so none is taken as valid.
 */
public class XMLLicense
  extends XMLConfig
{
  private String licensee;

  public XMLLicense()
  {
    super( null );
  }

  protected void reset()
  {
    licensee = null;
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
  {
    if ( name.equals( "licensee" ) )
      licensee = value;
  }

  protected void parseDeploymentMainNode( Node node )
  {
    if ( node.getNodeName().equals( "licensee" ) )
      licensee = XMLUtils.getStringValue( node );
  }

  /**
   * Always false: the rules of a valid licence are unknown.
   */
  public boolean isValid()
  {
    return false;
  }

  public String getLicensee()
  {
    return licensee;
  }

  protected void writeConfig( PrintWriter out )
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<license licensee=\"" + XMLUtils.encode( licensee ) + "\" />" );
  }
}
