/*
 * Queue connection factory that JMSServer.bind creates when a queue factory is configured
 * transactional. Both create methods return what openQueueConnection opens.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class DorbevelXAQueueConnectionFactory
  extends DorbevelQueueConnectionFactory
  implements XAQueueConnectionFactory
{
  public DorbevelXAQueueConnectionFactory(ConnectionFactoryConfig config, boolean cmt, String serverHost, int serverPort)
  {
    super(config, cmt, serverHost, serverPort);
  }

  public XAQueueConnection createXAQueueConnection()
    throws JMSException
  {
    // With no arguments, the username and password held by the factory are used.
    return openQueueConnection(username, password);
  }

  public XAQueueConnection createXAQueueConnection(String username, String password)
    throws JMSException
  {
    return openQueueConnection(username, password);
  }
}
