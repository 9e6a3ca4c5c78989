/*
 * Reads one query element from a DOM node into four fields and writes the same element back out as
 * XML. The constructor takes the description, result type mapping and EJB-QL text from child
 * elements, wraps the query-method child in a QueryMethodDescriptor and rejects a node without
 * one. writeXML then emits the elements in a fixed order and skips the optional ones that were
 * absent.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A query element of an entity bean: the finder or select method it defines and its EJB-QL text.
 */
public class EJBQuery
  implements XMLizable
{
  private String description;
  private QueryMethodDescriptor method;
  private String resultTypeMapping;
  private String ejbQl;

  public EJBQuery(Node node)
    throws InstantiationException
  {
    description = XMLUtils.getSubnodeValue(node, "description");
    resultTypeMapping = XMLUtils.getSubnodeValue(node, "result-type-mapping");
    ejbQl = XMLUtils.getSubnodeValue(node, "ejb-ql");

    Node methodNode = XMLUtils.getSubnode(node, "query-method");
    // Only query-method is required; the other three children may be missing, and their fields are
    // then null.
    if(methodNode == null)
      throw new InvalidEJBAssemblyException("query without a query-method", "22.5");
    method = new QueryMethodDescriptor(methodNode);
  }

  /**
   * The query-method (method-name and method-params).
   */
  public QueryMethodDescriptor getMethod()
  {
    return method;
  }

  /**
   * "Local", "Remote", or null for the default (the local interface).
   */
  public String getResultTypeMapping()
  {
    return resultTypeMapping;
  }

  public String getEjbQl()
  {
    return ejbQl;
  }

  public void writeXML(PrintWriter out, String indention)
  {
    out.println(indention + "<query>");
    if(description != null)
      out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    out.println(indention + "\t<query-method>");
    out.println(indention + "\t\t<method-name>" + XMLUtils.encode(method.getName()) + "</method-name>");
    out.println(indention + "\t\t<method-params>");
    // The null check sits in the loop condition, so a method whose parameter-name array is null
    // still gets an empty method-params element.
    for(int i = 0; method.getParameterNames() != null && i < method.getParameterNames().length; i++)
      out.println(indention + "\t\t\t<method-param>" + XMLUtils.encode(method.getParameterNames()[i]) + "</method-param>");
    out.println(indention + "\t\t</method-params>");
    out.println(indention + "\t</query-method>");
    if(resultTypeMapping != null)
      out.println(indention + "\t<result-type-mapping>" + XMLUtils.encode(resultTypeMapping) + "</result-type-mapping>");
    out.println(indention + "\t<ejb-ql>" + XMLUtils.encode(ejbQl) + "</ejb-ql>");
    out.println(indention + "</query>");
  }
}
