package com.dorbevel.server.deployment;

import org.w3c.dom.Node;

/**
 * A resource-env-ref of a component (description, resource-env-ref-name,
 * resource-env-ref-type), such as a JMS destination; mapped by &lt;resource-env-ref-mapping
 * name="..." location="..." /&gt;.
 */
public class ResourceEnvironmentReference
  extends ResourceReference
{
  public ResourceEnvironmentReference( Node node ) throws InstantiationException
  {
    super( node, "resource-env-ref", "resource-env-ref-name", "resource-env-ref-type" );
  }
}
