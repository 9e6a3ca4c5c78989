/*
 * Holds a resource reference read from a descriptor element. The element name and the child tags
 * for name and type are passed to the protected constructor, so one parser and writer serves both
 * resource-ref and resource-env-ref. Callers fill in the location or value later. writeXML writes
 * the element back with the stored tags, and writeOrionXML writes a mapping line only when a
 * location is set.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * A resource-ref of a component (description, res-ref-name, res-type, res-auth). The deployment
 * descriptor says where the resource is bound: &lt;resource-ref-mapping name="..."
 * location="..." /&gt;. A value set here is bound instead of looking the location up.
 */
public class ResourceReference
  implements XMLizable, Serializable
{
  /**
   * The tag names are kept so that writeXML and writeOrionXML write the same element and child
   * tags they were read from.
   */
  private String element;
  private String nameTag;
  private String typeTag;
  private String name;
  private String type;
  private String auth;
  private String description;
  private String location;
  private Object value;

  public ResourceReference( Node node ) throws InstantiationException
  {
    this( node, "resource-ref", "res-ref-name", "res-type" );
    // res-auth is read only for a plain resource-ref; the protected constructor leaves it null, so
    // the resource-env-ref form writes no res-auth.
    auth = XMLUtils.getSubnodeValue( node, "res-auth" );
  }

  protected ResourceReference( Node node, String element, String nameTag, String typeTag ) throws InstantiationException
  {
    this.element = element;
    this.nameTag = nameTag;
    this.typeTag = typeTag;
    name = XMLUtils.getSubnodeValue( node, nameTag );
    type = XMLUtils.getSubnodeValue( node, typeTag );
    description = XMLUtils.getSubnodeValue( node, "description" );
    // Both the name and the type must be present and non-empty; an empty type tag fails just like
    // a missing one.
    if ( name == null || name.length() == 0 || type == null || type.length() == 0 )
      throw new InstantiationException( "<" + element + "> needs a " + nameTag + " and a " + typeTag );
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  /**
   * "Container" or "Application", if given.
   */
  public String getAuth()
  {
    return auth;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation( String location )
  {
    this.location = location;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue( Object value )
  {
    this.value = value;
  }

  public void writeXML( PrintWriter out, String indent )
  {
    // The output follows the tags given at construction, with description first, then name, type
    // and res-auth.
    out.println( indent + "<" + element + ">" );
    if ( description != null )
      out.println( indent + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indent + "\t<" + nameTag + ">" + XMLUtils.encode( name ) + "</" + nameTag + ">" );
    out.println( indent + "\t<" + typeTag + ">" + XMLUtils.encode( type ) + "</" + typeTag + ">" );
    if ( auth != null )
      out.println( indent + "\t<res-auth>" + XMLUtils.encode( auth ) + "</res-auth>" );
    out.println( indent + "</" + element + ">" );
  }

  public void writeOrionXML( PrintWriter out, String indent )
  {
    // Without a location nothing is written, even when a value has been set. For the element
    // "resource-env-ref" the tag comes out as resource-env-ref-mapping.
    if ( location != null )
      out.println( indent + "<" + element + "-mapping name=\"" + XMLUtils.encode( name ) + "\" location=\"" + XMLUtils.encode( location ) + "\" />" );
  }
}
