/*
 * Holds the declarations of an application client module and the server-side values mapped onto
 * them, and writes both descriptors back. One parse method serves both files: env-entry, ejb-ref,
 * resource-ref and resource-env-ref elements append entries to four lists, and each mapping
 * element looks its entry up by name and sets a runtime value or location on it. Declarations must
 * therefore be parsed before their mappings, or the lookup throws. writeConfig rebuilds the
 * assembly file from the fields, and writeOrionConfig rebuilds the mapping file from the values
 * set on the entries.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;

import org.w3c.dom.Node;

/**
 * The descriptors of an application client module. The assembly descriptor
 * META-INF/application-client.xml (J2EE 1.3) gives display-name, description, env-entry,
 * ejb-ref, resource-ref, resource-env-ref and callback-handler; the deployment descriptor
 * orion-application-client.xml maps them:
 * <pre>
 * &lt;orion-application-client deployment-version=".." deployment-time=".."&gt;
 *   &lt;env-entry-mapping name=".."&gt;value&lt;/env-entry-mapping&gt;
 *   &lt;ejb-ref-mapping name=".." location=".." /&gt;
 *   &lt;resource-ref-mapping name=".." location=".." /&gt;
 *   &lt;resource-env-ref-mapping name=".." location=".." /&gt;
 * &lt;/orion-application-client&gt;
 * </pre>
 */
