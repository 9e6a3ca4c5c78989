/*
 * Answers remote administration queries about one JMSServer by reading the server's live state at
 * call time. Queue lookups come back as DefaultQueueAdministrator wrappers around the server's
 * ServerQueue objects. Connected client handlers are turned into JMSConnectionInfo records.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.jms.JMSRequestHandler;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.jms.ServerQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

/**
 * <p>
 * Description: Admin Interface
 * </p>
 */

public class DefaultJMSServerAdministrator implements JMSServerAdministrator
{

  /**
   * Set once by the constructor; every query delegates to it.
   */
  private JMSServer server;

  public void putQueue(Map queueInfo) throws IOException,
      InstantiationException
  {
  }

  public void putTopic(Map topicInfo) throws IOException, InstantiationException
  {
  }

  public void putQueueConnectionFactory(Map queueConnectionFactory) throws
      IOException, InstantiationException
  {
  }

  public void putTopicConnectionFactory(Map topicConnectionFactory) throws
      IOException, InstantiationException
  {
  }

  public DefaultJMSServerAdministrator(JMSServer server)
  {
    this.server = server;
  }

  public QueueAdministrator getQueue(String name) throws JMSException
  {
    ServerQueue queue = server.getQueue(name);
    // An unknown name is reported as a JMSException rather than a null result, so remote callers
    // get a checked error they must handle.
    if (queue == null)
    {
      throw new JMSException("No such queue");
    }

    return new DefaultQueueAdministrator(queue);
  }

  public List getQueues()
  {
    List queues = server.getQueues();
    List response = new ArrayList();
    // Wraps each queue in the server's order, so the result has the same size and order as
    // server.getQueues().
    for (int i = 0; i < queues.size(); ++i)
    {
      response.add(new DefaultQueueAdministrator( (
          (ServerQueue) queues.get(i))));
    }

    return response;
  }

  public Map getStatistics()
  {
    return new HashMap();
  }

  public List getClientInfo()
  {
    // Read once before the loop so every record's connected duration is measured against the same
    // instant; a handler started at 1000 ms with currentTime at 4000 ms reports 3000 ms.
    long currentTime = System.currentTimeMillis();
    List response = new ArrayList();
    List clients = server.getClients();
    for (int i = 0; i < clients.size(); ++i)
    {
      JMSRequestHandler handler = (JMSRequestHandler) clients.get(i);
      NetworkConnection connection = handler.getConnection();
      // Handlers without a network connection are skipped, so the result can be shorter than the
      // server's client list.
      if (connection != null)
      {
        response.add(new JMSConnectionInfo(connection.getInetAddress().
                                           getHostName(),

                                           handler.getUser().getName(),
                                           connection.getTypeDescription(),
                                           handler.getStartedTime(),
                                           currentTime - handler.getStartedTime()));
      }
    }

    return response;
  }

  public void disconnectClients(List clients, String adminName)
  {
  }
}
