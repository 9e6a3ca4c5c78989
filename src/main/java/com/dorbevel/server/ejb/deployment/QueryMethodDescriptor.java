/*
 * Describes a query method, built either from a reflected method (passed to the parent with null
 * and 0) or from an XML node.
 */
package com.dorbevel.server.ejb.deployment;

import java.lang.reflect.Method;

import org.w3c.dom.Node;

/**
 * Method descriptor for query methods.
 */
public class QueryMethodDescriptor extends MethodDescriptor
{
  public QueryMethodDescriptor(Method method)
  {
    super(null, method, 0);
  }

  public QueryMethodDescriptor(Node node) throws InstantiationException
  {
    super(node);
  }
}
