/*
 * Opens queue connections: both create methods go to the inherited openQueueConnection, the
 * no-argument one with the factory's own username and password fields.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class DorbevelQueueConnectionFactory
  extends DorbevelConnectionFactory
  implements QueueConnectionFactory
{
  public DorbevelQueueConnectionFactory(ConnectionFactoryConfig config, boolean cmt, String serverHost, int serverPort)
  {
    super(config, cmt, serverHost, serverPort);
  }

  public QueueConnection createQueueConnection()
    throws JMSException
  {
    return openQueueConnection(username, password);
  }

  public QueueConnection createQueueConnection(String username, String password)
    throws JMSException
  {
    // These parameters shadow the fields, so the factory's stored credentials stay unchanged.
    return openQueueConnection(username, password);
  }
}
