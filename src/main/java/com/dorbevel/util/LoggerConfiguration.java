/*
 * Holds one logger definition read from a DOM element: the class name from its class attribute and
 * name/value pairs from its property children. writeXML emits the same shape back. The constructor
 * stores each pair through addProperty, which callers can also use directly. The initialized flag
 * is only stored and returned here.
 */
package com.dorbevel.util;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoggerConfiguration implements XMLizable
{
  private boolean initialized;
  private String className;
  /**
   * Stays null until the first property is added, so getProperties returns null for a logger with
   * none.
   */
  private Properties properties;

  /**
   * The class attribute is required. Every child element must be a property element with both name
   * and value, or construction fails.
   */
  public LoggerConfiguration(Node n)
    throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute(n, "class");
    if (className == null)
      throw new InstantiationException("logger tag with missing class attribute");

    NodeList children = n.getChildNodes();
    if (children != null)
    {
      String name;
      String value;
      Node child;

      for (int i=0; i<children.getLength(); i++)
      {
        child = children.item(i);
        // Text, whitespace and comment nodes are skipped.
        if (child.getNodeType() != Node.ELEMENT_NODE)
          continue;
        name = child.getNodeName();

        // Any other element name ends construction, so no other elements may appear here.
        if (name.equals("property"))
        {
          name = XMLUtils.getNodeAttribute(child, "name");
          value = XMLUtils.getNodeAttribute(child, "value");

          if (name == null)
            throw new InstantiationException("property tag with missing name attribute");

          if (value == null)
            throw new InstantiationException("property tag '"+name+"' is missing a value attribute");

          addProperty(name, value);
        }
        else
          throw new InstantiationException("Unknown logger subtag: "+name);
      }
    }
  }

  public String getClassName()
  {
    return className;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void addProperty(String name, String value)
  {
    if (properties == null)
      properties = new Properties();

    // A repeated name overwrites the earlier value.
    properties.put(name, value);
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention+"<logger class=\""+XMLUtils.encode(className)+"\">");

    // Property elements are left out entirely when none were added.
    if (properties != null)
    {
      XMLUtils.writeCompressedMap(properties, "property", out, "name", "value", indention+"\t");
    }

    out.println(indention+"</logger>");
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void setInitialized(boolean initialized)
  {
    this.initialized = initialized;
  }
}
