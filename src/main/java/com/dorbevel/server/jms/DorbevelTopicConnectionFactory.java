package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * The id of the factory's configuration is the client id of its connections, so durable
 * subscriptions made through it find their messages again.
 */
public class DorbevelTopicConnectionFactory
  extends DorbevelConnectionFactory
  implements TopicConnectionFactory
{
  public DorbevelTopicConnectionFactory(TopicConnectionFactoryConfig config, boolean cmt, String serverHost, int serverPort)
  {
    super(config, cmt, serverHost, serverPort);
    clientID = String.valueOf(config.getId());
  }

  public TopicConnection createTopicConnection()
    throws JMSException
  {
    return openTopicConnection(username, password, false);
  }

  public TopicConnection createTopicConnection(String username, String password)
    throws JMSException
  {
    return openTopicConnection(username, password, false);
  }
}
