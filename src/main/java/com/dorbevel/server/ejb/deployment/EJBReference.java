/*
 * Holds one EJB reference parsed from either an ejb-ref or an ejb-local-ref DOM element and writes
 * it back out in the same element form. The local flag is fixed by the element name in the
 * constructor. It picks which pair of child tags (home and remote, or local-home and local) fills
 * homeName and remoteName, and which tags writeXML emits. The binding location is not read from
 * the node: it is supplied later through setLocation, and writeOrionXML writes nothing until it is
 * set.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * An ejb-ref or ejb-local-ref of a component (description, ejb-ref-name, ejb-ref-type, home and
 * remote or local-home and local, ejb-link). The deployment descriptor may say where the home is
 * bound: &lt;ejb-ref-mapping name="..." location="..." /&gt;.
 */
public class EJBReference
  implements XMLizable, Serializable, Comparable
{
  private String name;
  private String description;
  private String type;
  private String homeName;
  private String remoteName;
  private String link;
  private String location;
  private boolean local;

  public EJBReference(Node node)
    throws InstantiationException
  {
    // Any element name other than ejb-local-ref counts as remote.
    local = node.getNodeName().equals("ejb-local-ref");
    name = XMLUtils.getSubnodeValue(node, "ejb-ref-name");
    description = XMLUtils.getSubnodeValue(node, "description");
    type = XMLUtils.getSubnodeValue(node, "ejb-ref-type");
    homeName = XMLUtils.getSubnodeValue(node, local ? "local-home" : "home");
    remoteName = XMLUtils.getSubnodeValue(node, local ? "local" : "remote");
    link = XMLUtils.getSubnodeValue(node, "ejb-link");

    // The two checks require a non-empty name and at least one of an ejb-link or a home. For
    // example, a reference with only an ejb-link passes, while one with a home but an empty
    // ejb-ref-name is rejected.
    if(name == null || name.length() == 0)
      throw new InvalidEJBAssemblyException("<" + node.getNodeName() + "> without an ejb-ref-name", "20.3.1");
    if(link == null && homeName == null)
      throw new InvalidEJBAssemblyException("<" + node.getNodeName() + "> " + name + " names neither a " + (local ? "local-home" : "home") + " nor an ejb-link", "20.3.1");
  }

  public String getName()
  {
    return name;
  }

  /**
   * "Session" or "Entity".
   */
  public String getType()
  {
    return type;
  }

  public String getHomeName()
  {
    return homeName;
  }

  public String getRemoteName()
  {
    return remoteName;
  }

  public String getLink()
  {
    return link;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public boolean isLocal()
  {
    return local;
  }

  public int compareTo(Object other)
  {
    // Orders references by name alone, which the constructor guarantees is non-null. Two
    // references with the same name compare as equal, and an argument of another class raises
    // ClassCastException.
    return name.compareTo(((EJBReference)other).name);
  }

  public void writeXML(PrintWriter out, String indention)
  {
    // The same flag that chose the tags when parsing chooses them here, so a parsed local
    // reference is written back with local tags.
    String element = local ? "ejb-local-ref" : "ejb-ref";

    out.println(indention + "<" + element + ">");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    out.println(indention + "\t<ejb-ref-name>" + XMLUtils.encode(name) + "</ejb-ref-name>");
    if(type != null)
      out.println(indention + "\t<ejb-ref-type>" + XMLUtils.encode(type) + "</ejb-ref-type>");
    if(homeName != null)
      out.println(indention + "\t<" + (local ? "local-home" : "home") + ">" + XMLUtils.encode(homeName) + "</" + (local ? "local-home" : "home") + ">");
    if(remoteName != null)
      out.println(indention + "\t<" + (local ? "local" : "remote") + ">" + XMLUtils.encode(remoteName) + "</" + (local ? "local" : "remote") + ">");
    if(link != null)
      out.println(indention + "\t<ejb-link>" + XMLUtils.encode(link) + "</ejb-link>");
    out.println(indention + "</" + element + ">");
  }

  public void writeOrionXML(PrintWriter out, String indention)
  {
    if(location != null)
      out.println(indention + "<ejb-ref-mapping name=\"" + XMLUtils.encode(name) + "\" location=\"" + XMLUtils.encode(location) + "\" />");
  }
}
