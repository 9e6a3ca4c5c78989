package com.dorbevel.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils
{
  /**
   * Returns the attribute's value, or null if the node has no such attribute.
   */
  public static String getNodeAttribute( Node node, String name )
  {
    if ( node == null || node.getAttributes() == null )
      return null;
    Node attribute = node.getAttributes().getNamedItem( name );
    return attribute == null ? null : attribute.getNodeValue();
  }

  /**
   * Returns the trimmed text of the node's text and CDATA children; an element without text gives
   * the empty string.
   */
  public static String getStringValue( Node node )
  {
    StringBuffer buffer = new StringBuffer();
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      if ( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE )
        buffer.append( child.getNodeValue() );
    }
    return buffer.toString().trim();
  }

  /**
   * Returns the first child element with the given name, or null.
   */
  public static Node getSubnode( Node node, String name )
  {
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      if ( children.item( i ).getNodeName().equals( name ) )
        return children.item( i );
    }
    return null;
  }

  public static String getSubnodeValue( Node node, String name )
  {
    Node subnode = getSubnode( node, name );
    return subnode == null ? null : getStringValue( subnode );
  }

  /**
   * True for DOM pseudo names such as "#text" and "#comment", and for "id".
   */
  public static boolean isCommentOrID( String nodeName )
  {
    return nodeName.startsWith( "#" ) || nodeName.equals( "id" );
  }

  public static int parseInt( String name, String value ) throws InstantiationException
  {
    try
    {
      return Integer.parseInt( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      throw new InstantiationException( "Invalid " + name + " value: '" + value + "', must be an integer" );
    }
  }

  /**
   * Parses a standalone document, such as a database-schema file, and returns its root element.
   * External entities are not fetched and the document is not validated.
   */
  public static Node getRootNode( byte[] data, XMLConfig config, String name )
    throws IOException, InstantiationException
  {
    try
    {
      InputSource source = new InputSource( new ByteArrayInputStream( data ) );
      if ( config != null && config.getURL() != null )
        source.setSystemId( config.getURL().toString() );
      Document document = XMLConfig.createBuilder( false, null, null ).parse( source );
      return document.getDocumentElement();
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + name + ( config == null ? "" : " for " + config.getName() ) + ": " + e.getMessage() );
    }
  }

  /**
   * Escapes the characters that may not appear as such in attribute values and text.
   */
  public static String encode( String value )
  {
    if ( value == null )
      return "";
    StringBuffer buffer = new StringBuffer( value.length() );
    for ( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch ( c )
      {
        case '&': buffer.append( "&amp;" ); break;
        case '<': buffer.append( "&lt;" ); break;
        case '>': buffer.append( "&gt;" ); break;
        case '"': buffer.append( "&quot;" ); break;
        case '\'': buffer.append( "&apos;" ); break;
        default: buffer.append( c );
      }
    }
    return buffer.toString();
  }

  /**
   * Writes every element of the collection; each must be XMLizable.
   */
  public static void writeAll( Collection objects, PrintWriter out, String indention ) throws IOException
  {
    Iterator it = objects.iterator();
    while ( it.hasNext() )
    {
      ( (XMLizable)it.next() ).writeXML( out, indention );
    }
  }

  /**
   * Writes each entry as an empty element carrying the key and value as attributes, e.g.
   * &lt;property name="k" value="v" /&gt;.
   */
  public static void writeCompressedMap( Map map, String elementName, PrintWriter out, String keyName, String valueName, String indention )
  {
    Iterator it = map.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry entry = (Map.Entry)it.next();
      out.println( indention + "<" + elementName + " " + keyName + "=\"" + encode( String.valueOf( entry.getKey() ) ) + "\" " +
                   valueName + "=\"" + encode( String.valueOf( entry.getValue() ) ) + "\" />" );
    }
  }
}
