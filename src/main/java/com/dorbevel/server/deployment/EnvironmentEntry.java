/*
 * Holds one env-entry, built from a name, type and value or from an assembly descriptor element,
 * and checks its type against a fixed list of wrapper class names. getValue turns the stored
 * string into an object of that type on each call, and a runtime value set from a deployment
 * mapping wins over the assembly value. initializeEnvironmentEntries puts each converted value
 * into a bindings map under the entry's name. writeXML writes only the assembly value and
 * writeOrionXML only the runtime value.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * An env-entry of a component (description, env-entry-name, env-entry-type, env-entry-value).
 * A deployment descriptor may give it a runtime value (&lt;env-entry-mapping
 * name="..."&gt;value&lt;/env-entry-mapping&gt;), which then replaces the assembly's.
 */
public class EnvironmentEntry
  implements XMLizable, Serializable
{
  /**
   * The accepted env-entry-type names. Every one but Character has a static valueOf(String), which
   * getValue calls by reflection; Character is handled on its own.
   */
  private static final List TYPES = Arrays.asList( new String[] { "java.lang.String", "java.lang.Boolean",
    "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
    "java.lang.Double", "java.lang.Character" } );

  private String name;
  private String type;
  private String value;
  private String description;
  private String runtimeValue;

  public EnvironmentEntry( String name, String type, String value ) throws InstantiationException
  {
    this.name = name;
    // A missing type becomes java.lang.String, and trimming lets " java.lang.Integer " pass the
    // TYPES check.
    this.type = type == null ? "java.lang.String" : type.trim();
    this.value = value;
    // The checks run after the fields are set, so the type message can quote the untrimmed type as
    // given.
    if ( name == null || name.length() == 0 )
      throw new InstantiationException( "env-entry without an env-entry-name" );
    if ( !TYPES.contains( this.type ) )
      throw new InstantiationException( "Illegal env-entry-type '" + type + "' of env-entry " + name );
  }

  public EnvironmentEntry( Node node ) throws InstantiationException
  {
    this( XMLUtils.getSubnodeValue( node, "env-entry-name" ), XMLUtils.getSubnodeValue( node, "env-entry-type" ),
          XMLUtils.getSubnodeValue( node, "env-entry-value" ) );
    // The description is read only here, so entries built from strings have none and writeXML
    // omits it.
    description = XMLUtils.getSubnodeValue( node, "description" );
  }

  /**
   * Binds each entry that has a value under its name.
   */
  public static void initializeEnvironmentEntries( Map bindings, List entries ) throws InstantiationException
  {
    // A null list binds nothing.
    if ( entries == null )
      return;
    for ( Iterator i = entries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry entry = (EnvironmentEntry)i.next();
      Object value = entry.getValue();
      // An entry with neither a runtime nor an assembly value is skipped, so no null is put. A
      // conversion failure ends the loop, with the earlier entries already bound.
      if ( value != null )
        bindings.put( entry.getName(), value );
    }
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
   * The runtime value, else the assembly value, as an object of the entry's type; null without
   * either.
   */
  public Object getValue() throws InstantiationException
  {
    String v = runtimeValue != null ? runtimeValue : value;
    if ( v == null || type.equals( "java.lang.String" ) )
      return v;
    if ( type.equals( "java.lang.Character" ) )
    {
      // "ab" or an empty string throws here; "x" gives Character 'x'.
      if ( v.length() != 1 )
        throw new InstantiationException( "env-entry " + name + " needs a single character, not '" + v + "'" );
      return Character.valueOf( v.charAt( 0 ) );
    }
    try
    {
      // The value is trimmed first, so " 42 " of type Integer gives Integer 42, while "abc" makes
      // valueOf throw and ends in the catch below. Boolean.valueOf never throws: "yes" gives
      // false.
      return Class.forName( type ).getMethod( "valueOf", new Class[] { String.class } ).invoke( null, new Object[] { v.trim() } );
    }
    catch ( Exception e )
    {
      throw new InstantiationException( "Invalid value '" + v + "' for env-entry " + name + " of type " + type );
    }
  }

  public String getRuntimeValue()
  {
    return runtimeValue;
  }

  public void setRuntimeValue( String runtimeValue )
  {
    this.runtimeValue = runtimeValue;
  }

  public void writeXML( PrintWriter out, String indent )
  {
    out.println( indent + "<env-entry>" );
    if ( description != null )
      out.println( indent + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indent + "\t<env-entry-name>" + XMLUtils.encode( name ) + "</env-entry-name>" );
    // The type needs no encoding, since the constructor limits it to the names in TYPES.
    out.println( indent + "\t<env-entry-type>" + type + "</env-entry-type>" );
    if ( value != null )
      out.println( indent + "\t<env-entry-value>" + XMLUtils.encode( value ) + "</env-entry-value>" );
    out.println( indent + "</env-entry>" );
  }

  /**
   * Writes the runtime value, if there is one.
   */
  public void writeOrionXML( PrintWriter out, String indent )
  {
    if ( runtimeValue != null )
      out.println( indent + "<env-entry-mapping name=\"" + XMLUtils.encode( name ) + "\">" + XMLUtils.encode( runtimeValue ) + "</env-entry-mapping>" );
  }
}
