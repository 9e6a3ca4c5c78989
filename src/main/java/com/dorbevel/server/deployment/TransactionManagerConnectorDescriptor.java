package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * &lt;transaction-manager-connector class="..." /&gt; of server.xml: the class of the
 * com.dorbevel.server.TransactionManagerConnector joining the server to an outside transaction
 * manager.
 */
public class TransactionManagerConnectorDescriptor
{
  private String className;

  public TransactionManagerConnectorDescriptor( Node node ) throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute( node, "class" );
    if ( className == null )
      throw new InstantiationException( "transaction-manager-connector without a class attribute" );
  }

  /**
   * The class name.
   */
  public String getName()
  {
    return className;
  }
}