public class ApplicationClientArchive
  extends ServerComponent
{
  private String displayName;
  private String description;
  private String callbackHandler;
  private List environmentEntries;
  private List ejbReferences;
  private List resourceReferences;
  private List resourceEnvironmentReferences;

  /**
   * context holds the client jar's content.
   */
  public ApplicationClientArchive( XMLConfig parent, Context context )
  {
    super( parent );
    setContext( context );
    // reset runs in the constructor, so every list exists before any parse adds to it and the list
    // getters never return null.
    reset();
  }

  /**
   * Sets each scalar back to null and each list to a fresh empty ArrayList, so parsing after a
   * reset adds to empty lists rather than to what an earlier parse left.
   */
  protected void reset()
  {
    displayName = null;
    description = null;
    callbackHandler = null;
    environmentEntries = new ArrayList();
    ejbReferences = new ArrayList();
    resourceReferences = new ArrayList();
    resourceEnvironmentReferences = new ArrayList();
  }

  public void verifyDocumentType( String type ) throws InstantiationException
  {
    // Both root names are accepted because the same parser reads the assembly file and the
    // deployment file.
    if ( !type.equals( "application-client" ) && !type.equals( "orion-application-client" ) )
      throw new InstantiationException( getContext() + ": an application-client file was expected, not " + type );
  }

  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    String n = node.getNodeName();

    // Each declaration element appends a new entry, so two declarations with one name give two
    // entries, and a mapping reaches only the first of them through find.
    if ( n.equals( "display-name" ) )
      displayName = XMLUtils.getStringValue( node );
    else if ( n.equals( "description" ) )
      description = XMLUtils.getStringValue( node );
    else if ( n.equals( "callback-handler" ) )
      callbackHandler = XMLUtils.getStringValue( node );
    else if ( n.equals( "icon" ) )
      return; // pictures for tools
    else if ( n.equals( "env-entry" ) )
      environmentEntries.add( new EnvironmentEntry( node ) );
    else if ( n.equals( "ejb-ref" ) )
      ejbReferences.add( new EJBReference( node ) );
    else if ( n.equals( "resource-ref" ) )
      resourceReferences.add( new ResourceReference( node ) );
    else if ( n.equals( "resource-env-ref" ) )
      resourceEnvironmentReferences.add( new ResourceEnvironmentReference( node ) );
    else if ( n.equals( "env-entry-mapping" ) )
      ( (EnvironmentEntry)find( environmentEntries, node ) ).setRuntimeValue( XMLUtils.getStringValue( node ) );
    else if ( n.equals( "ejb-ref-mapping" ) )
      ( (EJBReference)find( ejbReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else if ( n.equals( "resource-ref-mapping" ) )
      ( (ResourceReference)find( resourceReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else if ( n.equals( "resource-env-ref-mapping" ) )
      ( (ResourceReference)find( resourceEnvironmentReferences, node ) ).setLocation( XMLUtils.getNodeAttribute( node, "location" ) );
    else
      super.parseDeploymentMainNode( node );
  }

  /**
   * The declaration a mapping element names.
   */
  private Object find( List list, Node mapping ) throws InstantiationException
  {
    // Entries are compared with the mapping's name attribute in list order and the first equal one
    // is returned: with entries jdbc/A and jdbc/B, name="jdbc/B" returns the second, while
    // name="jdbc/C" reaches the throw below.
    String name = XMLUtils.getNodeAttribute( mapping, "name" );
    for ( Iterator i = list.iterator(); i.hasNext(); )
    {
      Object o = i.next();
      // The entry type is decided per element: EnvironmentEntry and EJBReference by instanceof,
      // anything else is treated as a ResourceReference.
      String n = o instanceof EnvironmentEntry ? ( (EnvironmentEntry)o ).getName() :
                 o instanceof EJBReference ? ( (EJBReference)o ).getName() : ( (ResourceReference)o ).getName();
      if ( n.equals( name ) )
        return o;
    }
    // A mapping for an undeclared name fails the whole parse rather than being ignored.
    throw new InstantiationException( "<" + mapping.getNodeName() + "> for '" + name + "', which the client does not declare" );
  }

  public void initDefaultSettings() throws InstantiationException
  {
    // A new deployment is stamped with the current time and the running server's version.
    deploymentTime = System.currentTimeMillis();
    deploymentVersion = ApplicationServer.VERSION;
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/application-client.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-application-client.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * The javax.security.auth.callback.CallbackHandler class the client names, or null.
   */
  public String getCallbackHandler()
  {
    return callbackHandler;
  }

  public List getEnvironmentEntries()
  {
    return environmentEntries;
  }

  public List getEJBReferences()
  {
    return ejbReferences;
  }

  public List getResourceReferences()
  {
    return resourceReferences;
  }

  public List getResourceEnvironmentReferences()
  {
    return resourceEnvironmentReferences;
  }

  public void writeConfig( PrintWriter out ) throws IOException
  {
    // The assembly descriptor is rebuilt from the fields, not copied from the file read, so
    // anything the parser skipped, such as icon, is not written.
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<application-client>" );
    if ( displayName != null )
      out.println( "\t<display-name>" + XMLUtils.encode( displayName ) + "</display-name>" );
    if ( description != null )
      out.println( "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    XMLUtils.writeAll( environmentEntries, out, "\t" );
    // EJB references are written inline here, while the other declaration lists are handed to
    // XMLUtils.writeAll.
    for ( Iterator i = ejbReferences.iterator(); i.hasNext(); )
    {
      EJBReference ref = (EJBReference)i.next();
      out.println( "\t<ejb-ref>" );
      out.println( "\t\t<ejb-ref-name>" + XMLUtils.encode( ref.getName() ) + "</ejb-ref-name>" );
      out.println( "\t\t<ejb-ref-type>" + XMLUtils.encode( ref.getType() ) + "</ejb-ref-type>" );
      out.println( "\t\t<home>" + XMLUtils.encode( ref.getHomeName() ) + "</home>" );
      out.println( "\t\t<remote>" + XMLUtils.encode( ref.getRemoteName() ) + "</remote>" );
      // ejb-link is optional and left out when null; home and remote are written unconditionally.
      if ( ref.getLink() != null )
        out.println( "\t\t<ejb-link>" + XMLUtils.encode( ref.getLink() ) + "</ejb-link>" );
      out.println( "\t</ejb-ref>" );
    }
    XMLUtils.writeAll( resourceReferences, out, "\t" );
    XMLUtils.writeAll( resourceEnvironmentReferences, out, "\t" );
    if ( callbackHandler != null )
      out.println( "\t<callback-handler>" + XMLUtils.encode( callbackHandler ) + "</callback-handler>" );
    out.println( "</application-client>" );
  }

  public void writeOrionConfig( PrintWriter out ) throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    // The version attribute always takes the running server's version, not the deploymentVersion
    // field.
    out.print( "<orion-application-client deployment-version=\"" + ApplicationServer.VERSION + "\"" );
    // A zero time leaves the attribute out; otherwise it is written in hex, so 255 becomes "ff".
    if ( deploymentTime != 0 )
      out.print( " deployment-time=\"" + Long.toHexString( deploymentTime ) + "\"" );
    out.println( ">" );
    for ( Iterator i = environmentEntries.iterator(); i.hasNext(); )
      ( (EnvironmentEntry)i.next() ).writeOrionXML( out, "\t" );
    for ( Iterator i = ejbReferences.iterator(); i.hasNext(); )
    {
      EJBReference ref = (EJBReference)i.next();
      // Only references given a location produce an ejb-ref-mapping, so an unmapped reference
      // writes nothing here.
      if ( ref.getLocation() != null )
        out.println( "\t<ejb-ref-mapping name=\"" + XMLUtils.encode( ref.getName() ) + "\" location=\"" + XMLUtils.encode( ref.getLocation() ) + "\" />" );
    }
    for ( Iterator i = resourceReferences.iterator(); i.hasNext(); )
      ( (ResourceReference)i.next() ).writeOrionXML( out, "\t" );
    for ( Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
      ( (ResourceReference)i.next() ).writeOrionXML( out, "\t" );
    out.println( "</orion-application-client>" );
  }

  public String toString()
  {
    // Without a display name, String.valueOf gives the context's string form, or "null" when there
    // is no context.
    return displayName != null ? displayName : String.valueOf( getContext() );
  }
}
