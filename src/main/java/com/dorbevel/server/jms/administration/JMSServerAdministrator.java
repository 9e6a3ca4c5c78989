/*
 * Remote (RMI) contract for administering a JMS server: registering destinations and connection
 * factories from attribute maps, and inspecting queues, statistics and connected clients. Every
 * method declares RemoteException so it can be called through a stub.
 */
package com.dorbevel.server.jms.administration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public interface JMSServerAdministrator extends Remote
{

  void putQueue(Map queueInfo) throws RemoteException, IOException,
      InstantiationException;

  void putTopic(Map topicInfo) throws RemoteException, IOException,
      InstantiationException;

  void putQueueConnectionFactory(Map queueConnectionFactory) throws
      RemoteException, IOException, InstantiationException;

  void putTopicConnectionFactory(Map topicConnectionFactory) throws
      RemoteException, IOException, InstantiationException;

  /**
   * DefaultJMSServerAdministrator throws JMSException when no queue has this name.
   */
  public QueueAdministrator getQueue(String queueName) throws RemoteException,
      JMSException;

  public List getQueues() throws RemoteException, JMSException;

  public Map getStatistics() throws RemoteException;

  public List getClientInfo() throws RemoteException;

  public void disconnectClients(List clients, String adminName) throws
      RemoteException;

}
