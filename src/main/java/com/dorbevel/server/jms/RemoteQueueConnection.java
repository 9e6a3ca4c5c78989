package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import javax.jms.JMSException;

/**
 * A queue connection to a JMS server over its port, through the queue commands of the wire
 * protocol. Requests that wait for an answer (receive, browse) take turns on the connection.
 */
public class RemoteQueueConnection
  extends DorbevelQueueConnection
{
  protected JMSServerConnection connection;

  public RemoteQueueConnection(InetAddress address, int port, String username, String password)
    throws JMSException
  {
    try
    {
      connection = new JMSServerConnection(new SocketNetworkConnection(new Socket(address, port)), username, password);
    }
    catch (IOException e)
    {
      throw JMSConnection.failure("Unable to connect to the JMS server at " + address + ":" + port, e);
    }
    clientID = connection.getID();
  }

  protected void send(String queueName, DorbevelMessage message)
    throws JMSException
  {
    connection.send(queueName, message, true);
  }

  protected DorbevelMessage receive(DorbevelQueueReceiver receiver, long wait, boolean keep)
    throws JMSException
  {
    return connection.receive(receiver.queueName, receiver.selector, wait, (byte) (keep ? 2 : 1));
  }

  protected void acknowledge(DorbevelMessage message, boolean acknowledged)
    throws JMSException
  {
    connection.acknowledge(message.sender, message.id, acknowledged);
  }

  protected List browse(String queueName, String selector)
    throws JMSException
  {
    return connection.browse(queueName, selector);
  }

  protected void createQueue(String queueName)
    throws JMSException
  {
    connection.createQueue(queueName);
  }

  /**
   * The wire protocol has no command to remove a queue: a temporary queue of a remote client
   * stays on the server, empty.
   */
  protected void deleteQueue(String queueName)
  {
  }

  public void close()
    throws JMSException
  {
    super.close();
    connection.close();
  }
}
