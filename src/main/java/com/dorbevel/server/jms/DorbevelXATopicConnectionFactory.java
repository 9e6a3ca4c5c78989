/*
 * Topic connection factory that JMSServer.bind creates for transactional topic factory
 * configurations. It opens connections through openTopicConnection like its base class.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class DorbevelXATopicConnectionFactory
  extends DorbevelTopicConnectionFactory
  implements XATopicConnectionFactory
{
  public DorbevelXATopicConnectionFactory(TopicConnectionFactoryConfig config, boolean cmt, String serverHost, int serverPort)
  {
    // The base constructor also sets the client id from the configuration's id.
    super(config, cmt, serverHost, serverPort);
  }

  public XATopicConnection createXATopicConnection()
    throws JMSException
  {
    // The base class passes false where these methods pass true, and the result is cast to
    // XATopicConnection.
    return (XATopicConnection) openTopicConnection(username, password, true);
  }

  public XATopicConnection createXATopicConnection(String username, String password)
    throws JMSException
  {
    return (XATopicConnection) openTopicConnection(username, password, true);
  }
}
